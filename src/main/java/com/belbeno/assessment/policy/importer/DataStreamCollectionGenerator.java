package com.belbeno.assessment.policy.importer;

import com.belbeno.model.scap.jaxb.oval511.ConstantVariable;
import com.belbeno.model.scap.jaxb.oval511.Definition;
import com.belbeno.model.scap.jaxb.oval511.ExternalVariable;
import com.belbeno.model.scap.jaxb.oval511.ObjectFactory;
import com.belbeno.model.scap.jaxb.oval511.OvalDefinitions;
import com.belbeno.model.scap.jaxb.oval511.ValueType;
import com.belbeno.model.scap.jaxb.oval511.VariableType;
import com.belbeno.model.scap.jaxb.oval511.datastream.Component;
import com.belbeno.model.scap.jaxb.oval511.datastream.ComponentRef;
import com.belbeno.model.scap.jaxb.oval511.datastream.DataStream;
import com.belbeno.model.scap.jaxb.oval511.datastream.DataStreamCollection;
import com.belbeno.model.scap.jaxb.oval511.datastream.RefListType;
import com.belbeno.model.scap.jaxb.oval511.variables.OvalVariables;
import com.belbeno.model.scap.jaxb.xccdf12.Benchmark;
import com.belbeno.model.scap.jaxb.xccdf12.CheckContentRefType;
import com.belbeno.model.scap.jaxb.xccdf12.CheckType;
import com.belbeno.model.scap.jaxb.xccdf12.HtmlTextWithSubType;
import com.belbeno.model.scap.jaxb.xccdf12.Profile;
import com.belbeno.model.scap.jaxb.xccdf12.Rule;
import com.belbeno.model.scap.jaxb.xccdf12.Status;
import com.belbeno.model.scap.jaxb.xccdf12.TextType;
import com.belbeno.model.scap.jaxb.xccdf12.TextWithSubType;
import com.belbeno.model.scap.jaxb.xccdf12.VersionType;

import java.math.BigInteger;
import java.util.GregorianCalendar;
import java.util.Iterator;

import javax.xml.bind.JAXBElement;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Generates SCAP data stream collections based on the input OVAL definitions
 * 
 */
public class DataStreamCollectionGenerator
{
    /**
     * Fixed component ids; the hrefs built below are these ids prefixed with "#", so each pair
     * must change together.
     */
    private static final String XCCDF_ID = "scap_default-xccdf_comp_-xccdf.xml";
    private static final String OVAL_ID = "scap_default-oval_comp_-oval.xml";
    private DataStreamCollection m_dataStreamCollection;
    private OvalDefinitions m_ovalDefinitions;
    private String m_id;
    private XMLGregorianCalendar m_timestamp;

    
    /**
     * Generates a data stream collection using the prepackaged OVAL definitions and an
     * embedded file id.
     * 
     * @param ovalDefinitions Input OVAL definitions
     * @param filename Embedded file id
     */
    public DataStreamCollectionGenerator( OvalDefinitions ovalDefinitions, String filename )
    {
        m_id = filename;
        // Taken once and shared by both components and the benchmark version, so all of them carry
        // the same time.
        m_timestamp = this.generateTimestamp();
        m_ovalDefinitions = ovalDefinitions;
        // Everything is built here, and generateBenchmark walks the definitions, so
        // ovalDefinitions needs its definitions section.
        m_dataStreamCollection = this.generateDataStreamCollection();
    }
    
    
    /**
     * Generates a data stream collection using the prepackaged OVAL definitions and an
     * embedded file id. Additionally, imports external variables into
     * the input OVAL definitions.
     * 
     * @param ovalDefinitions Input OVAL definitions
     * @param filename Embedded file id
     * @param ovalVariables The external variables defined for this collection.
     */
    public DataStreamCollectionGenerator( OvalDefinitions ovalDefinitions, String filename, OvalVariables ovalVariables )
    {
        m_id = filename;
        m_timestamp = this.generateTimestamp();
        m_ovalDefinitions = ovalDefinitions;
        
        // Merge external variable definitions into internal OVAL, this replaces external variable references with concrete values.
        this.importFromExternalVariables( ovalVariables );
        
        m_dataStreamCollection = this.generateDataStreamCollection();
    }

    /**
	 * @return the dataStreamCollection
	 */
    public DataStreamCollection getDataStreamCollection()
    {
		return m_dataStreamCollection;
	}
    
    /**
     * Generates a complete data stream collection, containing the data stream, xccdf, and oval elements
     *  
     * @return The composite data stream collection
     */
    private DataStreamCollection generateDataStreamCollection()
    {
    	DataStream dataStream = this.generateDataStream();
    	Component xccdfComponent = this.generateXccdfComponent();
    	Component ovalComponent = this.generateOvalComponent();
    	
    	DataStreamCollection dataStreamCollection = m_datastreamFactory.createDataStreamCollection();
    	// Every id is derived from m_id; for "a.xml" this gives "scap_default_collection_a.xml".
    	dataStreamCollection.setId( "scap_default_collection_" + m_id );
    	dataStreamCollection.setSchematronVersion( "1.0" );
    	dataStreamCollection.getDataStreams().add( dataStream );
    	dataStreamCollection.getComponents().add( xccdfComponent );
    	dataStreamCollection.getComponents().add( ovalComponent );
    	
    	return dataStreamCollection;
    }
    
