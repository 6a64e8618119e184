/*
 * Loads policy titles and short titles from a properties file in a config directory into two
 * static maps keyed by policy ID, which the lookup methods then read. Lookups find nothing until
 * init has run; calling init again adds or overwrites entries but never clears them.
 */
package com.belbeno.assessment.policy.scap.xccdf;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.domain.policy.PolicyID;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class XCCDFNamingFactory
{
	/**
	 * Loads the policy titles from the properties file in the given directory.
	 */
	public static void init(final File policyConfDir)
	{
		File propsFile = new File(policyConfDir, XCCDF_PROPERTIES);

		Properties props = null;		
		// A missing file is only logged, so init returns with the maps unchanged.
		if(propsFile.isFile())
		{
			props = new Properties();	
			try (FileInputStream in = new FileInputStream(propsFile))
			{
				props.load(in);
			}
			catch(IOException e)
			{
				// After a read error props stays non-null, so the loop below still runs over any
				// keys read before the failure.
				LoggerConstants.DEFAULT_LOGGER.debug("Failed to load properties file: " + propsFile.getAbsolutePath());
			}
		}
		else
		{
		    LoggerConstants.DEFAULT_LOGGER.debug("Properties file does not exist: " + propsFile.getAbsolutePath());
		}
		
		if (props != null) 
		{	
			
			Enumeration<?> e = props.propertyNames();

			while (e.hasMoreElements())
			{
				String prop = (String) e.nextElement();

				// Only keys ending in .policyid start an entry; for key cis.policyid the titles
				// are read from cis.title and cis.shorttitle.
				if (!prop.endsWith(".policyid"))
					continue;
				
				String policyIDStr = props.getProperty(prop);
				if (policyIDStr == null || policyIDStr.isEmpty())
					continue;		

				PolicyID policyID = PolicyID.parsePolicyID(policyIDStr);
				String title = props.getProperty(prop.replace(".policyid", ".title"));
				String shortTitle = props.getProperty(prop.replace(".policyid", ".shorttitle"));
				
				// A missing title leaves any earlier mapping for that ID in place.
				if (title != null)
					ms_policyTitleMap.put(policyID, title);
				
				if (shortTitle != null)
					ms_shortPolicyTitleMap.put(policyID, shortTitle);
			}
		}
	}

    public static String getPolicyTitle(final PolicyID policyID) 
    {
    	String title = null;
    	// A null ID yields null without touching the map.
    	if (policyID != null)
    		title = ms_policyTitleMap.get(policyID);
    	return title;
    }
    
    public static String getShortPolicyTitle(final PolicyID policyID) 
    {
    	String title = null;
    	if (policyID != null)
    		title = ms_shortPolicyTitleMap.get(policyID);
    	// With no short title stored, the full title is returned instead, which may itself be
    	// null.
    	if (title == null)
    		title = getPolicyTitle(policyID);
    	return title;
    }
    
    /**
     * Constructor.
     */
    private XCCDFNamingFactory()
    {
    }
	
	// File name constants.
    public static final String XCCDF_PROPERTIES = "xccdfName.properties";
    
	// Class members
    private static final Map<PolicyID, String> ms_policyTitleMap = new HashMap<PolicyID, String>();
    private static final Map<PolicyID, String> ms_shortPolicyTitleMap = new HashMap<PolicyID, String>();
}
