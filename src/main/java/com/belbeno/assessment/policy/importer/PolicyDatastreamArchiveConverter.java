/*
 * Turns parsed SCAP datastream collections into ImportPolicy jobs, one for each checklist
 * benchmark reference whose benchmark ends up with at least one profile. convertToImportPolicies
 * first indexes every component by id across all collections. It then walks each datastream to
 * sort its component references into benchmark, tailoring, OVAL and CPE dictionary sets, maps
 * reference ids to component ids, and groups tailored profiles by benchmark id. For each benchmark
 * reference it resolves catalog URIs to components, writes the benchmark, datastream collections,
 * OVAL and CPE content into a fresh zip file system, and builds the job. Serialized components and
 * OVAL translators are cached in local maps across benchmarks, and extractIDFromRefOrURI turns
 * every href or catalog URI into a lookup key.
 */
package com.belbeno.assessment.policy.importer;

import com.belbeno.assessment.policy.PolicyBenchmarkFileSystem;
import com.belbeno.assessment.policy.importer.PolicyBenchmarkImporter.ImportPolicy;
import com.belbeno.assessment.policy.importer.PolicyBenchmarkImporterException.ErrorCode;
import com.belbeno.assessment.policy.scap.ITranslateableContent;
import com.belbeno.assessment.policy.scap.PCK;
import com.belbeno.assessment.policy.scap.oval.OVALTranslateableContentCreator;
import com.belbeno.assessment.policy.scap.xccdf.XCCDFParsingException;
import com.belbeno.lang.Pair;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.scap.CPEDictionaryValidatorFactory;
import com.belbeno.model.scap.IValidator;
import com.belbeno.model.scap.SupportedSchema;
import com.belbeno.model.scap.ValidatorException;
import com.belbeno.model.scap.XCCDFValidatorFactory;
import com.belbeno.model.scap.jaxb.catalog.Catalog;
import com.belbeno.model.scap.jaxb.catalog.Uri;
import com.belbeno.model.scap.jaxb.cpe23.dictionary.CpeList;
import com.belbeno.model.scap.jaxb.oval511.OvalDefinitions;
import com.belbeno.model.scap.jaxb.oval511.datastream.Component;
import com.belbeno.model.scap.jaxb.oval511.datastream.ComponentRef;
import com.belbeno.model.scap.jaxb.oval511.datastream.DataStream;
import com.belbeno.model.scap.jaxb.oval511.datastream.DataStreamCollection;
import com.belbeno.model.scap.jaxb.xccdf12.Benchmark;
import com.belbeno.model.scap.jaxb.xccdf12.Profile;
import com.belbeno.model.scap.jaxb.xccdf12.Tailoring;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.transform.TransformerConfigurationException;

/**
 * Converts datastream files to a list of ImportPolicy elements
 *
 */
public class PolicyDatastreamArchiveConverter
{
    /**
     * Appended to a profile type id when a datastream collection is written into the zip, so
     * profile type "p1" gives the entry "/p1-datastream.xml".
     */
    private static final String DATASTREAM_SUFFIX = "-datastream.xml";

    /**
     * Appended to the name of a second copy of the benchmark, written only when
     * PolicyBenchmarkFileSystem does not accept the plain component id as a path.
     */
    private static final String XCCDF_SUFFIX = "-xccdf.xml";

    /**
     * The map maps the datastream collection to the associated file
     */
    private final Map<String, DataStreamCollection> m_datastreamCollections;

    /**
     * The directory where the datastreams have been unzipped
     */
    private final File m_policyDirectory;

    /**
     * Creates the converter.
     * 
     * @param datastreamCollections
     *            the parsed datastream collections
     * @param policyDirectory
     *            the directory where the uploaded zip file has been unzipped into
     */
    public PolicyDatastreamArchiveConverter(Map<String, DataStreamCollection> datastreamCollections, File policyDirectory)
    {
        // Stored as given; this class iterates only the map's values, so the keys play no part in
        // the conversion.
        this.m_datastreamCollections = datastreamCollections;
        this.m_policyDirectory = policyDirectory;
    }

