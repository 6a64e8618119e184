/*
 * Unmarshals an OVAL definitions document, checks its schema version and indexes its tests by id,
 * then turns its variables and definitions into PCK records saved through a persistence handler.
 * loadContent must run before translate, because translate reads the parsed root and the test
 * index that loadContent builds. Each variable becomes a PCK whose body is the content root
 * marshalled through a transformer handler obtained for that variable. Each definition with
 * criteria becomes a PCK holding metadata and a nested OvalCriteria tree, where each criterion
 * embeds output marshalled for its referenced test. All saves happen while the handler's write
 * lock is held.
 */
package com.belbeno.assessment.policy.scap.oval.v510;

import com.belbeno.assessment.policy.scap.IPersistenceHandler;
import com.belbeno.assessment.policy.scap.ITemplatesManager;
import com.belbeno.assessment.policy.scap.PCK;
import com.belbeno.assessment.policy.scap.PCKAdapter;
import com.belbeno.assessment.policy.scap.TranslatorException;
import com.belbeno.io.IOTools;
import com.belbeno.model.scap.IValidator;
import com.belbeno.model.scap.ValidatorException;
import com.belbeno.model.scap.jaxb.oval511.CriteriaType;
import com.belbeno.model.scap.jaxb.oval511.CriterionType;
import com.belbeno.model.scap.jaxb.oval511.Definition;
import com.belbeno.model.scap.jaxb.oval511.ExtendDefinitionType;
import com.belbeno.model.scap.jaxb.oval511.MetadataType;
import com.belbeno.model.scap.jaxb.oval511.OvalDefinitions;
import com.belbeno.model.scap.jaxb.oval511.ReferenceType;
import com.belbeno.model.scap.jaxb.oval511.TestType;
import com.belbeno.model.scap.jaxb.oval511.VariableType;
import com.belbeno.model.scap.jaxb.oval511.VariablesType;
import com.belbeno.model.scap.jaxb.oval511.common.SchemaVersionType;
import com.belbeno.nex.domain.policy.PolicySource;
import com.belbeno.util.StringUtils;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBElement;
import javax.xml.transform.sax.TransformerHandler;

public class OVAL511PCKAdapter extends PCKAdapter<OvalDefinitions> {

    /**
     * Parsed root set by loadContent; getContentRoot returns null until then.
     */
    private OvalDefinitions m_ovalDefinitions;
    /**
     * Index from test id to its JAXB element, so criterion test_ref values resolve without
     * scanning the tests list.
     */
    private Map<String, JAXBElement <? extends TestType>> m_tests;

    @Override
    public OvalDefinitions getContentRoot() {

        return m_ovalDefinitions;
    }

    @Override
    public void loadContent(Reader ovalDefReader) throws ValidatorException {

        if (ovalDefReader == null) {
            throw new IllegalArgumentException("The ovalDefReader parameter cannot be null."); //NON-NLS
        }

        // The validator both unmarshals here and later marshals content during translation.
        m_ovalDefinitions = (OvalDefinitions)m_validator.unmarshal(ovalDefReader);

        // Only the first schema version listed in the generator section is checked.
        String schemaVersion = ((SchemaVersionType) m_ovalDefinitions.getGenerator().getSchemaVersions().get(0)).getValue();

        // matches() needs the whole string to fit the pattern, so "5.10" and "5.11.2" match, but a
        // version with a suffix does not and is rejected below.
        Matcher m = ms_versionPattern.matcher(schemaVersion);

        if(m.matches()){
        	int majorVersion = Integer.valueOf(m.group(1));
            // Group 1 is the major and group 2 the minor number; any third part is ignored. For
            // example, "5.11" passes, "5.12" fails because 12 > 11, and "6.0" fails because 6 > 5.
            if (majorVersion > 5 || (majorVersion == 5 && Integer.valueOf(m.group(2)) > 11)){
            	throw new ValidatorException("The oval version "+schemaVersion+" is not supported, only oval versions up to 5.10 are supported");
            }
        }  else {
        	throw new ValidatorException("Unable to determine for the oval schema version "+schemaVersion);
        }

        // Rebuilt on every load, so tests from an earlier document do not linger; if two tests
        // share an id, the later one replaces the earlier in the map.
        m_tests = new HashMap<String, JAXBElement <? extends TestType>>();

        for ( JAXBElement<? extends TestType> jtt: m_ovalDefinitions.getTests().getTests() ) {

            String test = jtt.getValue().getId();

            m_tests.put(test, jtt);
        }
    }

