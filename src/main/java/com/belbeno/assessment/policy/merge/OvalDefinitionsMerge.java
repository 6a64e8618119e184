/*
 * Merges several OVAL 5.10 definitions XML files into one output file. doMerge reads the first
 * source as the base document, folds each later source into it through mergeNextDefsFile, then
 * drops empty sections and writes the result with the same validator used for reading.
 * Definitions, tests, states, objects and variables are merged separately by mergeItems, which
 * matches items by id and keeps the one with the higher version. The getter Methods it uses are
 * resolved by reflection once, when the class loads. An instance holds only its configuration, so
 * a second doMerge call parses the sources again and rewrites the same output file.
 */
package com.belbeno.assessment.policy.merge;

import com.belbeno.model.scap.IValidator;
import com.belbeno.model.scap.JAXBSchemaValidator;
import com.belbeno.model.scap.SupportedSchema;
import com.belbeno.model.scap.ValidatorException;
import com.belbeno.model.scap.jaxb.oval510.Definition;
import com.belbeno.model.scap.jaxb.oval510.DefinitionsType;
import com.belbeno.model.scap.jaxb.oval510.ObjectType;
import com.belbeno.model.scap.jaxb.oval510.ObjectsType;
import com.belbeno.model.scap.jaxb.oval510.OvalDefinitions;
import com.belbeno.model.scap.jaxb.oval510.StateType;
import com.belbeno.model.scap.jaxb.oval510.StatesType;
import com.belbeno.model.scap.jaxb.oval510.TestType;
import com.belbeno.model.scap.jaxb.oval510.TestsType;
import com.belbeno.model.scap.jaxb.oval510.VariableType;
import com.belbeno.model.scap.jaxb.oval510.VariablesType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

/**
 * Merge mulitple OVAL Definitions files into a single document.
 *
 * Assumes:
 * -Latest version of component should be kept
 * -Each component id that appears within and across modules is unique (same componentId -> same version of component)
 */
public class OvalDefinitionsMerge
{
    /**
     * Create a new instance.
     * @param ovalDefinitionsFiles Files to merge. There must be at least 2 or this merge does not make sense to run.
     * @param outputDir        The output directory where the merged result will live
     * @param outputFileName   The base name of the merged result
     * @throws IOException
     * @throws JAXBException
     */
    public OvalDefinitionsMerge(List<File> ovalDefinitionsFiles, File outputDir, String outputFileName)
            throws IOException, JAXBException
    {
        // Rejecting fewer than two inputs also guarantees that the merge loop in doMerge runs at
        // least once before nullOutAnyEmptyProperties dereferences the section containers.
        if(ovalDefinitionsFiles == null || ovalDefinitionsFiles.size() < 2)
        {
            throw new IllegalArgumentException("Must be at least 2 OVAL Definitions files to merge");
        }
        if(outputDir == null || outputFileName == null || outputFileName.trim().isEmpty())
        {
            throw new IllegalArgumentException("outputDir and outputFileName must be specified");
        }
        // An existing directory passes without change; otherwise mkdirs must succeed, creating any
        // missing parents as well.
        if(!outputDir.isDirectory() && !outputDir.mkdirs())
        {
            throw new IOException("Cannot create output directory: " + outputDir);
        }
        // The caller's list is kept as given, so its order decides which file becomes the base
        // document and the order in which the rest are merged.
        m_sourceFiles = ovalDefinitionsFiles;
        m_outputFile = new File(outputDir, outputFileName);
        m_validator = new JAXBSchemaValidator(SupportedSchema.OVAL510.getClasspath(), null); // No need to set a VEH for marshalling
    }

    /**
     * Perform the merge. Generates a single OVAL Definitions file from provided element files.
     * @return the merged output file
     * @throws IOException
     * @throws ValidatorException
     */
    public File doMerge() throws IOException, ValidatorException
    {
        // The first source becomes the base document that every later file is merged into, and it
        // is the object finally marshalled.
        OvalDefinitions defs = unmarshall(m_sourceFiles.get(0));
        // The output stream is opened, creating or truncating the file, before any later source is
        // read; try-with-resources closes the writer whether marshalling succeeds or an exception
        // escapes.
        try(Writer writer = new OutputStreamWriter(new FileOutputStream(m_outputFile), CHARSET))
        {
            // Files are folded in list order, so when two files carry the same id at the same
            // version, the copy from the earlier file stays.
            for(File nextFile : m_sourceFiles.subList(1, m_sourceFiles.size()))
            {
                mergeNextDefsFile(defs, nextFile);
            }
            // This dereferences every section container, which works because the loop above called
            // mergeNextDefsFile at least once and left each container non-null.
            nullOutAnyEmptyProperties(defs);
            m_validator.marshal(defs, writer);
        }
        return m_outputFile;
    }