    /**
     * Generates a data stream
     *  
     * @return The data stream
     */
    private DataStream generateDataStream()
    {
    	// Reference to the XCCDF document embedded in the collection
    	ComponentRef xccdfRef = m_datastreamFactory.createComponentRef();
    	// Resolves to the component whose id is set to XCCDF_ID in generateXccdfComponent.
    	xccdfRef.setHref( "#" + XCCDF_ID );
    	xccdfRef.setId( "scap_default-xccdf_cref_" + m_id );
    	
    	// List of XCCDF refs
    	RefListType checklists = m_datastreamFactory.createRefListType();
    	// The stream lists exactly one checklist reference and one check reference.
    	checklists.getComponentReves().add( xccdfRef );
    	
    	// Reference to the OVAL document embedded in the collection
    	ComponentRef ovalRef = m_datastreamFactory.createComponentRef();
    	ovalRef.setHref( "#" + OVAL_ID );
    	ovalRef.setId( "scap_default-oval_cref_" + m_id );
    	
    	// List of OVAL refs
    	RefListType checks = m_datastreamFactory.createRefListType();
    	checks.getComponentReves().add( ovalRef );
    	
    	// Data stream
    	DataStream dataStream = m_datastreamFactory.createDataStream();
    	dataStream.setId( "scap_default_datastream_" + m_id );
    	dataStream.setScapVersion( "1.2" );
    	dataStream.setChecklists( checklists );
    	dataStream.setChecks( checks );
    	dataStream.setUseCase( "CONFIGURATION" );
    	
    	return dataStream;
    }
    
    /**
     * Generates an XCCDF component based on the generated benchmark and timestamp
     * 
     * @return The XCCDF component element
     */
    private Component generateXccdfComponent()
    {
    	Benchmark benchmark = this.generateBenchmark();
    	
    	Component xccdfComponent = m_datastreamFactory.createComponent();
    	xccdfComponent.setId( XCCDF_ID );
    	xccdfComponent.setBenchmark( benchmark );
    	xccdfComponent.setTimestamp( m_timestamp );
    	
    	return xccdfComponent;
    }
    
    /**
     * Generates a simple benchmark from the input OVAL definitions
     * 
     * @return The generated XCCDF benchmark element
     */
    private Benchmark generateBenchmark()
    {
    	// Create a default profile
    	TextWithSubType profileTitle = m_xccdfFactory.createTextWithSubType();
    	profileTitle.getContent().add( "Default profile that references the OVAL definitions in " + m_id );
    	
    	HtmlTextWithSubType profileDescription = m_xccdfFactory.createHtmlTextWithSubType();
    	profileDescription.getContent().add( "This default profile references the OVAL definitions in " + m_id );

    	Profile profile = m_xccdfFactory.createProfile();
    	profile.setMProfileTypeID( "xccdf_default_profile_" + m_id );
    	profile.getTitles().add( profileTitle );
    	profile.getDescriptions().add( profileDescription );
    	
    	//Create default status.
    	Status status = m_xccdfFactory.createStatus();
    	status.setValue( "draft" );
    	
    	// Create default version
    	VersionType version = m_xccdfFactory.createVersionType();
    	// Colons become dashes, so a time part of "10:15:30" appears as "10-15-30".
    	version.setValue( m_timestamp.toString().replace( ':', '-' ) );
    	
    	// Create a default benchmark
    	TextType benchmarkTitle = m_xccdfFactory.createTextType();
    	benchmarkTitle.setValue( "Default benchmark that references the OVAL definitions in " + m_id );
    	
    	HtmlTextWithSubType description = m_xccdfFactory.createHtmlTextWithSubType();
    	description.getContent().add( "This default benchmark references the OVAL definitions in " + m_id );
    	
		Benchmark benchmark = m_xccdfFactory.createBenchmark();
		benchmark.setMBenchmarkID( "xccdf_default_benchmark_" + m_id );
		benchmark.getProfiles().add( profile );
		benchmark.getStatuses().add( status );
		benchmark.setVersion( version );
		benchmark.getTitles().add( benchmarkTitle );
		benchmark.getDescriptions().add( description );
    	
		// Generate rule for each OVAL definition
		for ( Definition definition : m_ovalDefinitions.getDefinitions().getDefinitions() )
		{
			Rule rule = this.generateRule( definition );
			benchmark.getGroupsAndRules().add( rule );
		}
    	
		return benchmark;
    }
    
