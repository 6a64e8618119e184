/*
 * Wraps an unmarshalled XCCDF 1.1.4 Benchmark, held by the base class as m_item, and exposes it
 * through the benchmark proxy interface. Read-side methods copy the title, description, platforms
 * and platform specification into a PolicyBenchmark, or wrap profiles, values, groups and rules in
 * their own 1.1.4 proxies. Write-side methods add or remove profiles, items and test results by
 * changing the lists returned by the benchmark's getters, so edits reach the wrapped benchmark.
 * validatePlatforms checks every platform reference against three sources in turn and fails with
 * an XCCDFParsingException when none accepts it.
 */
package com.belbeno.assessment.policy.scap.xccdf.v114;

import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.scap.xccdf.BaseXCCDFBenchmarkProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFGroupItemProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFItemProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFProfileProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFTestResultProxy;
import com.belbeno.assessment.policy.scap.xccdf.XCCDFParsingException;
import com.belbeno.assessment.policy.scap.xccdf.XCCDFScoringModel;
import com.belbeno.model.scap.SupportedSchema;
import com.belbeno.model.scap.jaxb.cpe20.PlatformSpecification;
import com.belbeno.model.scap.jaxb.cpe20.PlatformType;
import com.belbeno.model.scap.jaxb.cpe23.dictionary.CpeItem;
import com.belbeno.model.scap.jaxb.cpe23.dictionary.CpeList;
import com.belbeno.model.scap.jaxb.xccdf114.Benchmark;
import com.belbeno.model.scap.jaxb.xccdf114.Group;
import com.belbeno.model.scap.jaxb.xccdf114.HtmlTextWithSubType;
import com.belbeno.model.scap.jaxb.xccdf114.Model;
import com.belbeno.model.scap.jaxb.xccdf114.Profile;
import com.belbeno.model.scap.jaxb.xccdf114.Rule;
import com.belbeno.model.scap.jaxb.xccdf114.SelectableItemType;
import com.belbeno.model.scap.jaxb.xccdf114.Status;
import com.belbeno.model.scap.jaxb.xccdf114.TestResult;
import com.belbeno.model.scap.jaxb.xccdf114.TextType;
import com.belbeno.model.scap.jaxb.xccdf114.URIidrefType;
import com.belbeno.model.scap.jaxb.xccdf114.Value;
import com.belbeno.model.scap.jaxb.xccdf114.VersionType;
import com.belbeno.nex.nsc.asset.cpe.xml.CPEItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Proxy class for the SCAP benchmark object.
 */
public class XCCDFBenchmark114Proxy extends BaseXCCDFBenchmarkProxy<Benchmark, Profile> {

    /**
     * The wrapped benchmark goes to the base class, which keeps it as m_item for every method
     * below.
     */
    public XCCDFBenchmark114Proxy(final Benchmark benchmark) {
        super(benchmark);
    }

    @Override
    public String getBenchmarkID() {
        return m_item.getMBenchmarkID();
    }

    @Override
    public String getBenchmarkVersion() {
        // A benchmark without a version is rejected with an IllegalStateException instead of
        // returning null.
        VersionType version = m_item.getVersion();
        if (version == null) {
            throw new IllegalStateException("Benchmark version cannot be null.");
        }
        return version.getValue();
    }

    @Override
    public Date getBenchmarkDate() {
        List<Status> statuses = m_item.getStatuses();
        // A null or empty list fails here, but a list holding only undated statuses passes and
        // falls through to the current-time default below.
        if (statuses == null || statuses.isEmpty()) {
            throw new IllegalStateException("There must be at least 1 benchmark status.");
        }

        // XCCDF files are allowed to have multiple status objects. It makes sense to take the most recent date of these objects.
        Date date = null;

        // Keeps the latest date: with an earlier and a later dated status, the first sets date,
        // the second compares greater than zero and replaces it. Null statuses and statuses
        // without a date are skipped.
        for (Status s: statuses) {
            if (s != null && s.getDate() != null) {
                Date curDate = s.getDate().toGregorianCalendar().getTime();
                if (date == null) {
                    date = curDate;
                } else if (curDate.compareTo(date) > 0) {
                    date = curDate;
                }
            }
        }

        // Reached only when no status carried a date, so the time of this call is returned.
        if (date == null) {
            date = new Date();
        }

        return date;
    }

