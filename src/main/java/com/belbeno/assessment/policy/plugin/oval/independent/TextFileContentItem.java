/*
 * Gives each item a textfilecontent54 object collects its OVAL item name and the independent
 * schema. Every item is created with status exists because only matches that were found become
 * items, and the collector adds its entities afterwards.
 */
package com.belbeno.assessment.policy.plugin.oval.independent;

import com.belbeno.framework.plugin.oval.result.OvalItem;
import com.belbeno.framework.plugin.oval.result.OvalResultSchema;
import com.belbeno.framework.plugin.oval.result.OvalStatusEnumeration;

/**
 * An item of a textfilecontent54 object: one match of its pattern in one file (filepath, path,
 * filename, pattern, instance, text and a subexpression per matched group).
 */
public class TextFileContentItem extends OvalItem {

    public TextFileContentItem() {
        super(OvalStatusEnumeration.EXISTS);
    }

    @Override
    public String getName() {
        return "textfilecontent";
    }

    @Override
    public OvalResultSchema getNamespace() {
        return OvalResultSchema.INDEPENDENT;
    }
}
