/*
 * Declares a textfilecontent54 state by giving OvalState the seven entity names it accepts, with
 * an empty second set. The names are the five the object collects, plus text and subexpression,
 * which every TextFileContentItem carries.
 */
package com.belbeno.assessment.policy.plugin.oval.independent;

import com.belbeno.assessment.policy.plugin.oval.OvalState;
import com.belbeno.framework.plugin.ICheckParseContext;
import com.belbeno.plugin.vulnck.CheckParseException;

import java.util.Collections;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * The OVAL textfilecontent54_state: entities of a textfilecontent item, all optional.
 */
public class TextFileContent54State extends OvalState {

    public TextFileContent54State(ICheckParseContext parseContext, Element element) throws CheckParseException {
        super(parseContext, element, EXPECTED_ENTITIES, Collections.emptySet());
    }

    private static final Set<String> EXPECTED_ENTITIES = Set.of("filepath", "path", "filename",
            "pattern", "instance", "text", "subexpression");
}