    @Override
    public void setTitles(final PolicyBenchmark policyBenchmark) {
        // Only the first title is copied, because the break ends the loop after one pass; with no
        // titles the policy title is left untouched.
        for (final TextType tt : m_item.getTitles()) {
            policyBenchmark.setTitle(tt.getValue());
            break;
        }
    }

    @Override
    public void setDescriptions(final PolicyBenchmark policyBenchmark) {
        // Walks the descriptions in order and copies the first plain String content found. Other
        // content objects, such as nested markup elements, are skipped, and the return ends both
        // loops.
        for (final HtmlTextWithSubType htwst : m_item.getDescriptions()) {
            for (Object o : htwst.getContent()) {
                if (o instanceof String) {
                    String descriptionText = (String) o;
                    policyBenchmark.setDescription(descriptionText);
                    return;
                }
            }
        }
    }

    @Override
    public void setPlatforms(final PolicyBenchmark policyBenchmark) {
        List<URIidrefType> platformRefs = m_item.getPlatforms();
        // With no platform references the policy's platforms are left as they were rather than set
        // to an empty list.
        if (platformRefs == null || platformRefs.isEmpty()) {
            return;
        }

        List<String> platforms = new ArrayList<>();
        for (URIidrefType idrefType : platformRefs) {
            platforms.add(idrefType.getIdref().toString());
        }
        policyBenchmark.setPlatforms(platforms);
    }

    @Override
    public void setPlatformSpecifications(final PolicyBenchmark policyBenchmark) {
        PlatformSpecification platformSpecification = m_item.getPlatformSpecification();
        if (platformSpecification != null) {
            // The JAXB platform specification is wrapped in the policy's own PlatformSpecification
            // type; when absent nothing is set.
            policyBenchmark.setPlatformSpecification(new com.belbeno.assessment.policy.platform.specification.PlatformSpecification(platformSpecification));
        }
    }

    @Override
    public List<IXCCDFProfileProxy<Profile>> getProfiles() {
        final List<Profile> profiles = m_item.getProfiles();
        // Each call builds a new list of new proxies, but each proxy wraps the benchmark's own
        // Profile object, so edits made through a proxy reach the benchmark.
        final List<IXCCDFProfileProxy<Profile>> profileProxies = new ArrayList<>(profiles.size());
        for (final Profile profile : profiles) {
            profileProxies.add(new XCCDFProfile114Proxy(profile));
        }
        return profileProxies;
    }

    @Override
    public IXCCDFProfileProxy<Profile> getProfile(final String profileID) {
        IXCCDFProfileProxy<Profile> profile = null;
        final List<Profile> profiles = m_item.getProfiles();
        for (final Profile p : profiles) {
            // The first profile whose ID equals profileID wins; with no match the still-null
            // profile variable is returned.
            if (p.getMProfileTypeID().equals(profileID)) {
                return new XCCDFProfile114Proxy(p);
            }
        }
        return profile;
    }

    @Override
    public void addProfile(final IXCCDFProfileProxy<Profile> profile) {
        // Appends the proxied Profile to the benchmark's profile list, which is how a profile from
        // createProfileProxy becomes part of the benchmark.
        m_item.getProfiles().add(profile.getProxiedItem());
    }

    @Override
    public IXCCDFProfileProxy<Profile> createProfileProxy() {
        // The new Profile is empty and is not attached to the benchmark until it is passed to
        // addProfile.
        return new XCCDFProfile114Proxy(new Profile());
    }

    @Override
    public List<URIidrefType> getPlatforms() {
        return m_item.getPlatforms(); // must be a live list
    }