    /**
     * Adds one file's items to the accumulated document in place: the lists fetched from defs are
     * its live JAXB lists, so mergeItems edits the base document directly.
     */
    private void mergeNextDefsFile(OvalDefinitions defs, File nextFile) throws FileNotFoundException, ValidatorException
    {
        // JAXB leaves absent sections null; giving them empty containers on both documents lets
        // the getters below return lists without null checks.
        initializeAnyNullProperties(defs);
        // Merge in self-contained elements
        List<Definition> mergedDefs = defs.getDefinitions().getDefinitions();
        List<JAXBElement<? extends TestType>> mergedTests = defs.getTests().getTests();
        List<JAXBElement<? extends StateType>> mergedStates = defs.getStates().getStates();
        List<JAXBElement<? extends ObjectType>> mergedObjects = defs.getObjects().getObjects();
        List<JAXBElement<? extends VariableType>> mergedVars = defs.getVariables().getVariables();
        // The incoming document is not kept; only its items end up in the base lists.
        OvalDefinitions nextDefs = unmarshall(nextFile);
        initializeAnyNullProperties(nextDefs);
        List<Definition> incomingDefs = nextDefs.getDefinitions().getDefinitions();
        List<JAXBElement<? extends TestType>> incomingTests = nextDefs.getTests().getTests();
        List<JAXBElement<? extends StateType>> incomingStates = nextDefs.getStates().getStates();
        List<JAXBElement<? extends ObjectType>> incomingObjects = nextDefs.getObjects().getObjects();
        List<JAXBElement<? extends VariableType>> incomingVars = nextDefs.getVariables().getVariables();

        // Each section is merged on its own by id and version, so a definition replaced by a newer
        // one does not bring along or replace the tests it refers to.
        mergeItems(mergedDefs, incomingDefs, DEFINITION_ID_GETTER, DEFINITION_VERSION_GETTER);
        mergeItems(mergedTests, incomingTests, TEST_ID_GETTER, TEST_VERSION_GETTER);
        mergeItems(mergedStates, incomingStates, STATE_ID_GETTER, STATE_VERSION_GETTER);
        mergeItems(mergedObjects, incomingObjects, OBJECT_ID_GETTER, OBJECT_VERSION_GETTER);
        mergeItems(mergedVars, incomingVars, VARIABLE_ID_GETTER, VARIABLE_VERSION_GETTER);
    }

    /**
     * Gives each of the five section properties an empty container when missing, so files lacking
     * some sections can still be merged.
     */
    private static void initializeAnyNullProperties(OvalDefinitions defs)
    {
        if(defs.getDefinitions() == null)
        {
            defs.setDefinitions(new DefinitionsType());
        }
        if(defs.getTests() == null)
        {
            defs.setTests(new TestsType());
        }
        if(defs.getStates() == null)
        {
            defs.setStates(new StatesType());
        }
        if(defs.getObjects() == null)
        {
            defs.setObjects(new ObjectsType());
        }
        if(defs.getVariables() == null)
        {
            defs.setVariables(new VariablesType());
        }
    }

    /**
     * JAXB writes no element for a null property, so turning empty containers back into null
     * leaves sections with no items out of the output instead of writing them as empty elements.
     */
    private static void nullOutAnyEmptyProperties(OvalDefinitions defs)
    {
        if(defs.getDefinitions().getDefinitions().isEmpty())
        {
            defs.setDefinitions(null);
        }
        if(defs.getTests().getTests().isEmpty())
        {
            defs.setTests(null);
        }
        if(defs.getStates().getStates().isEmpty())
        {
            defs.setStates(null);
        }
        if(defs.getObjects().getObjects().isEmpty())
        {
            defs.setObjects(null);
        }
        if(defs.getVariables().getVariables().isEmpty())
        {
            defs.setVariables(null);
        }
    }

    /**
     * Example: merged [A v1, B v2] and incoming [A v3, C v1, B v2]. A overlaps and 3 > 1, so A v3
     * is appended and A v1 removed, giving [B v2, A v3]; C is new and appended; B overlaps at an
     * equal version and is skipped, ending with [B v2, A v3, C v1].
     */
    private <T> void mergeItems(List<T> mergedItems, List<T> incomingItems, Method idGetter, Method versionGetter)
    {
        // TODO: note that the idMap build results in re-ordering of items
        // TODO: this may cause issues with the 'test_ref' being out of order for the definitions' criteria
        Map<String, T> mergedIdItemMap = buildIdItemMap(mergedItems, idGetter);
        Map<String, T> incomingIdItemMap = buildIdItemMap(incomingItems, idGetter);
        // The overlap set is computed once from the lists as they stood on entry, so items
        // appended during the loop never count as existing matches.
        Set<String> overlappingIds = new LinkedHashSet<>(mergedIdItemMap.keySet());
        overlappingIds.retainAll(incomingIdItemMap.keySet());
        for(Map.Entry<String, T> incomingItem : incomingIdItemMap.entrySet())
        {
            String incomingId = incomingItem.getKey();
            T incomingVal = incomingItem.getValue();
            if(!overlappingIds.contains(incomingId))
            {
                mergedItems.add(incomingVal);
                continue;
            }
            // Else we have ids that are the same. Update merged list if incoming version is greater
            T currentVal = mergedIdItemMap.get(incomingId);
            BigInteger currentVersion = getVersion(currentVal, versionGetter);
            BigInteger incomingVersion = getVersion(incomingVal, versionGetter);
            // Only a strictly greater incoming version replaces the current item; an equal or
            // lower version leaves the merged list untouched.
            if(incomingVersion.compareTo(currentVersion) > 0)
            {
                mergedItems.add(incomingVal);
                mergedItems.remove(currentVal); // Remove by equals, not exact identity
            }
        }
    }

