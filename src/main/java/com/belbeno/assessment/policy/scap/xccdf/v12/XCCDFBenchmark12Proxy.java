/*
 * Adapts an XCCDF 1.2 Benchmark JAXB object to the shared benchmark proxy API. It copies title,
 * description and platform data into a PolicyBenchmark and wraps profiles, values, groups and
 * rules in version 1.2 proxies. It also prunes profiles and items and checks platform references
 * against known CPE names, the platform specification and CPE dictionaries. Proxies are created
 * afresh on every call but wrap the live JAXB objects, so changes made through them alter this
 * benchmark. initializeEnabledScoringModels fills the inherited m_enabledScoringModels set from
 * the declared models, or with the default model when none are declared.
 */
package com.belbeno.assessment.policy.scap.xccdf.v12;

import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.scap.xccdf.BaseXCCDFBenchmarkProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFGroupItemProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFItemProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFProfileProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFTestResultProxy;
import com.belbeno.assessment.policy.scap.xccdf.XCCDFParsingException;
import com.belbeno.assessment.policy.scap.xccdf.XCCDFScoringModel;
import com.belbeno.model.scap.SupportedSchema;
import com.belbeno.model.scap.jaxb.cpe23.dictionary.CpeItem;
import com.belbeno.model.scap.jaxb.cpe23.dictionary.CpeList;
import com.belbeno.model.scap.jaxb.cpe23.language.Platform;
import com.belbeno.model.scap.jaxb.cpe23.language.PlatformSpecification;
import com.belbeno.model.scap.jaxb.xccdf12.Benchmark;
import com.belbeno.model.scap.jaxb.xccdf12.CPE2IdrefType;
import com.belbeno.model.scap.jaxb.xccdf12.Group;
import com.belbeno.model.scap.jaxb.xccdf12.HtmlTextWithSubType;
import com.belbeno.model.scap.jaxb.xccdf12.Model;
import com.belbeno.model.scap.jaxb.xccdf12.Profile;
import com.belbeno.model.scap.jaxb.xccdf12.Rule;
import com.belbeno.model.scap.jaxb.xccdf12.SelectableItemType;
import com.belbeno.model.scap.jaxb.xccdf12.Status;
import com.belbeno.model.scap.jaxb.xccdf12.TestResult;
import com.belbeno.model.scap.jaxb.xccdf12.TextType;
import com.belbeno.model.scap.jaxb.xccdf12.Value;
import com.belbeno.model.scap.jaxb.xccdf12.VersionType;
import com.belbeno.nex.nsc.asset.cpe.xml.CPEItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class XCCDFBenchmark12Proxy extends BaseXCCDFBenchmarkProxy<Benchmark, Profile> {
	
	public XCCDFBenchmark12Proxy(Benchmark benchmark) {
		super(benchmark);
	}

	@Override
	public String getBenchmarkID() {
		return m_item.getMBenchmarkID();
	}

	@Override
	public String getBenchmarkVersion() {
		// A missing version throws IllegalStateException instead of returning null.
		VersionType version = m_item.getVersion();
		if (version == null) {
			throw new IllegalStateException("Benchmark version cannot be null.");
		}
		return version.getValue();
	}

	@Override
	public Date getBenchmarkDate() {
		List<Status> statuses = m_item.getStatuses();
		// An empty status list is an error. Statuses that exist but carry no date only lead to the
		// current-time fallback below.
		if (statuses == null || statuses.isEmpty()) {
			throw new IllegalStateException("There must be at least 1 benchmark status.");
		}
		
		Date date = null;
		// Keeps the latest date among all dated statuses. Of two dated statuses, the later one is
		// returned whatever their order in the list.
		for (Status s : statuses) {
		    if (s != null && s.getDate() != null) {
		        Date curDate = s.getDate().toGregorianCalendar().getTime();
		        if (date == null) {
                    date = curDate;
                }
		        else if (curDate.compareTo(date) > 0) {
		            date = curDate;
		        }
		    }
		}
		if (date == null) {
		    // Fall back on current date if there are no statuses with date values
		    date = new Date();
		}
		return date;
	}

	@Override
	public void setTitles(PolicyBenchmark policyBenchmark) {
		// Only the first title is used, because the loop breaks after one. With no titles, the
		// PolicyBenchmark is left untouched.
		for(Iterator<TextType> iterator = m_item.getTitles().iterator(); iterator.hasNext();) {
			TextType tt = iterator.next();
			policyBenchmark.setTitle(tt.getValue());
			break;
		}
	}

	@Override
	public void setDescriptions(PolicyBenchmark policyBenchmark) {
		// Takes the first String content node of the first description that has one. Descriptions
		// whose content holds only non-String nodes, such as markup elements, are skipped.
		for (HtmlTextWithSubType htwst : m_item.getDescriptions()) {
			for (Object o : htwst.getContent()) {
				if (o instanceof String) {
					policyBenchmark.setDescription((String)o);
					return;
				}
			}
		}
	}

	@Override
	public void setPlatforms(PolicyBenchmark policyBenchmark) {
		List<CPE2IdrefType> cpe2IdrefPlatforms = m_item.getPlatforms();
		// Platforms are set only when at least one is declared; otherwise the PolicyBenchmark
		// keeps whatever it had.
		if (cpe2IdrefPlatforms != null && !cpe2IdrefPlatforms.isEmpty()) {
			ArrayList<String> platforms = new ArrayList<>();
			for (CPE2IdrefType idrefType : cpe2IdrefPlatforms) {
				platforms.add(idrefType.getIdref().toString());
			}
			policyBenchmark.setPlatforms(platforms);
		}
		
	}

	@Override
	public void setPlatformSpecifications(PolicyBenchmark policyBenchmark) {
	    PlatformSpecification platformSpecification = m_item.getPlatformSpecification();
	    if (platformSpecification != null) {
		    // Fully qualified because the policy-layer PlatformSpecification shares its simple
		    // name with the imported CPE language type it wraps.
		    policyBenchmark.setPlatformSpecification(new com.belbeno.assessment.policy.platform.specification.PlatformSpecification(platformSpecification));
	    }
	}

	@Override
	public List<IXCCDFProfileProxy<Profile>> getProfiles() {
		List<Profile> profiles = m_item.getProfiles();
		// Each call builds new proxy objects around the same Profile instances.
		List<IXCCDFProfileProxy<Profile>> profileProxies = new ArrayList<>(profiles.size());
		for (Profile profile : profiles) {
			profileProxies.add(new XCCDFProfile12Proxy(profile));
		}
		return profileProxies;
	}

	@Override
	public IXCCDFProfileProxy<Profile> getProfile(String profileID) {
    IXCCDFProfileProxy<Profile> profile = null;
    List<Profile> profiles = m_item.getProfiles();
    for (Profile p : profiles) {
	    // Returns a proxy for the first profile whose ID equals profileID exactly.
	    if (p.getMProfileTypeID().equals(profileID)) {
	        return new XCCDFProfile12Proxy(p);
	    }
	}
	// profile is never assigned, so this returns null when no profile matches.
	return profile;
}

	@Override
	public void addProfile(IXCCDFProfileProxy<Profile> profile) {
		m_item.getProfiles().add(profile.getProxiedItem());
	}

	@Override
	public IXCCDFProfileProxy<Profile> createProfileProxy() {
		// The new empty Profile is not part of the benchmark until it is passed to addProfile.
		return new XCCDFProfile12Proxy(new Profile());
	}

	@Override
	public List<CPE2IdrefType> getPlatforms() {
		return m_item.getPlatforms();
	}

	@Override
	public void validatePlatforms(Set<CPEItem> cpes, List<CpeList> cpeDictionaries) throws XCCDFParsingException {
	    // A null cpes set skips every check below, including the dictionary lookup.
	    if (cpes == null) {
	        // Don't check for missing platforms if the argument is null
    	    return;
	    }
		// A platform reference counts as matched if any known CPE name starts with it, or a
		// platform-specification entry has its ID, or a dictionary item is a superset of it.
		for (CPE2IdrefType idref : m_item.getPlatforms()) {
			boolean matched = false;
			String platform = idref.getIdref();
			for (CPEItem cpe : cpes) {
				// This is a prefix test. For example, the reference "cpe:/o:example:os" matches
				// the name "cpe:/o:example:os:5".
				if (cpe.getCPEName().startsWith(platform)) {
					matched = true;
					break;
				}
			}
			PlatformSpecification platformSpecification = m_item.getPlatformSpecification();
			if (platformSpecification != null) {
				List<Platform> platforms = platformSpecification.getPlatforms();
				if (platforms != null) {
					for (Platform cpe23Platform : platforms) {
					    boolean platformSpecificationMatched = false;
					    // References of the form "#p1" point at a platform-specification entry
					    // whose ID is "p1".
					    if (platform.startsWith("#")) {
						    // Strip off the leading '#' and match.
						    platformSpecificationMatched = cpe23Platform.getId().equals(platform.substring(1));
						}
					    else {					        
						    platformSpecificationMatched = cpe23Platform.getId().equals(platform);
						}
					    
					    if (platformSpecificationMatched) {
					        matched = true;
					        break;
					    }
					}
				}
			}
			
			// The failure check below sits inside this branch, so with null dictionaries an
			// unmatched reference is accepted.
			if (cpeDictionaries != null) {
				for (CpeList cpeList : cpeDictionaries) {
					// Once a match is found, the remaining dictionaries are not scanned.
					if (matched) break;
					
					List<CpeItem> cpeItems = cpeList.getCpeItems();
					if (cpeItems != null) {
						for (CpeItem cpeItem : cpeItems) {
							// Each dictionary entry is converted to a domain CPEItem so the
							// superset test can run.
							CPEItem domainCPEItem = newCPEItem(cpeItem);
							boolean superSetOf = false;
							try {
								superSetOf = domainCPEItem.isSuperSetOf(platform);
							} catch (IllegalArgumentException e) {
								throw new XCCDFParsingException(
										String.format("Invalid CPE platform reference %s found in benchmark %s", platform, m_item.getMBenchmarkID()),
										XCCDFParsingException.ErrorCode.INVALID_CPE_PLATFORM, 
										m_item.getMBenchmarkID(),
										platform);
							}
							
							if (superSetOf) {
								matched = true;
								break;
							}
						}
					}
				}
				// The first platform reference that matches nothing aborts validation of the whole
				// benchmark.
				if (!matched) {
					throw new XCCDFParsingException(
							String.format("Invalid CPE platform reference %s found in benchmark %s", platform, m_item.getMBenchmarkID()), 
							XCCDFParsingException.ErrorCode.INVALID_CPE_PLATFORM, 
							m_item.getMBenchmarkID(),
							platform);
				}
			}
		}

	}

	@Override
	public String getLang() {
		String lang = m_item.getLang();
		if (lang == null) {
			// A benchmark without xml:lang is treated as English, "en".
			lang = Locale.ENGLISH.getLanguage();
		}
		return lang;
	}

	@Override
	public List<IXCCDFItemProxy<?>> getItemProxies() throws XCCDFParsingException {
		List<IXCCDFItemProxy<?>> items = new ArrayList<>();
		// Returns only top-level items with a null parent: Values first, then groups and rules in
		// document order. Items nested inside groups are not included.
		for (Value value : m_item.getValues()) {
			items.add(new XCCDFValueItem12Proxy(value, null));
		}
		for (SelectableItemType sit : m_item.getGroupsAndRules()) {
			if (sit instanceof Group) {
				items.add(new XCCDFGroupItem12Proxy((Group)sit, null));
			} else if (sit instanceof Rule) {
				items.add(new XCCDFRuleItem12Proxy((Rule)sit, null));
			}
		}
		return items;
	}

	@Override
	public void setResolved(boolean resolved) {
		m_item.setResolved(resolved);
	}
	
	@Override
	public SupportedSchema getSchema() {
		return SupportedSchema.XCCDF120;
	}

	@Override
	public boolean removeItem(IXCCDFItemProxy<?> itemProxy) {
		// Searches only groups and rules, so a Value proxy is never removed here. Returns false
		// when the item is not found.
		return m_item.getGroupsAndRules().remove(itemProxy.getProxiedItem());
	}

	@Override
	public IXCCDFItemProxy<?> getItemProxy(String itemID)
			throws XCCDFParsingException {
		IXCCDFItemProxy<?> itemProxy = null;
		// Breadth-first search. Top-level items are checked first, then each group's children are
		// queued behind them. The first item with an equal ID wins, and null means no match. All
		// proxies are rebuilt on each call.
		LinkedList<IXCCDFItemProxy<?>> itemProxies = new LinkedList<>(getItemProxies());
		
		while (!itemProxies.isEmpty()) {
			IXCCDFItemProxy<?> item = itemProxies.remove();
			if (item.getItemID().equals(itemID)) {
				itemProxy = item;
				break;
			}
			// The type string decides whether to expand an item, and the cast relies on "Group"
			// being reported only by group proxies.
			if (item.getType().equals("Group")) {
				itemProxies.addAll(((IXCCDFGroupItemProxy<?>)item).getItemProxies());
			}
		}
		
		return itemProxy;
	}

	@Override
	public void addTestResultProxy(IXCCDFTestResultProxy<?> testResultProxy) {
		// The cast expects a proxy wrapping a 1.2 TestResult.
		m_item.getTestResults().add((TestResult)testResultProxy.getProxiedItem());		
	}	
	
	@Override
	public void setProfile(String profileID) {
		// Keeps only the profile with the given ID and removes every other. If no profile has that
		// ID, all profiles are removed.
		List<Profile> profilesToRemove = new ArrayList<Profile>();
		for (Profile profile : m_item.getProfiles()) {
			if (!profile.getMProfileTypeID().equals(profileID)) {
				profilesToRemove.add(profile);
			}
		}
		m_item.getProfiles().removeAll(profilesToRemove);
		
		
	}
	
	@Override
	public void removeProfile(String profileID) {
		// Unlike setProfile, a null ID is rejected up front. Every profile with an equal ID is
		// removed.
		if (profileID == null) {
			throw new IllegalArgumentException("The profile ID cannot be null");
		}
		
		List<Profile> profileToRemove = new ArrayList<Profile>();
		for (Profile profile : m_item.getProfiles()) {
			if (profile.getMProfileTypeID().equals(profileID)) {
				profileToRemove.add(profile);
			}
		}
		m_item.getProfiles().removeAll(profileToRemove);		
	}
	
	@Override
	protected void initializeEnabledScoringModels() {
		List<Model> modelList = m_item.getModels();
		// The set is created lazily and existing entries are kept, so repeated calls only add
		// models.
		if (m_enabledScoringModels == null) {
			m_enabledScoringModels = new HashSet<String>();
		}
		if(modelList.isEmpty()){
			// With no models declared, only the default scoring model is enabled.
			m_enabledScoringModels.add(XCCDFScoringModel.DEFAULT.getModelURI());
		}else{
			for (Model model : modelList) {
				// Each declared model system URI is added once, however often it appears.
				if (!m_enabledScoringModels.contains(model.getSystem())) {
					m_enabledScoringModels.add(model.getSystem());
				}
			}
		}	
	}

}
