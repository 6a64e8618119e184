package com.belbeno.assessment.policy.platforms;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Converts between the list form used by the model and the array wrapper written to XML.
 */
public class PlatformsArrayAdapter extends XmlAdapter<PlatformsArray, List<String>> {

    @Override
    public List<String> unmarshal(PlatformsArray v) throws Exception {
        // Expects v to be non-null; a null array gives an empty list. The list is presized to the array length.
        if (v.getPlatforms() == null) {
            return new ArrayList<String>();
        }
        List<String> platforms = new ArrayList<String>(v.getPlatforms().length);
        for (int i = 0; i < v.getPlatforms().length; i++) {
            platforms.add(v.getPlatforms()[i]);
        }
        return platforms;
    }

    @Override
    public PlatformsArray marshal(List<String> v) throws Exception {
        // A null list marshals to null, so the element is left out of the output.
        if (v == null) {
            return null;
        }
        else {
            return new PlatformsArray(v);
        }
    }

}