    /**
     * When a list holds the same id more than once, the later item overwrites the earlier one in
     * the map, so only the last takes part in the merge.
     */
    private static <T> Map<String, T> buildIdItemMap(List<T> items, Method idGetter)
    {
        Map<String, T> idItemMap = new LinkedHashMap<>(items.size());
        for(T item : items)
        {
            String id = getId(item, idGetter);
            idItemMap.put(id, item);
        }
        return idItemMap;
    }

    private static <T> String getId(T item, Method idGetter)
    {
        return (String) getProperty(item, idGetter);
    }

    private static <T> BigInteger getVersion(T item, Method versionGetter)
    {
        return (BigInteger) getProperty(item, versionGetter);
    }

    /**
     * Reads one property reflectively from either a bare object such as a Definition or from the
     * value inside a JAXBElement, which is how tests, states, objects and variables are held in
     * their lists.
     */
    private static <T> Object getProperty(T item, Method getter)
    {
        Object propHolder = getPropertyHolder(item);
        try
        {
            return getter.invoke(propHolder);
        }
        catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
        {
            throw new RuntimeException(e); // Should never happen for expected inputs at runtime
        }
    }

    private static <T> Object getPropertyHolder(T item)
    {
        Object propertyHolder = item;
        if(item instanceof JAXBElement)
        {
            propertyHolder = ((JAXBElement<?>)item).getValue();
        }
        return propertyHolder;
    }

    private static <T> Method getIdGetter(Class<T> forClass)
    {
        return getMethod(forClass, "getId");
    }

    private static <T> Method getVersionGetter(Class<T> forClass)
    {
        return getMethod(forClass, "getVersion");
    }

    /**
     * Class.getMethod finds public no-argument methods, inherited ones included, so a getter
     * resolved on TestType also works on each concrete test subtype. Because these lookups run
     * from static field initialisers, a failure here surfaces as an ExceptionInInitializerError
     * when the class is first used.
     */
    private static <T> Method getMethod(Class<T> forClass, String methodName)
    {
        try
        {
            return forClass.getMethod(methodName);
        }
        catch (NoSuchMethodException | SecurityException e)
        {
            // Should never occur for the known classes that we are referencing
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the file as UTF-8 and casts the root to OvalDefinitions, so a file whose root element
     * unmarshals to another type fails with a ClassCastException.
     */
    private OvalDefinitions unmarshall(File defsFile) throws FileNotFoundException, ValidatorException
    {
        return (OvalDefinitions) m_validator.unmarshal(new InputStreamReader(new FileInputStream(defsFile), CHARSET));
    }

    /**
     * The same charset is used for reading every source and for writing the output.
     */
    private static final Charset CHARSET = StandardCharsets.UTF_8;
    /**
     * Resolved once when the class loads and shared by all instances; in mergeItems each is paired
     * with the version getter of the same class.
     */
    private static final Method DEFINITION_ID_GETTER = getIdGetter(Definition.class);
    private static final Method TEST_ID_GETTER = getIdGetter(TestType.class);
    private static final Method STATE_ID_GETTER = getIdGetter(StateType.class);
    private static final Method OBJECT_ID_GETTER = getIdGetter(ObjectType.class);
    private static final Method VARIABLE_ID_GETTER = getIdGetter(VariableType.class);
    private static final Method DEFINITION_VERSION_GETTER = getVersionGetter(Definition.class);
    private static final Method TEST_VERSION_GETTER = getVersionGetter(TestType.class);
    private static final Method STATE_VERSION_GETTER = getVersionGetter(StateType.class);
    private static final Method OBJECT_VERSION_GETTER = getVersionGetter(ObjectType.class);
    private static final Method VARIABLE_VERSION_GETTER = getVersionGetter(VariableType.class);
    private final List<File> m_sourceFiles;
    private final File m_outputFile;
    /**
     * Handles both parsing and writing, so sources and output go through the same OVAL 5.10
     * binding.
     */
    private final IValidator m_validator;
}
