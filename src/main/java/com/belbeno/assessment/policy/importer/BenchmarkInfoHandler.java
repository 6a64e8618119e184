package com.belbeno.assessment.policy.importer;

import com.belbeno.xml.StopParseException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX message handler and schema parser utility, provides methods
 * to stop parsing at first discovery of benchmark element attributes.
 */
public class BenchmarkInfoHandler extends DefaultHandler
{
    /**
     * The whole parse runs in the constructor, and the getters only read its results. Null content
     * is rejected before any parsing starts.
     */
    public BenchmarkInfoHandler ( final byte[] benchmarkContent ) throws SAXException, IOException, ParserConfigurationException
    {
        if ( benchmarkContent == null )
        {
            throw new IllegalArgumentException( "The benchmark content cannot be null" );
        }
        
        this.processBenchmarkContent( benchmarkContent );
    }
    
    
    public String getSchemaLocation() { return m_schemaLocation; }
    public String getNameSpace() { return m_nameSpace; }
    /**
     * Null when no Benchmark element was seen or it had no id attribute.
     */
    public String getBenchmarkID() { return ( m_benchmarkID != null ? m_benchmarkID.trim() : null ); }
    /**
     * Empty when no version element was read, because the builder starts empty. Trimming drops the
     * whitespace around the element text.
     */
    public String getBenchmarkVerison() { return m_benchmarkVerison.toString().trim(); }
    public String getXCCDFVersion() { return m_xccdfVersion; }
    
    
    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement( String uri, String localName, String name, Attributes attributes ) throws SAXException
    {
        // Compares the qualified name as written, so only an unprefixed name or the exact "xccdf:"
        // prefix is recognised.
        if ( ( name.equals( BENCHMARK_ELEMENT ) || name.equals( XCCDF_BENCHMARK_ELEMENT ) )
             && attributes != null )
        {
            // Check for regardless of whether or not xccdf: is prepended when elements are
            // fully qualified with schema.
            
            // Obtain the schemaLocation attribute [xsi:schemaLocation].
            m_schemaLocation = attributes.getValue( SCHEMA_ATTRIBUTE_NAME );
            m_benchmarkID = attributes.getValue( BENCHMARK_ID_ATTRIBUTE );
            
            // expected output is something like:
            // http://checklists.nist.gov/xccdf/1.1 http://csrc.nist.gov/checklists/docs/xccdf/2/xccdf-1.1.4.xsd. 
            
            // Store the found namespace
            m_nameSpace = attributes.getValue( NAMESPACE_ATTRIBUTE_NAME );
        }
        else if ( name.equals( VERSION_ELEMENT ) || name.equals( XCCDF_VERSION_ELEMENT ) )
        {
            // From here every text chunk is kept until the next end tag of any element.
            m_startVersion = true;
        }
    }
    
    
    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
     */
    @Override
    public void characters ( char[] ch, int start, int length ) throws SAXException
    {
        if ( m_startVersion )
        {
            // SAX may split one text node into several calls, so chunks are appended rather than
            // replaced.
            m_benchmarkVerison.append( new String( ch, start, length ) );
        }
    }
    
    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void endElement ( String uri, String localName, String qname ) throws SAXException
    {
        if ( m_startVersion )
        {
            // Aborts the parse at the first end tag after the version start. For
            // <version>1.2</version> the builder then holds "1.2"; any child element inside
            // version would end it early.
            throw new StopParseException( "Completed schema location parsing." );
        }
    }
    
    
    /**
     * Parses the benchmark content up to the end of its version element and
     * derives the XCCDF version from the schema location, or failing that,
     * from the namespace.
     * 
     * @param content
     * @throws ParserConfigurationException 
     * @throws IOException 
     * @throws SAXException 
     */
    private void processBenchmarkContent( byte[] content ) throws SAXException, IOException, ParserConfigurationException
    {
        InputStream schemaInputStream = new ByteArrayInputStream( content );
        
        try
        {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // Do not resolve external entities or DTDs
            parserFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            parserFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            // Together with the two features above, this keeps the DOCTYPE and entities from being
            // fetched from outside the content.
            parserFactory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
            SAXParser saxParser = parserFactory.newSAXParser();
            
            // A document with no version element is read to the end without StopParseException.
            saxParser.parse( schemaInputStream, this );
        }
        catch ( StopParseException spe )
        {
            // Parsing stopped once the version element was read.
        }
        
        String schemaLocation = this.getSchemaLocation();
        String nameSpace = this.getNameSpace();
        // The schema location takes priority. If it is present but does not match, the namespace
        // is never tried and the XCCDF version stays null.
        if ( schemaLocation != null )
        {
            Matcher matcher = XCCDF_VERSION_SCHEMALOCATION.matcher( schemaLocation );
            if ( matcher.find() )
            {
                m_xccdfVersion = matcher.group( 1 );
            }
        }
        else if ( nameSpace != null )
        {
            Matcher matcher = XCCDF_VERSION_NAMESPACE.matcher( nameSpace );
            if ( matcher.find() )
            {
                m_xccdfVersion = matcher.group( 1 );
            }
        }
    }
    
    
    /**
     * Set by a version start tag and never cleared; the parse stops at the next end tag.
     */
    private boolean m_startVersion = false;
    private String m_benchmarkID;
    private StringBuilder m_benchmarkVerison = new StringBuilder();
    private String m_xccdfVersion;
    
    /**
     * Matched against raw attribute names, so the prefix must be exactly "xsi".
     */
    private static final String SCHEMA_ATTRIBUTE_NAME = "xsi:schemaLocation";
    private static final String NAMESPACE_ATTRIBUTE_NAME = "xmlns";
    private static final String BENCHMARK_ID_ATTRIBUTE = "id";
    private static final String BENCHMARK_ELEMENT = "Benchmark";
    private static final String XCCDF_BENCHMARK_ELEMENT = "xccdf:Benchmark";
    private static final String VERSION_ELEMENT = "version";
    private static final String XCCDF_VERSION_ELEMENT = "xccdf:version";

    public static final Pattern XCCDF_VERSION_NAMESPACE = Pattern.compile( ".*/xccdf/([0-9.]+)", Pattern.MULTILINE );
    public static final Pattern XCCDF_VERSION_SCHEMALOCATION = Pattern.compile( ".*xccdf[-_]([0-9.]+).xsd.*", Pattern.MULTILINE );
    
    
    private String m_schemaLocation;
    private String m_nameSpace;
}
