package com.belbeno.assessment.policy.plugin.oval.entity;

import com.belbeno.fingerprint.IVersion;
import com.belbeno.fingerprint.Version;
import com.belbeno.fingerprint.VersionComponent;
import com.belbeno.util.PatternParser;

import java.util.ArrayList;
import java.util.HashMap;

// Cisco IOS version string, e.g. 15.0(2)SE6 or 15.1(4)M6a, parsed into comparable version components.
public class OvalEntityStateIOSVersionValue implements IVersion
	{
	
	// Single Train with Concatenation of XM train-maint-rebuild
	public final static String PATTERN = "^(\\d+)\\." +
			"(\\d+)" +
			"(?:\\.(\\d+[a-z]*))?" +
			"(?:\\((\\d+)(?:\\.(\\d+))?([a-z])?\\))?" +
			"(?:([A-Z]+)(\\d+[a-z]*)?" +
			"(?:\\(([a-z]|\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?([a-z]|\\d+)?\\))?)?" +
			"$";
			
	
	/**
	 * Parses vers immediately. A string that does not match PATTERN, such as "15" or "15.0(2",
	 * throws IllegalArgumentException.
	 */
	public OvalEntityStateIOSVersionValue(String vers)
		{
		m_vers = vers;
		// These defaults stand for absent parts. init() overwrites them only when the matching
		// group is present.
		m_maintType = MAINT_NO_TYPE;
		m_trainMaintType = MAINT_NO_TYPE;
		
		m_trainMainlineMaintVer = "0";
		m_mainlineMaintVer = 0;
		init();
		}
	
	
	// The alphabetic train name following the mainline maintenance, or "" if absent
	public String getTrainName()
		{
		return m_trainName;
		}
	
	
	// If Maint does not have a type and is just a normal release, it will be set to 0
	public int getMaintType()
		{
		return m_maintType;
		}
	
	//The train maint type indicates which type of maint was being used, XM suffix maint applies to train-maint
	public int getTrainMaintType()
		{
		return m_trainMaintType;
		}
	
	
	// Mainline maintenance number, e.g. 2 in 15.0(2)SE6
	public int getMainlineMaint()
		{
		return m_mainlineMaintVer;
		}
	
	
	// Maintenance value in the parentheses following the train, "0" if absent
	public String getMainlineTrainMaint()
		{
		return m_trainMainlineMaintVer;
		}
	
	
	// In the case we have a rebuild, we want to get 3 out of 3c
	public int getTrainRebuildNumber()
		{
		return m_trainRebuildNumber;
		}
	
	
	// In the case we have a rebuild, we want to get c out of 3c
	public String getTrainRebuildRevision()
		{
		return m_trainRebuildRevision;
		}
	
	
	/**
	 * Returns the original version string.
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
		{
		return m_vers;
		}
	
	
	public String getVersionString()
		{
		return m_vers;
		}
	
	
	public int getVersionComponentCount()
		{
		return m_components.length;
		}
	
	
	public VersionComponent getVersionComponent(int index)
		{
		return m_components[index];
		}
	
	
	@Override
	public int compareTo(Object o)
		{
		// Only another IOS version can be compared; any other type throws ClassCastException.
		OvalEntityStateIOSVersionValue csv = (OvalEntityStateIOSVersionValue) o;
		int ret;
		
		int n = Math.min(m_components.length, csv.m_components.length);
		
		for (int i = 0; i < n; i++)
			{
			if ( (ret = m_components[i].compareTo(csv.m_components[i])) != 0 )
				{
				return ret;
				}
			}
		
		// When all shared components are equal, a version with more components sorts higher. Every
		// step of init() adds exactly one component except the train rebuild, so counts differ only there.
		return m_components.length - csv.m_components.length;
		}
	
	
	private void init()
		{
		HashMap<String, String> pm = new HashMap<String, String>(10);
		
		// On no match the string is rejected before any field is derived from it.
		if ( !ms_patternParser.parse(m_vers, pm) )
			{
			throw new IllegalArgumentException("The version string \"" + m_vers + "\" does not represent " + "a Cisco IOS version");
			}
		
		// Components built below:
		//1. version numbers
		//2. Mainline maintenance directly preceding the train name
		//3. Train rebuild
		//4. Train maintenance
		
		
		m_trainName = pm.get("train");
		
		if ( m_trainName == null )
			m_trainName = "";
		
		
		ArrayList<VersionComponent> components = new ArrayList<VersionComponent>(4);
		
		String vmaj = pm.get(VERSION_MAJOR);
		String vmin = pm.get(VERSION_MINOR);
		String vsub = pm.get(VERSION_SUB);
		
		if ( vmaj == null || vmin == null )
			throw new IllegalArgumentException("Could not parse major and minor version");
		
		// The first component is major, minor and the optional sub-version, e.g. 15, 1, 0 for
		// 15.1(4)M6a. The sub-version is kept as text when present.
		components.add(new VersionComponent(new Comparable[] { Integer.valueOf(vmaj), Integer.valueOf(vmin), vsub == null ? 0 : vsub }));
			{
			String maint = pm.get(MAINT);
			
			// Mainline maintenance
			if ( maint != null )
				{
				String rebuild = pm.get(REBUILD);
				String interim = pm.get(INTERIM);
				
				Comparable<?> ncp1 = null;
				Comparable<?> ncp2 = null;
				
				// The pattern admits only digits here, but a value beyond int range throws
				// NumberFormatException.
				m_mainlineMaintVer = Integer.valueOf(maint);
				
				if ( interim != null )
					{
					ncp1 = Integer.valueOf(interim);
					// Interim and rebuild are bit flags, so both may be set at once.
					m_maintType |= MAINT_INTERIM_TYPE;
					}
				
				if ( rebuild != null )
					{
					ncp2 = rebuild;
					m_maintType |= MAINT_REBUILD_TYPE;
					}
				
				// For example, 15.1(4)M6a gives {4, 0, 0}, and each absent interim or rebuild
				// compares as 0.
				components.add(new VersionComponent(new Comparable[] { m_mainlineMaintVer, ncp1 != null ? ncp1 : 0, ncp2 != null ? ncp2 : 0 }));
				}
			else
				{
				// This placeholder keeps later components at the same position when there is no
				// mainline maintenance.
				components.add(new VersionComponent(new Comparable[] { 0 }));
				}
			}
			
			{
			String train_rebuild = pm.get(TRAIN_REBUILD);
			
			if ( train_rebuild != null )
				{
				VersionComponent[] trainVers = Version.makeVersionParts(train_rebuild);
				
				for (VersionComponent c : trainVers)
					components.add(c);
				
				int i;
				
				// Splits the rebuild at its first non-digit: "6a" gives 6 and "a", and "6" gives 6
				// and "". The pattern guarantees at least one leading digit.
				for (i = 0; i < train_rebuild.length(); i++)
					{
					char c = train_rebuild.charAt(i);
					
					if ( !Character.isDigit(c) )
						break;
					}
				
				if ( i != train_rebuild.length() )
					{
					m_trainRebuildNumber = Integer.valueOf(train_rebuild.substring(0, i));
					m_trainRebuildRevision = train_rebuild.substring(i, train_rebuild.length());
					}
				else
					{
					m_trainRebuildNumber = Integer.valueOf(train_rebuild);
					m_trainRebuildRevision = "";
					}
				}
			else
				{
				// This placeholder keeps the train maintenance component at the same position.
				components.add(new VersionComponent(new Comparable[] { 0 }));
				m_trainRebuildNumber = 0;
				m_trainRebuildRevision = "";
				}
			}
			
		// Train maintenance
			{
			String train_maint = pm.get(TRAIN_MAINT);
			
			if ( train_maint != null )
				{
				String train_maint_rebuild = pm.get(TRAIN_MAINT_REBUILD);
				String train_maint_interim = pm.get(TRAIN_MAINT_INTERIM);
				String train_maint_interim_minor = pm.get(TRAIN_MAINT_INTERIM_MINOR);
				
				Comparable<?> ncp1 = null;
				Comparable<?> ncp2 = null;
				Comparable<?> ncp3 = null;
				
				//Not necessarily a number, may be a letter
				m_trainMainlineMaintVer = train_maint;
				
				if ( train_maint_interim != null )
					{
					ncp1 = Integer.valueOf(train_maint_interim);
					m_trainMaintType |= MAINT_INTERIM_TYPE;
					
					//Optional, if null keep it as zero, which is set via components.add below
					if ( train_maint_interim_minor != null )
						{
						ncp2 = Integer.valueOf(train_maint_interim_minor);
						}
					}
				
				if ( train_maint_rebuild != null )
					{
					ncp3 = train_maint_rebuild;
					m_trainMaintType |= MAINT_REBUILD_TYPE;
					}
				
				// For example, (4.1) after the train gives {"4", 1, 0, 0}.
				components.add(new VersionComponent(new Comparable[] { m_trainMainlineMaintVer, ncp1 != null ? ncp1 : 0, ncp2 != null ? ncp2 : 0, ncp3 != null ? ncp3 : 0 }));
				}
			else
				{
				components.add(new VersionComponent(new Comparable[] { 0 }));
				}
			}
			
		m_components = new VersionComponent[components.size()];
		components.toArray(m_components);
		}
	
	
	private final static PatternParser ms_patternParser = new PatternParser(PATTERN);
	public static final int MAINT_NO_TYPE = 0;
	public static final int MAINT_INTERIM_TYPE = 0x02;
	public static final int MAINT_REBUILD_TYPE = 0x04;
	public static final OvalEntityStateIOSVersionValue LOWEST_VERSION;
	private String m_trainMainlineMaintVer;
	private int m_mainlineMaintVer;
	private final String m_vers;
	private VersionComponent[] m_components;
	private String m_trainName;
	private int m_maintType;
	private int m_trainMaintType;
	private int m_trainRebuildNumber;
	private String m_trainRebuildRevision;
	private static final String VERSION_MAJOR = "versmaj";
	private static final String VERSION_MINOR = "versmin";
	private static final String VERSION_SUB = "versub";
	private static final String MAINT = "maint";
	private static final String INTERIM = "interim";
	private static final String REBUILD = "rebuild";
	private static final String TRAIN = "train";
	private static final String TRAIN_REBUILD = "train-rebuild";
	private static final String TRAIN_MAINT = "train-maint";
	private static final String TRAIN_MAINT_INTERIM = "train-maint-interim";
	private static final String TRAIN_MAINT_INTERIM_MINOR = "train-maint-interim-minor";
	private static final String TRAIN_MAINT_REBUILD = "train-maint-rebuild";
	
	
	static
		{
		// Map the pattern's capture groups to parameter names
		ms_patternParser.addParamSpec(1, VERSION_MAJOR);
		ms_patternParser.addParamSpec(2, VERSION_MINOR);
		ms_patternParser.addParamSpec(3, VERSION_SUB);
		ms_patternParser.addParamSpec(4, MAINT);
		ms_patternParser.addParamSpec(5, INTERIM);
		ms_patternParser.addParamSpec(6, REBUILD);
		ms_patternParser.addParamSpec(7, TRAIN);
		ms_patternParser.addParamSpec(8, TRAIN_REBUILD);
		ms_patternParser.addParamSpec(9, TRAIN_MAINT);
		ms_patternParser.addParamSpec(10, TRAIN_MAINT_INTERIM);
		ms_patternParser.addParamSpec(11, TRAIN_MAINT_INTERIM_MINOR);
		ms_patternParser.addParamSpec(12, TRAIN_MAINT_REBUILD);
		// This must follow the group mappings above, since the constructor reads the parsed parts
		// by these names.
		LOWEST_VERSION = new OvalEntityStateIOSVersionValue("0.0");
		}
	}