    /**
     * Builds the import policies and returns an empty list when no usable benchmark reference
     * exists. Any catalog URI or component reference that cannot be resolved aborts the whole call
     * with PolicyBenchmarkImporterException. As a side effect, tailored profiles are appended to
     * the profile lists of the parsed Benchmark objects held in the collections.
     */
    public List<ImportPolicy> convertToImportPolicies() throws ValidatorException, IOException, XCCDFParsingException, XMLSignatureException
    {
        // Used here only to marshal each benchmark to XML before it is copied into the zip.
        IValidator xccdf120Validator = XCCDFValidatorFactory.getInstance().getValidator(SupportedSchema.XCCDF120.getVersion());
        OVALTranslateableContentCreator<OvalDefinitions, PCK> ovalContentCreator;
        try
        {
            // The creator is bound to the policy directory and the latest OVAL schema; it supplies
            // both the validator that marshals OVAL definitions and the translators built further
            // down.
            ovalContentCreator = OVALTranslateableContentCreator.createOVALTranslateableContentCreator(m_policyDirectory, SupportedSchema.getLatestOVALSchema().getClasspath(),
                    SupportedSchema.getLatestOVALSchema().getRelativeSchemaPaths());
        }
        catch (JAXBException | TransformerConfigurationException e)
        {
            // Setup failures are rethrown as the importer's own exception with the original cause
            // attached, so callers deal with a single failure type.
            throw new PolicyBenchmarkImporterException("Unable to create Oval510ContentCreator.", e);
        }
        IValidator oval510Validator = ovalContentCreator.getValidator();
        List<ImportPolicy> importPolicies = new ArrayList<>();
        IValidator cpeDictionaryValidator = CPEDictionaryValidatorFactory.getInstance().getCPEDictionaryValidator(SupportedSchema.CPE23DICTIONARY.getVersion());
        // Passed to the zip file system provider when each archive is opened; "create" set to
        // "true" lets it create the zip file, which does not exist yet at that point.
        Map<String, String> env = new HashMap<>();
        env.put("create", "true");
        // this stores all the components (to avoid unnecessary marshaling)
        Map<String, ByteArrayOutputStream> cachedComponents = new HashMap<>();
        // Translators are keyed both by component id and by component reference id, so an OVAL
        // component shared by several benchmarks is loaded only once.
        Map<String, ITranslateableContent<OvalDefinitions, PCK>> cachedOval510Translator = new HashMap<>();
        // a map that maps the component IDs (id of the component in the datastream) to a component
        Map<String, Component> componentIDToComponent = new HashMap<>();
        // a set of componentRefs for the XCCDF Benchmarks
        Set<ComponentRef> xccdfBenchmarkComponentRefs = new HashSet<>();
        // A set a componentRefs for the XCCDF Tailored profiles
        Set<ComponentRef> xccdfTailoringComponentRefs = new HashSet<>();
        // a set of componentRefs for the OVAL definitions
        Set<ComponentRef> ovalComponentRefs = new HashSet<>();
        // a set of componentRefs for the CPE dictionary
        Set<ComponentRef> cpeDictionaryComponentReferences = new HashSet<>();
        // a map that keeps track of the componentRef ID to the actual component ID. This is important in case a component is used by multiple datastreams.
        Map<String, String> componentRefIDToComponentIDs = new HashMap<>();
        // a map that stores all the tailored profiles for the different benchmarks
        Map<String, List<Profile>> benchmarkIDToTailoredProfiles = new HashMap<>();
        // a list of componentRefs for both the xccdf, oval and cpe dictionary
        List<ComponentRef> componentReferences = new ArrayList<>();

        // Indexes components from all collections in one map; when two collections contain the
        // same component id, the one iterated later wins.
        for (DataStreamCollection collection : m_datastreamCollections.values())
            for (Component c : collection.getComponents())
                componentIDToComponent.put(c.getId(), c);

        // maps the profile type ID to the datastream collection that contains it
        Map<String, DataStreamCollection> profileToDatastreamCollections = new HashMap<>();
        // The reference sets below accumulate across every datastream of every collection rather
        // than being reset per datastream.
        for (DataStreamCollection dataStreamCollection : m_datastreamCollections.values())
        {
            for (DataStream dataStream : dataStreamCollection.getDataStreams())
            {
                if (dataStream.getDictionaries() != null)
                {
                    // The dictionary references gathered so far are added to componentReferences
                    // again for each datastream, so that list can hold repeats; the ref-id map
                    // built from it does not change because of them.
                    cpeDictionaryComponentReferences.addAll(dataStream.getDictionaries().getComponentReves());
                    componentReferences.addAll(cpeDictionaryComponentReferences);
                }
                if (dataStream.getChecklists() != null)
                {
                    for (ComponentRef componentRef : dataStream.getChecklists().getComponentReves())
                    {
                        // For example an href of "#xccdf-comp" gives the key "xccdf-comp".
                        String componentID = this.extractIDFromRefOrURI(componentRef.getHref());
                        if (!componentIDToComponent.containsKey(componentID))
                        {
                            // References to components that are not in any collection are skipped
                            // quietly at this stage.
                            continue;
                        }
                        // A component is checked for a benchmark before a tailoring, so one that
                        // has a benchmark is never treated as a tailoring.
                        if (componentIDToComponent.get(componentID).getBenchmark() != null)
                        {
                            // only add benchmarks if they are not a file
                            if (!componentRef.getHref().startsWith("file:"))
                            {
                                xccdfBenchmarkComponentRefs.add(componentRef);
                                Benchmark benchmark = componentIDToComponent.get(componentID).getBenchmark();
                                for (Profile p : benchmark.getProfiles())
                                {
                                    // Records which collection holds each profile type id; a later
                                    // collection overwrites an earlier one for the same id. Every
                                    // collection recorded here is later written into each
                                    // benchmark's zip.
                                    profileToDatastreamCollections.put(p.getMProfileTypeID(), dataStreamCollection);
                                }
                            }
                        }
                        else
                            if (componentIDToComponent.get(componentID).getTailoring() != null)
                            {
                                xccdfTailoringComponentRefs.add(componentRef);
                                Tailoring tailoring = componentIDToComponent.get(componentID).getTailoring();
                                for (Profile p : tailoring.getProfiles())
                                {
                                    profileToDatastreamCollections.put(p.getMProfileTypeID(), dataStreamCollection);
                                }
                            }
                    }
                    componentReferences.addAll(xccdfBenchmarkComponentRefs);
                    componentReferences.addAll(xccdfTailoringComponentRefs);
                }
                if (dataStream.getChecks() != null)
                {
                    // OVAL references from all datastreams end up in one set, which the main loop
                    // later uses to decide which components are OVAL.
                    ovalComponentRefs.addAll(dataStream.getChecks().getComponentReves());
                    componentReferences.addAll(ovalComponentRefs);
                }
                // Maps each reference id to its component id, for example reference "r-oval" with
                // href "#c-oval" gives "r-oval" to "c-oval". Catalog URIs that name a reference
                // rather than a component are resolved through this map.
                for (ComponentRef c : componentReferences)
                    componentRefIDToComponentIDs.put(c.getId(), this.extractIDFromRefOrURI(c.getHref()));

                // This runs after each datastream over every tailoring reference collected so far,
                // so profiles can be added more than once; the contains check before profiles are
                // merged into a benchmark keeps those repeats out.
                for (ComponentRef c : xccdfTailoringComponentRefs)
                {
                    String componentRefID = extractIDFromRefOrURI(c.getHref());
                    if (!componentIDToComponent.containsKey(componentRefID))
                        continue;
                    Tailoring tc = componentIDToComponent.get(componentRefID).getTailoring();
                    if (tc == null)
                        continue;
                    // The tailoring's benchmark reference, with any leading "#" removed, must
                    // equal the benchmark's own id for the profiles to be merged later.
                    String benchmarkID = extractIDFromRefOrURI(tc.getBenchmark().getId());
                    if (!benchmarkIDToTailoredProfiles.containsKey(benchmarkID))
                    {
                        List<Profile> ids = new ArrayList<>();
                        benchmarkIDToTailoredProfiles.put(benchmarkID, ids);
                    }
                    benchmarkIDToTailoredProfiles.get(benchmarkID).addAll(tc.getProfiles());
                }
            }
        }

        // now process the XCCDF benchmarks
        for (ComponentRef c : xccdfBenchmarkComponentRefs)
        {

            // Each benchmark gets its own XML buffer, OVAL translator map and component list,
            // while the caches declared above are shared by all benchmarks.
            ByteArrayOutputStream xccdfOS = new ByteArrayOutputStream();
            Map<String, ITranslateableContent<OvalDefinitions, PCK>> ovalDefinitions = new HashMap<>();
            // list of all components associated with this ref
            // maps the ID (catalogURI) to the correct component and finally to the ComponentRefID (if the datastreams were mixed; this normally is null)
            Map<String, Pair<Component, String>> toProcessComponents = new HashMap<>();
            // Each catalog URI is resolved first as a component id and otherwise as a reference
            // id. For example, if "r-oval" is not a component id but maps to "c-oval", the pair is
            // the "c-oval" component with reference id "r-oval". If neither lookup works, the
            // import fails.
            for (Uri uri : this.getUrisFromCatalog(c.getCatalog()))
            {
                String catalogURI = this.extractIDFromRefOrURI(uri.getUri());
                String componentRefID = null;
                Component component = componentIDToComponent.get(catalogURI);
                if (component == null)
                {
                    // now try to get the component with the Ref ID -> this could possibly be cpe-dictionary/oval...
                    String componentID = componentRefIDToComponentIDs.get(catalogURI);
                    if (componentID == null || !componentIDToComponent.containsKey(componentID))
                    {
                        throw new PolicyBenchmarkImporterException(ErrorCode.UNKNOWN_CATALOG_URI, catalogURI, uri.getName());
                    }
                    componentRefID = catalogURI;
                    component = componentIDToComponent.get(componentID);
                }
                // Keyed by the catalog name, which later becomes the zip entry name; a later URI
                // with the same name replaces the earlier pair.
                toProcessComponents.put(uri.getName(), new Pair<Component, String>(component, componentRefID));
            }
            // Every OVAL and CPE reference from all datastreams is included, not only those in
            // this benchmark's catalog.
            Set<ComponentRef> toProcessComponentRef = new HashSet<>();
            toProcessComponentRef.addAll(ovalComponentRefs);
            toProcessComponentRef.addAll(cpeDictionaryComponentReferences);
            for (ComponentRef ref : toProcessComponentRef)
            {
                String componentID = this.extractIDFromRefOrURI(ref.getHref());
                if (componentID == null || !componentIDToComponent.containsKey(componentID))
                {
                    throw new PolicyBenchmarkImporterException(ErrorCode.UNKNOWN_COMPONENT, ref.getId());
                }
                // Each referenced component is also listed under its component id, paired with its
                // reference id, so it is written even when no catalog names it.
                toProcessComponents.put(componentID, new Pair<Component, String>(componentIDToComponent.get(componentID), ref.getId()));
                for (Uri uri : this.getUrisFromCatalog(ref.getCatalog()))
                {
                    String catalogURI = this.extractIDFromRefOrURI(uri.getUri());
                    String componentRefID = null;
                    Component component = componentIDToComponent.get(catalogURI);
                    if (component == null)
                    {
                        // now try to get the component with the Ref ID -> this could possibly be cpe-dictionary/oval...
                        String componentIDLocal = componentRefIDToComponentIDs.get(catalogURI);
                        if (componentIDLocal == null || !componentIDToComponent.containsKey(componentIDLocal))
                        {
                            throw new PolicyBenchmarkImporterException(ErrorCode.UNKNOWN_CATALOG_URI, catalogURI, uri.getName());
                        }
                        componentRefID = catalogURI;
                        component = componentIDToComponent.get(componentIDLocal);
                    }
                    toProcessComponents.put(uri.getName(), new Pair<Component, String>(component, componentRefID));
                }
            }
            // this is the path that will be used for the exploding zip file
            Path explodingZip = Files.createTempDirectory("datastream").resolve("policy.zip");
            // The "jar:" scheme makes FileSystems pick the zip file system provider for this path.
            URI uri = URI.create("jar:" + explodingZip.toUri().toString());
            List<CpeList> cpeDictionaryList = new ArrayList<CpeList>();
            // first do the XCCDF profile
            try (FileSystem zipfs = FileSystems.newFileSystem(uri, env))
            {
                String xccdfComponentID = extractIDFromRefOrURI(c.getHref());
                Component xccdfComponent = componentIDToComponent.get(xccdfComponentID);
                // The benchmark component is looked up again from its href, and a missing or
                // non-benchmark component aborts the import.
                if (xccdfComponent == null || xccdfComponent.getBenchmark() == null) throw new PolicyBenchmarkImporterException(ErrorCode.UNKNOWN_COMPONENT, xccdfComponentID);

                Benchmark benchmark = xccdfComponent.getBenchmark();

                // do an extra step if tailorings re-use benchmarks
                List<Profile> tailoredProfile = benchmarkIDToTailoredProfiles.get(benchmark.getMBenchmarkID());
                // The tailored profiles are appended to the shared Benchmark object itself. The
                // contains check depends on Profile equality, so only profiles the benchmark does
                // not already hold are added.
                if (tailoredProfile != null)
                {
                    for (Profile p : tailoredProfile)
                        if (!benchmark.getProfiles().contains(p)) benchmark.getProfiles().add(p);
                }
                // A benchmark with no profiles yields no ImportPolicy; the continue closes the zip
                // file system through try-with-resources, but its temporary directory has already
                // been created.
                if (benchmark.getProfiles().isEmpty()) continue;
                // The benchmark is marshaled once. The same bytes feed both zip copies and are
                // passed to the ImportPolicy as its XCCDF content.
                xccdf120Validator.marshal(benchmark, new OutputStreamWriter(xccdfOS, "UTF-8"));
                Path toPath = zipfs.getPath("/" + xccdfComponentID);
                PolicyBenchmarkFileSystem policyFileSystem = new PolicyBenchmarkFileSystem();
                Files.copy(new ByteArrayInputStream(xccdfOS.toByteArray()), toPath, StandardCopyOption.REPLACE_EXISTING);
                if (!policyFileSystem.isSupportedPath(toPath))
                {
                    Path duplicateXCCDFPath = zipfs.getPath("/" + xccdfComponentID + XCCDF_SUFFIX);
                    Files.copy(new ByteArrayInputStream(xccdfOS.toByteArray()), duplicateXCCDFPath, StandardCopyOption.REPLACE_EXISTING);
                }
                // write the associated datastream file in the zip file
                for (Entry<String, DataStreamCollection> entry : profileToDatastreamCollections.entrySet())
                {
                    // Every collection recorded for any profile is written, not only the ones
                    // holding this benchmark, and a collection is written once for each of its
                    // profile type ids.
                    DataStreamCollection datastreamCollection = entry.getValue();
                    try
                    {
                        ByteArrayOutputStream datastreamOS = new ByteArrayOutputStream();
                        // pass "/" as a separate path part so the file name is resolved against the zip root
                        toPath = zipfs.getPath("/", entry.getKey() + DATASTREAM_SUFFIX);
                        // A new JAXB context is built for each entry, using the custom datastream
                        // classpath rather than the XCCDF validator.
                        JAXBContext contextLocal = JAXBContext.newInstance(SupportedSchema.CUSTOM_SCAP_OVAL511.getClasspath());
                        Marshaller m = contextLocal.createMarshaller();
                        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
                        m.marshal(datastreamCollection, datastreamOS);
                        Files.copy(new ByteArrayInputStream(datastreamOS.toByteArray()), toPath, StandardCopyOption.REPLACE_EXISTING);
                    }
                    catch (JAXBException jaxbe)
                    {
                        // A failed collection is only logged and the loop goes on, so the zip
                        // simply lacks that datastream file.
                        LoggerConstants.DEFAULT_LOGGER.error("Error when writing datastream collection to: " + datastreamCollection.getId());
                    }
                }
                // Holds the serialized bytes of the current component; whenever it is non-null at
                // the end of an iteration it is written to toPath.
                ByteArrayOutputStream baos_local = null;
                for (Entry<String, Pair<Component, String>> entry : toProcessComponents.entrySet())
                {
                    Component component = entry.getValue().getA();
                    String componentID = component.getId();
                    String componentRefID = entry.getValue().getB();
                    // A component counts as OVAL when its id matches the href target of any
                    // collected OVAL reference.
                    if (isComponentReferencedInComponentReferences(componentID, ovalComponentRefs))
                    {
                        // The byte cache is shared across benchmarks and keyed by component id and
                        // reference id, so each OVAL component is marshaled at most once per call.
                        baos_local = cachedComponents.get(componentID);
                        // no cached version of the component, so we need to serialize
                        if (baos_local == null)
                        {
                            baos_local = new ByteArrayOutputStream();
                            oval510Validator.marshal(component.getOvalDefinitions(), new OutputStreamWriter(baos_local, "UTF-8"));
                            cachedComponents.put(componentID, baos_local);
                            if (componentRefID != null)
                                cachedComponents.put(componentRefID, baos_local);
                        }
                        ITranslateableContent<OvalDefinitions, PCK> oval510Translator = cachedOval510Translator.get(componentID);
                        if (oval510Translator == null)
                        {
                            oval510Translator = ovalContentCreator.createTranslateableContent();
                            // The translator is loaded from the cached bytes, so it reads exactly
                            // what is written into the zip.
                            oval510Translator.loadContent(new InputStreamReader(new ByteArrayInputStream(baos_local.toByteArray()), "UTF-8"));
                            cachedOval510Translator.put(componentID, oval510Translator);
                            if (componentRefID != null)
                                cachedOval510Translator.put(componentRefID, oval510Translator);
                        }
                        String toWriteID = entry.getKey();
                        // The entry is named after the catalog name, or after the component id for
                        // entries added from reference hrefs.
                        toPath = zipfs.getPath("/" + toWriteID);
                        // Content not already named with "-oval.xml" is also copied under that
                        // suffix, so "defs" is written as "/defs" and "/defs-oval.xml".
                        if (!toWriteID.endsWith("-oval.xml"))
                        {
                            Path toPathDuplicate = zipfs.getPath("/" + toWriteID + "-oval.xml");
                            Files.copy(new ByteArrayInputStream(baos_local.toByteArray()), toPathDuplicate, StandardCopyOption.REPLACE_EXISTING);
                        }
                        if (componentRefID != null)
                        {
                            // we assume the search between catalog URI and OVAL components are done by key-based look-up, not by the actual component file names, so we need to add these as well
                            ovalDefinitions.put(componentRefID, oval510Translator);
                            // Writes the content under the reference id as well, so lookups by
                            // either id find a file.
                            Files.copy(new ByteArrayInputStream(baos_local.toByteArray()), zipfs.getPath("/", componentRefID), StandardCopyOption.REPLACE_EXISTING);
                            if (!componentRefID.endsWith("-oval.xml"))
                            {
                                Path toPathDuplicate = zipfs.getPath("/" + componentRefID + "-oval.xml");
                                Files.copy(new ByteArrayInputStream(baos_local.toByteArray()), toPathDuplicate, StandardCopyOption.REPLACE_EXISTING);
                            }
                        }
                        // The translator is registered under the catalog or component name, next
                        // to any reference id registered just above.
                        ovalDefinitions.put(toWriteID, oval510Translator);
                    }
                    else
                        if (this.isCPEDictionary(componentID, cpeDictionaryComponentReferences, componentRefIDToComponentIDs))
                        {
                            // Only components not already classed as OVAL reach this branch, and
                            // the CPE check works through reference ids.
                            baos_local = cachedComponents.get(componentID);
                            // in case the component has not been serialized yet
                            if (baos_local == null)
                            {
                                baos_local = new ByteArrayOutputStream();
                                // The dictionary is marshaled only if neither its component id nor
                                // its reference id is already in the cache.
                                cpeDictionaryValidator.marshal(component.getCpeList(), new OutputStreamWriter(baos_local, "UTF-8"));
                                cachedComponents.put(componentID, baos_local);
                                if (componentRefID != null)
                                {
                                    // we assume the search between catalog URI and CPE dictionary components are done by key-based look-up, not by the actual component file names, so we need to add these as well
                                    cachedComponents.put(componentRefID, baos_local);
                                    Files.copy(new ByteArrayInputStream(baos_local.toByteArray()), zipfs.getPath("/", componentRefID), StandardCopyOption.REPLACE_EXISTING);
                                }
                            }
                            // The CpeList is added each time an entry resolves to a CPE component,
                            // so one dictionary reached by both its catalog name and its component
                            // id is listed twice.
                            cpeDictionaryList.add((component).getCpeList());
                            toPath = zipfs.getPath("/" + entry.getKey());
                        }
                    // Writes the bytes under the entry's own name; for OVAL entries toPath was set
                    // at the catalog name above.
                    if (baos_local != null)
                        // write the serialized component under its catalog name
                        Files.copy(new ByteArrayInputStream(baos_local.toByteArray()), toPath, StandardCopyOption.REPLACE_EXISTING);
                }
            } // end of try with resources (will close the zip file systems)
            // The zip is complete on disk once the try block closes it. The job carries the
            // benchmark reference id, the benchmark XML, the translators by name, the zip path and
            // the CPE lists.
            ImportPolicy job = new ImportPolicy(c.getId(), xccdfOS, ovalDefinitions, explodingZip, cpeDictionaryList);
            importPolicies.add(job);
        }
        return importPolicies;
    }