    /**
     * Checks that every platform referenced by the benchmark is known, either from the CPE items, the benchmark's
     * platform specification or the given CPE dictionaries.
     */
    @Override
    public void validatePlatforms(final Set<CPEItem> cpeDictionaryItems,final List<CpeList> cpeDictionaries) throws XCCDFParsingException {

        // A null item set skips all validation, including the platform specification and
        // dictionary checks.
        if (cpeDictionaryItems == null) {
            return;
        }

        // Each platform reference must be accepted by at least one of three checks; matched starts
        // false for each reference and is carried through all three.
        for (URIidrefType idref : m_item.getPlatforms()) {
            final String platform = idref.getIdref();
            String cpePlatform = platform;
            boolean matched = false;

            // CPE item check... this is the check that should catch most things, as there is a table of
            // all the supported CPE items in the SCAP Connector plug-in.  They should have automatically
            // imported the XCCDF platforms when they were loaded, so this would appear to be a little redundant...

            for (CPEItem cpe : cpeDictionaryItems) {
                try {
                    // An IllegalArgumentException from the CPE comparison marks the reference as
                    // malformed and is rethrown as an XCCDFParsingException with the
                    // INVALID_CPE_PLATFORM code.
                    if (cpe.isSuperSetOf(cpePlatform)) {
                        matched = true;
                        break;
                    }
                } catch (final IllegalArgumentException cpeException) {
                    throw new XCCDFParsingException(String.format("Invalid CPE platform reference %s found in benchmark %s", platform, m_item.getMBenchmarkID()), XCCDFParsingException.ErrorCode.INVALID_CPE_PLATFORM, m_item.getMBenchmarkID(), platform);
                }
            }

            // Platform specification check...
            final PlatformSpecification platformSpecification = m_item.getPlatformSpecification();
            specCheck:
            {
                if (platformSpecification != null) {
                    final List<PlatformType> platforms = platformSpecification.getPlatforms();
                    if (platforms != null) {
                        for (final PlatformType platformType : platforms) {
                            boolean platformSpecificationMatched = false;
                            // A reference of the form #id points into the benchmark's own platform
                            // specification, so the leading hash is stripped first: "#p1" and "p1"
                            // both match a platform with ID p1.
                            if (platform.startsWith("#")) {
                                platformSpecificationMatched = platformType.getId().equals(platform.substring(1));
                            } else {
                                platformSpecificationMatched = platformType.getId().equals(platform);
                            }

                            if (platformSpecificationMatched) {
                                matched = true;
                                // Leaving the labeled block skips the remaining specification
                                // platforms once one matches.
                                break specCheck;
                            }
                        }
                    }
                }
            }

            // CPE dictionary item check...
            if (cpeDictionaries != null) {
                checkIfReferencePlatformsMatch: {
                    for (CpeList cpeList : cpeDictionaries) {
                        // Once the reference has matched in an earlier check or dictionary, no
                        // further dictionaries are scanned.
                        if (matched) {
                            break checkIfReferencePlatformsMatch;
                        }
                        // Next iterate through all the CPE items in the dictionary.
                        List<CpeItem> cpeItems = cpeList.getCpeItems();
                        if (cpeItems != null) {
                            for (CpeItem cpeItem : cpeItems) {
                                // Each dictionary entry is converted to the domain CPEItem type so
                                // it can be matched against the raw reference string.
                                CPEItem domainCPEItem = newCPEItem(cpeItem);
                                try {
                                    if (domainCPEItem.matchCPE(platform)) {
                                        matched = true;
                                        break checkIfReferencePlatformsMatch;
                                    }
                                } catch (final IllegalArgumentException cpeException) {
                                    throw new XCCDFParsingException(String.format("Invalid CPE platform reference %s found in benchmark %s", platform, m_item.getMBenchmarkID()), XCCDFParsingException.ErrorCode.INVALID_CPE_PLATFORM, m_item.getMBenchmarkID(), platform);
                                }
                            }
                        }
                    }
                }
                // Unmatched references are reported only in this branch; when cpeDictionaries is
                // null, a reference that neither earlier check accepted passes without an
                // exception.
                if (!matched) {
                    throw new XCCDFParsingException(String.format("Invalid CPE platform reference %s found in benchmark %s", platform, m_item.getMBenchmarkID()), XCCDFParsingException.ErrorCode.INVALID_CPE_PLATFORM, m_item.getMBenchmarkID(), platform);
                }
            }
        }
    }

    @Override
    public String getLang() {
        String lang = m_item.getLang();
        if (lang == null) {
            // Default to English when no language is given.
            lang = Locale.ENGLISH.getLanguage();
        }
        return lang;
    }