    /**
     * Generates a basic XCCDF rule from the input OVAL definition
     * 
     * @param definition The input definition to be used to generate the rule
     * @return The generated XCCDF rule
     */
    private Rule generateRule( Definition definition )
    {
    	CheckContentRefType checkContentRef = m_xccdfFactory.createCheckContentRefType();
    	checkContentRef.setHref( "#" + OVAL_ID );
    	// The check name keeps the original OVAL id, so it still matches the definition inside the
    	// OVAL component.
    	checkContentRef.setName( definition.getId() );
    	
    	CheckType check = m_xccdfFactory.createCheckType();
    	check.setSystem( "http://oval.mitre.org/XMLSchema/oval-definitions-5" );
    	check.getCheckContentReves().add( checkContentRef );
    	
    	Rule rule = m_xccdfFactory.createRule();
    	// Only the rule id is rewritten; "oval:x:def:1" becomes "xccdf_default_rule_oval-x-def-1".
    	String definitionId = definition.getId().replace( ":", "-" );
    	rule.setMRuleTypeID( "xccdf_default_rule_" + definitionId );
    	// Every generated rule is selected, so all definitions are evaluated by default.
    	rule.setSelected( true );
    	TextWithSubType title = m_xccdfFactory.createTextWithSubType();
    	title.getContent().add( "Rule referring to " + definition.getId() );
    	rule.getTitles().add( title );
    	rule.getChecks().add( check );
    	
    	return rule;
    }
    
    /**
     * Generates an OVAL component from the input OVAL definitions
     * 
     * @return The OVAL component element
     */
    private Component generateOvalComponent()
    {
    	Component ovalComponent = m_datastreamFactory.createComponent();
    	ovalComponent.setId( OVAL_ID );
    	ovalComponent.setOvalDefinitions( m_ovalDefinitions );
    	ovalComponent.setTimestamp( m_timestamp );
    	
    	return ovalComponent;
    }
    
    
    /**
     * Imports external variables by replacing external OVAL definition variables 
     * with their real variable values.
     * 
     * @param ovalVariables The external OVAL variables assigned to the 
     * case datastream. 
     */
    private void importFromExternalVariables( OvalVariables ovalVariables )
    {
        // Removal goes through the iterator; calling remove on the list while looping would throw
        // ConcurrentModificationException.
        Iterator<JAXBElement<? extends VariableType>> it = m_ovalDefinitions.getVariables().getVariables().iterator();
        while ( it.hasNext() )
        {
            JAXBElement<? extends VariableType> v = it.next();
            // Matches the declared type exactly, so only external variables are dropped and the
            // other variable kinds stay.
            if ( v.getDeclaredType().equals( ExternalVariable.class ) )
            {             
                // Remove all external generic variables as replacement will occur.
                it.remove();
            }
        }
        
        // Take the collection of OVAL variables and defined them as valued constants.
        for ( com.belbeno.model.scap.jaxb.oval511.variables.VariableType variable : ovalVariables.getVariables().getVariables() )
        {
            ConstantVariable constantVariable = m_ovalFactory.createConstantVariable();
            constantVariable.setId( variable.getId() );
            constantVariable.setDatatype( variable.getDatatype() );
            constantVariable.setComment( variable.getComment() );
            // Every imported constant gets version 1.
            constantVariable.setVersion( new BigInteger( "1" ) );
            
            // Each value becomes its own value element, kept in input order.
            for ( String value : variable.getValues() )
            {
                ValueType valueType = m_ovalFactory.createValueType();
                valueType.setValue( value );
                constantVariable.getValues().add( valueType );
            }

            // The list holds JAXB elements, so the constant is wrapped by the factory before it is
            // added.
            m_ovalDefinitions.getVariables().getVariables().add( m_ovalFactory.createConstantVariable( constantVariable ) );
        }
    }
    
    
    /**
     * Generates a timestamp based on the current time
     * 
     * @return The XML formatted timestamp
     */
    private XMLGregorianCalendar generateTimestamp()
    {
    	GregorianCalendar gregorianCalendar = new GregorianCalendar();
    	
    	try
		{
    		// A new GregorianCalendar holds the current time in the default time zone.
    		return DatatypeFactory.newInstance().newXMLGregorianCalendar( gregorianCalendar );
		}
		catch ( DatatypeConfigurationException e )
		{
			// When no DatatypeFactory can be created, null is returned and stored as the
			// timestamp.
			return null;
		}
    }
    
    /**
     * One factory per schema: OVAL definitions, XCCDF and data stream.
     */
    private ObjectFactory m_ovalFactory = new ObjectFactory();
    private com.belbeno.model.scap.jaxb.xccdf12.ObjectFactory m_xccdfFactory = new com.belbeno.model.scap.jaxb.xccdf12.ObjectFactory();
    private com.belbeno.model.scap.jaxb.oval511.datastream.ObjectFactory m_datastreamFactory = new com.belbeno.model.scap.jaxb.oval511.datastream.ObjectFactory();
}