    @Override
    public int translate(IPersistenceHandler<PCK> handler, String checkPath, String defID, int frameworkVersion) throws TranslatorException {
        // Counts every PCK saved, variables and definitions together. For example, two variables
        // and three definitions, one of them without criteria, return 4.
        int count = 0;

        try {
            // Take note of skipped definition that we should not attempt to translate
            loadSkippedDefinitions();
        } catch (IOException ioe) {
            // The skipped-definition set is loaded before the lock is taken; a read failure aborts
            // before anything is saved.
            throw new TranslatorException(ioe);
        }

        try {
        	// Held through all saves below and released in the finally block, including when a
        	// translation throws.
        	handler.writeLock();

        	// Translate variables first
        	VariablesType variables = getContentRoot().getVariables();
        	// Collects the ids of variables saved so far; every definition PCK later lists them as
        	// dependencies.
        	Set<String> variableIDs = new HashSet<>();
        	if (variables != null) {
        		for (JAXBElement<? extends VariableType> variable : variables.getVariables()) {
                    try {
                    	VariableType variableType = variable.getValue();
                    	ByteArrayOutputStream outputByteArray = new ByteArrayOutputStream();

                    	String variableID = variableType.getId();
                    	BigInteger variableVersion = variableType.getVersion();
                    	String variableTypeName = variable.getName().getLocalPart();
                        Writer pckWriter = new BufferedWriter(new OutputStreamWriter(outputByteArray, "UTF-8"));

                        // Write PCK Header
                        writeStart(pckWriter, variableID, checkPath, frameworkVersion, variableVersion);

                        // Write actual OVAL definition
                        TransformerHandler transformerHandler = getTransformerHandler(pckWriter, variableID, variableTypeName);
                        try {
							// The full content root is passed in; the handler obtained above for
							// this variable's id and element name receives the marshalled output.
							m_validator.marshall(getContentRoot(), transformerHandler);
						} catch (ValidatorException ve) {
							throw new TranslatorException(ve);
						}

                        // Write PCK Footer
                        writeFinish(pckWriter);

                        // The buffered writer must be flushed before reading the byte array, or
                        // trailing output would be missing.
                        pckWriter.flush();
                        // CRLF is normalised to LF so the stored text has the same line endings on
                        // every platform.
                        String pckString = new String(outputByteArray.toByteArray(), "UTF-8").replace("\r\n", "\n"); //NON-NLS

                    	PCK pck = new PCK(PolicySource.valueOf(checkPath), variableID, pckString);

                        handler.save(pck);
                        // Recorded only after a successful save; an IOException aborts the whole
                        // translation instead.
                        variableIDs.add(variableID);
                        ++count;

                    } catch (IOException exception) {

                       throw new TranslatorException(exception);
                    }
                }
        	}

        	for (Definition ovaldef : getContentRoot().getDefinitions().getDefinitions()) {
                CriteriaType criteria = ovaldef.getCriteria();

                if (criteria == null) {

                    // Definitions without criteria are not translated
                    continue;
                }

                String definitionID = ovaldef.getId();
                String definitionClass = ovaldef.getClazz();

                BigInteger definitionVersion = ovaldef.getVersion();

                // A null defID translates every definition that is not skipped; otherwise only the
                // one whose id exactly equals defID.
                if (m_skippedDefs.contains(definitionID) || (defID != null && !defID.contentEquals(definitionID))) {

                    continue;
                }

                Set<ExtendDefinitionType>dependentIDs = new HashSet<ExtendDefinitionType>();
                MetadataType metadata=ovaldef.getMetadata();
                PCK pck = doPCKTranslation(checkPath, true, metadata, criteria,definitionID, dependentIDs, frameworkVersion, definitionVersion, definitionClass);
                Set<String> currentDependents = pck.getDependentChecks();
                // The set from doPCKTranslation is a fresh HashSet, so adding the variable ids to
                // it and setting it back changes only this PCK.
                currentDependents.addAll(variableIDs);
                pck.setDependentChecks(currentDependents);
                try {
                    handler.save(pck);
                    ++count;
                } catch (IOException ioe) {
                    throw new TranslatorException(ioe);
                }
            }
        } finally {
            // release lock
            handler.writeUnlock();
        }
        return count;
    }

    public IValidator getValidator() {
        // Exposes the validator given to the constructor.
        return m_validator;
    }

    public OVAL511PCKAdapter(ITemplatesManager templatesManager, IValidator validator) {

        super(templatesManager);

        m_validator = validator;
    }

