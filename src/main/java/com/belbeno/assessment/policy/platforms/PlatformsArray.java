package com.belbeno.assessment.policy.platforms;

import java.util.List;

public class PlatformsArray {

    /**
     * The array is sized to the list first so toArray fills it in place instead of allocating
     * another array.
     */
    public PlatformsArray(List<String> platforms) {
        setPlatforms(new String[platforms.size()]);
        platforms.toArray(getPlatforms());
    }

    /**
     * No-arg constructor lets JAXB instantiate the wrapper when unmarshalling.
     */
    public PlatformsArray() {
        // Intentionally left blank
    }

    /**
     * @return the m_platforms
     */
    public String[] getPlatforms() {
        return m_platforms;
    }

    /**
     * @param platforms the m_platforms to set
     */
    public void setPlatforms(String[] platforms) {
        this.m_platforms = platforms;
    }

    private String[] m_platforms;
}