    /**
     * "#c1" gives "c1" and "file:a.xml#c1" gives "c1". A "file:" href without "#" makes indexOf
     * return -1, so substring(0) returns it whole. Any other href is returned unchanged, and a
     * null href throws a NullPointerException.
     */
    private String extractIDFromRefOrURI(String href)
    {
        if (href.startsWith("#"))
        {
            // Only the first "#" is removed; the regex "#" matches the character literally.
            return href.replaceFirst("#", "");
        }
        else
            if (href.startsWith("file:"))
                return href.substring(href.indexOf("#") + 1);
        return href;
    }

    /**
     * Keeps only the Uri entries of a catalog, in order, and ignores its public and system
     * entries; a null catalog gives an empty list, so references without a catalog add nothing.
     */
    private List<Uri> getUrisFromCatalog(Catalog catalog)
    {
        List<Uri> outList = new ArrayList<>();
        if (catalog == null) return outList;
        for (Object object : catalog.getPublicsAndSystemsAndUris())
        {
            if (object instanceof Uri)
            {
                outList.add((Uri) object);
            }
        }
        return outList;
    }

    /**
     * Compares the component IDs with the reference IDs and check if such a reference refers to the component ID
     * 
     * @param componentID
     *            same as {@link Component#getId()}
     * @param componentRefs
     *            list of component references
     */
    private boolean isComponentReferencedInComponentReferences(String componentID, Set<ComponentRef> componentRefs)
    {
        // Returns on the first reference whose href target equals the id; an empty set gives
        // false.
        for (ComponentRef ovalComponentRef : componentRefs)
        {
            if (componentID.equals(this.extractIDFromRefOrURI(ovalComponentRef.getHref())))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when the id is a component id value in the ref-id map and some CPE
     * reference's id equals that entry's reference id or component id. Because containsValue comes
     * first, an id that appears only as a reference id returns false.
     */
    private boolean isCPEDictionary(String nonXCCDFComponentID, Set<ComponentRef> cpeDictionaryComponentReferences, Map<String, String> componentRefIDToComponentIDs)
    {
        if (componentRefIDToComponentIDs.containsValue(nonXCCDFComponentID))
        {
            for (Entry<String, String> entry : componentRefIDToComponentIDs.entrySet())
            {
                String componentRefID = entry.getKey();
                String componentID = entry.getValue();
                // Matching on the key as well as the value lets one pass handle entries where the
                // id appears on either side.
                if (componentRefID.equals(nonXCCDFComponentID) || componentID.equals(nonXCCDFComponentID))
                {
                    for (ComponentRef cpeComponentRef : cpeDictionaryComponentReferences)
                    {
                        String compCPEComponentRefID = cpeComponentRef.getId();
                        if (compCPEComponentRefID.equals(componentRefID) || compCPEComponentRefID.equals(componentID))
                        {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