    /**
     * Builds the PCK text in memory: header, metadata references, the criteria tree and footer.
     * translateCriteria fills depIDs as it meets extend_definition elements. After the text is
     * done, their raw definition_ref values become the PCK's dependent checks. The text itself
     * uses the path-prefixed, sanitized form.
     */
    private PCK doPCKTranslation(String checkPath, boolean permitBoolean, MetadataType metadata,CriteriaType criteria, String defintionID, Set<ExtendDefinitionType>depIDs, int frameworkVersion, BigInteger definitionVersion,String clazz) throws TranslatorException {

        ByteArrayOutputStream outputByteArray = new ByteArrayOutputStream();

        Writer pckWriter = null;
        String pckString = null;

        try {

            pckWriter = new BufferedWriter(new OutputStreamWriter(outputByteArray, "UTF-8"));

            // Write PCK Header
            writeStart(pckWriter, defintionID, checkPath, frameworkVersion, definitionVersion, clazz);

            // Add necessary components for definition
            writeMetadata(pckWriter, metadata);
            translateCriteria(pckWriter, criteria, depIDs, permitBoolean, checkPath);


            // Write PCK Footer
            writeFinish(pckWriter);

            pckWriter.flush();

            // Read after the flush, with CRLF folded to LF, the same as the variable output in
            // translate.
            pckString = new String(outputByteArray.toByteArray(), "UTF-8").replace("\r\n", "\n"); //NON-NLS

        } catch (IOException ioe) {

            throw new TranslatorException(ioe);
        } finally {

            if (pckWriter != null) {

                // Closing in finally releases the writer even when writing fails; errors on close
                // are not reported.
                IOTools.quietClose(pckWriter);
            }
        }
        PCK pck = new PCK(PolicySource.valueOf(checkPath), defintionID, pckString);
        Set<String> dependentIDs=new HashSet<String>();
        for (ExtendDefinitionType dependentID:depIDs)
        {
        	dependentIDs.add(dependentID.getDefinitionRef());
        }

        pck.setDependentChecks(dependentIDs);
        return pck;
    }

    /**
     * Writes one self-closing Metadata element per reference. A null source or ref id leaves its
     * attribute out, and values are XML-escaped. For example, source "CCE" and id "CCE-1" give
     * <Metadata source="CCE" id="CCE-1"/>.
     */
    protected void writeMetadata(Writer pckWriter, MetadataType metadata) throws IOException {

        for (ReferenceType refType:metadata.getReferences()) {

            pckWriter.write("<Metadata"); //NON-NLS

            String source = refType.getSource();
            if (source != null) {

                pckWriter.write(" source=\"" + StringUtils.xmlEscape(source) + "\""); //NON-NLS
            }

            String refID = refType.getRefId();
            if (refID != null) {

                pckWriter.write(" id=\"" + StringUtils.xmlEscape(refID) + "\""); //NON-NLS
            }

            pckWriter.write("/>\n");
        }
    }

    private JAXBElement <? extends TestType> getTest(String testRef) {

        return m_tests.get(testRef);
    }