    @Override
    public List<IXCCDFItemProxy<?>> getItemProxies() throws XCCDFParsingException {
        // Only direct children are wrapped, each with a null parent marking it as top level;
        // nested items are reached through each group proxy's own getItemProxies.
        final List<IXCCDFItemProxy<?>> items = new ArrayList<>();

        // Values come first, followed by groups and rules
        for (final Value value : m_item.getValues()) {
            items.add(new XCCDFValueItem114Proxy(value, null));
        }

        // Entries that are neither Group nor Rule are skipped.
        for (final SelectableItemType sit: m_item.getGroupsAndRules()) {
            if (sit instanceof Group) {
                items.add(new XCCDFGroupItem114Proxy((Group) sit, null));
            } else if (sit instanceof Rule) {
                items.add(new XCCDFRuleItem114Proxy((Rule) sit, null));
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
        return SupportedSchema.XCCDF114;
    }

    @Override
    public boolean removeItem(final IXCCDFItemProxy<?> itemProxy) {
        // Only the benchmark's direct groups-and-rules list is searched, so a value or an item
        // nested inside a group is not removed here and false is returned.
        return m_item.getGroupsAndRules().remove(itemProxy.getProxiedItem());
    }

    @Override
    public IXCCDFItemProxy<?> getItemProxy(final String itemID) throws XCCDFParsingException {
        IXCCDFItemProxy<?> itemProxy = null;
        // Breadth-first search: top-level items are queued, and each group whose ID does not match
        // has its children appended to the end of the queue. The first ID match wins, and null is
        // returned when nothing matches.
        final LinkedList<IXCCDFItemProxy<?>> itemProxies = new LinkedList<>(getItemProxies());
        while (!itemProxies.isEmpty()) {
            final IXCCDFItemProxy<?> item = itemProxies.remove();
            if (item.getItemID().equals(itemID)) {
                itemProxy = item;
                break;
            } else if (item.getType().equals("Group")) {
                itemProxies.addAll(((IXCCDFGroupItemProxy<?>) item).getItemProxies());
            }
        }
        return itemProxy;
    }

    @Override
    public void addTestResultProxy(IXCCDFTestResultProxy<?> testResultProxy) {
        // The proxied item must be a 1.1.4 TestResult; any other type fails the cast with a
        // ClassCastException.
        m_item.getTestResults().add((TestResult) testResultProxy.getProxiedItem());
    }

    @Override
    public void setProfile(final String profileID) {
        final List<Profile> profilesToRemove = new ArrayList<>();
        // Keeps only profiles whose ID equals profileID, so if none matches every profile is
        // removed. Removals are collected first and applied after the loop, because removing from
        // the list while iterating it would throw ConcurrentModificationException.
        for (final Profile profile : m_item.getProfiles()) {
            if (!profile.getMProfileTypeID().equals(profileID)) {
                profilesToRemove.add(profile);
            }
        }
        m_item.getProfiles().removeAll(profilesToRemove);
    }

    @Override
    public void removeProfile(final String profileID) {
        if (profileID == null) {
            throw new IllegalArgumentException("The profile ID cannot be null");
        }

        final List<Profile> profileToRemove = new ArrayList<>();
        // Every profile with this ID is removed, duplicates included; an unknown ID leaves the
        // list unchanged.
        for (final Profile profile : m_item.getProfiles()) {
            if (profile.getMProfileTypeID().equals(profileID)) {
                profileToRemove.add(profile);
            }
        }
        m_item.getProfiles().removeAll(profileToRemove);
    }

    @Override
    protected void initializeEnabledScoringModels() {
        List<Model> modelList = m_item.getModels();
        // The set is created lazily, and an existing set is added to rather than cleared.
        if (m_enabledScoringModels == null){
            m_enabledScoringModels = new HashSet<>();
        }
        //If there is no scoring model defined under the benchmark, we assign the default scoring model
        if (modelList.isEmpty()){
            // A benchmark with no model elements is scored with the default model's URI alone.
            m_enabledScoringModels.add(XCCDFScoringModel.DEFAULT.getModelURI());
        }else {
            // Each model's system URI is added once, so repeated URIs collapse into one entry.
            for(Model model: modelList){
                if(!m_enabledScoringModels.contains(model.getSystem())) {
                    m_enabledScoringModels.add(model.getSystem());
                }
            }
        }
    }
}
