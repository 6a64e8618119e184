/*
 * Holds a list of Platform objects bound by JAXB under the root element platform-specification.
 * The list is either left for JAXB to fill or built by wrapping each platform of a CPE 2.0 or CPE
 * 2.3 language platform specification in a Platform. getPlatformToPlatformCheckReferenceMap then
 * pairs each held platform with its check references. The list field is the only state, and the
 * setter replaces it with the reference it is given.
 */
package com.belbeno.assessment.policy.platform.specification;

import com.belbeno.model.scap.jaxb.cpe20.PlatformType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "platform-specification")
public class PlatformSpecification {

    /**
     * Leaves the list null so JAXB can fill it through setPlatforms; getPlatforms returns null
     * until then.
     */
    public PlatformSpecification() {
        m_platforms = null;
    }

    public PlatformSpecification(com.belbeno.model.scap.jaxb.cpe20.PlatformSpecification platformSpecification) {
        List<PlatformType> platforms = platformSpecification.getPlatforms();
        // An empty source gives the immutable Collections.emptyList, so a caller that adds to the
        // list returned by getPlatforms gets an UnsupportedOperationException.
        if (platforms.isEmpty()) {
            m_platforms = Collections.emptyList();
        }
        else {
            m_platforms = new ArrayList<Platform>();
            for (PlatformType platform : platforms) {
                m_platforms.add(new Platform(platform));
            }
        }
    }

    /**
     * Same conversion as the CPE 2.0 constructor, applied to the CPE 2.3 language model.
     */
    public PlatformSpecification(com.belbeno.model.scap.jaxb.cpe23.language.PlatformSpecification platformSpecification) {
        List<com.belbeno.model.scap.jaxb.cpe23.language.Platform> platforms = platformSpecification.getPlatforms();
        if (platforms.isEmpty()) {
            m_platforms = Collections.emptyList();
        }
        else {
            m_platforms = new ArrayList<Platform>();
            for (com.belbeno.model.scap.jaxb.cpe23.language.Platform platform : platforms) {
                m_platforms.add(new Platform(platform));
            }
        }
    }

    public List<Platform> getPlatforms() {
        return m_platforms;
    }

    /**
     * JAXB binds each repeated platform element through this setter, and the list reference is
     * kept as given, so the caller and this object share one list.
     */
    @XmlElement(name = "platform")
    public void setPlatforms(List<Platform> platforms) {
        m_platforms = platforms;
    }

    public Map<Platform, List<PlatformCheckReference>> getPlatformToPlatformCheckReferenceMap() {
        Map<Platform, List<PlatformCheckReference>> platformToPlatformCheckReferenceMap = new HashMap<Platform, List<PlatformCheckReference>>();
        // A null list, as left by the no-argument constructor, counts as empty, so the result is
        // an empty map instead of an exception; if two platforms compare equal, the map keeps one
        // entry holding the later one's references.
        for (Platform platform : m_platforms == null ? Collections.<Platform>emptyList() : m_platforms) {
            platformToPlatformCheckReferenceMap.put(platform, platform.getAllPlatformCheckReference());
        }
        return platformToPlatformCheckReferenceMap;
    }

    private List<Platform> m_platforms;

}