    /**
     * Recursive: nested criteria call back here with isBoolean true, so only the outermost call's
     * flag can suppress the operator attribute.
     */
    private void translateCriteria(Writer pckWriter, CriteriaType criteria, Set<ExtendDefinitionType> depIDs, boolean isBoolean, String checkPath) throws TranslatorException, IOException {
        List<Object> criteriaChildElementsList = criteria.getCriteriasAndCriterionsAndExtendDefinitions();

        // The operator is checked before the empty-children test, so an unknown operator throws
        // even on an empty criteria element. An empty operator string is accepted.
        if (!criteria.getOperator().isEmpty() && !"and".equalsIgnoreCase(criteria.getOperator())     //NON-NLS
                && !"or".equalsIgnoreCase(criteria.getOperator())   //NON-NLS
                && !"one".equalsIgnoreCase(criteria.getOperator())  //NON-NLS
                && !"xor".equalsIgnoreCase(criteria.getOperator())) {   //NON-NLS

            throw new RuntimeException("Unknown operator: " + criteria.getOperator());
        }

        // Nothing to write if there are no child elements
        if (criteriaChildElementsList.isEmpty()) {

            // An empty criteria element produces no output at all, even when it is negated.
            return;
        }

        String criteriaTag = "OvalCriteria"; //NON-NLS

        // Only add an operator when there is more than one child element to combine
        if (isBoolean && criteriaChildElementsList.size() > 1) {
            // For example, operator "or" with two children gives <OvalCriteria operator="OR">.
            // With one child, the attribute is left out, because there is nothing to combine.
            criteriaTag += " operator=\"" + criteria.getOperator().toUpperCase() + "\""; //NON-NLS
        }

        if (criteria.isNegate()) {

            criteriaTag += " negate=\"true\""; //NON-NLS
        }

        pckWriter.write(String.format("<%s>\n", criteriaTag)); //NON-NLS

        for (Object object : criteriaChildElementsList) {

            if (object instanceof CriterionType) {
                CriterionType criterion = (CriterionType) object;
                String testRef = criterion.getTestRef();

                JAXBElement <? extends TestType> jtt = getTest(testRef);

                pckWriter.write("<OvalCriterion"); //NON-NLS
                //Copy applicability data
                Boolean applicabilityCheck = criterion.isApplicabilityCheck();
                // The attribute is written only when the value is explicitly true; null and false
                // both leave it out.
                if (applicabilityCheck != null && applicabilityCheck.equals(Boolean.TRUE)) {
                    pckWriter.write(" applicability_check=\"true\""); //NON-NLS
                }

                // The element's local name is the test type, which is passed along with the id
                // when obtaining the transformer handler.
                String testType = jtt.getName().getLocalPart();
                if (testRef != null) {
                    pckWriter.write(" test_ref=\""); //NON-NLS
                    pckWriter.write(testRef);
                    pckWriter.write("\""); //NON-NLS
                }

                boolean negate = criterion.isNegate();
                if (negate) {
                    pckWriter.write(" negate=\"true\""); //NON-NLS
                }

                String comment = criterion.getComment();
                if (comment != null) {
                    pckWriter.write(" comment=\""); //NON-NLS
                    pckWriter.write(StringUtils.xmlEscape(comment));
                    pckWriter.write("\""); //NON-NLS
                }

                pckWriter.write(">\n"); //NON-NLS
                // As with variables, the whole root is marshalled into a handler obtained for this
                // test's id and type. Its output is nested inside the OvalCriterion element
                // written above.
                TransformerHandler transformerHandler = getTransformerHandler(pckWriter, testRef, testType);
                try {

					m_validator.marshall(getContentRoot(), transformerHandler);

				} catch (ValidatorException ve) {
					throw new TranslatorException(ve);
				}

                pckWriter.write("</OvalCriterion>\n"); //NON-NLS

            } else if (object instanceof CriteriaType) {

                CriteriaType childCriteria = (CriteriaType) object;

                // Nested criteria are written inside the current OvalCriteria element, and they
                // fill the same depIDs set.
                translateCriteria(pckWriter, childCriteria, depIDs, true, checkPath);

            }
            else if (object instanceof  ExtendDefinitionType) {
                ExtendDefinitionType extendDefinition = (ExtendDefinitionType) object;

                // Recorded so the resulting PCK lists the extended definition as a dependent
                // check.
                depIDs.add(extendDefinition);

                pckWriter.write("<OvalExtendDefinition");
                //Copy applicability and negate
                Boolean applicabilityCheck = extendDefinition.isApplicabilityCheck();
                if (applicabilityCheck != null && applicabilityCheck.equals(Boolean.TRUE)) {
                    pckWriter.write(" applicability_check=\"true\"");
                }

                String definitionRef = extendDefinition.getDefinitionRef();
                //make sure we point at the new definition we created for this - policy/sanitized defRef
                if (definitionRef != null) {
                    pckWriter.write(" definition_ref=\"");
                    // The reference becomes checkPath + "/" + the sanitized id, so it points at
                    // the PCK made for that definition instead of at the raw OVAL id.
                    pckWriter.write(checkPath);
                    pckWriter.write("/");
                    pckWriter.write(PCK.getSanitizedID(definitionRef));
                    pckWriter.write("\"");
                }

                boolean negate = extendDefinition.isNegate();
                if (negate) {
                    pckWriter.write(" negate=\"true\"");
                }

                String comment = extendDefinition.getComment();
                if (comment != null) {
                    pckWriter.write(" comment=\"");
                    pckWriter.write(StringUtils.xmlEscape(comment));
                    pckWriter.write("\"");
                }
                pckWriter.write("/>\n");
            }
            else {
                // Any child that is not a criterion, a criteria element or an extend_definition
                // stops the translation.
                throw new IllegalArgumentException("Unsupported criteria type: " + object.getClass().getSimpleName());
            }
        }
        // The bare tag name is used here because criteriaTag may also hold attributes.
        pckWriter.write(String.format("</%s>\n", "OvalCriteria")); //NON-NLS
    }

    /**
     * Major and minor numbers are captured groups; an optional third dotted part is allowed but
     * never read.
     */
    private static Pattern ms_versionPattern = Pattern.compile("(\\d+)\\.(\\d+)(\\.\\d+)?");

}
