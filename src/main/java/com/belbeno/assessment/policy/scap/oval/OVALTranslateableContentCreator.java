package com.belbeno.assessment.policy.scap.oval;

import com.belbeno.assessment.policy.scap.ITemplatesManager;
import com.belbeno.assessment.policy.scap.ITranslateableContent;
import com.belbeno.assessment.policy.scap.PCK;
import com.belbeno.assessment.policy.scap.PCKTemplatesManager;
import com.belbeno.assessment.policy.scap.oval.v510.OVAL511PCKAdapter;
import com.belbeno.model.scap.IValidator;
import com.belbeno.model.scap.JAXBSchemaValidator;
import com.belbeno.model.scap.jaxb.oval511.OvalDefinitions;

import java.io.File;
import java.net.URL;

import javax.xml.bind.JAXBException;
import javax.xml.transform.TransformerConfigurationException;

public class OVALTranslateableContentCreator<T,S>
{
    
    /**
     * This method creates an OVALTranslateableContentCreator object for the specific OVAL version.
     *
     * @param policyDir - The policy directory
     * @param classpath - The object classes package path using periods to delimit packages.
     * @param schemaRelativePaths - The schema docs URLs
     * @return OVALTranslateableContentCreator The results.
     * @throws TransformerConfigurationException Indicating a transformer configuration problem.
     * @throws JAXBException Indicating an issue occurred creating the validator.
     */
    public static OVALTranslateableContentCreator<OvalDefinitions, PCK> createOVALTranslateableContentCreator(File policyDir, String classpath, URL[] schemaRelativePaths) throws TransformerConfigurationException, JAXBException {
        if (policyDir == null) {
            throw new IllegalArgumentException("The policy directory parameter cannot be null");
        }
        // A missing path or a plain file fails here, not later when templates are loaded.
        if (!policyDir.isDirectory()) {
            throw new IllegalArgumentException("The policy directory parameter "+policyDir+" must be a directory");
        }
        OVALTranslateableContentCreator<OvalDefinitions, PCK> instance = null;
        // XSLT templates come from the "oval-pck-xslt" subdirectory of the policy directory. That
        // subdirectory's existence is not checked here.
        File xsltRoot    =  new File(policyDir,"oval-pck-xslt");
        ITemplatesManager templatesMgr = new PCKTemplatesManager(xsltRoot);
        // The classpath names packages delimited by periods. Building the validator can throw
        // JAXBException, which propagates to the caller.
        IValidator validator = new JAXBSchemaValidator(classpath, schemaRelativePaths);
        instance = new OVALTranslateableContentCreator<OvalDefinitions, PCK>(templatesMgr, validator);
        return instance;
    }


    /**
     * This method creates an ITranslateableContent object for the specific OVAL version.
     *
     * @return ITranslateableContent<OvalDefinitions, PCK> The results.
     */
    public ITranslateableContent<OvalDefinitions, PCK> createTranslateableContent() {
        // Each call returns a new adapter that shares this creator's templates manager and
        // validator. After the no-argument constructor, both are passed as null unless a subclass
        // has set them.
        return new OVAL511PCKAdapter(m_templatesMgr, m_validator);
    }

    /**
     * Leaves the templates manager and validator null. The fields are protected so a subclass can
     * assign them.
     */
    public OVALTranslateableContentCreator() {
    }

    public OVALTranslateableContentCreator(ITemplatesManager templatesMgr , IValidator validator) {
        if (templatesMgr == null) {
            throw new IllegalArgumentException("Templates manager cannot be null.");
        }
        if (validator == null) {
            throw new IllegalArgumentException("Validator cannot be null.");
        }
        m_templatesMgr = templatesMgr;
        m_validator = validator;
    }


    public IValidator getValidator() {
        return m_validator;
    }
    
    protected ITemplatesManager 	m_templatesMgr;
    protected IValidator 			m_validator;

}
