/*
 * Parses a command line, builds one console on a store directory and a silo, and hands a single
 * command to the policy manager, importer, file system or scanner. The constructor wires things in
 * a fixed order: stylesheets, the built-in index, the file system, the PCK jar repository and
 * check service, the benchmark factory's CPE items, the manager (whose loaded benchmarks get their
 * titles back), and last the importer. Every command works on the same store through m_manager and
 * m_fileSystem. Policy titles and descriptions live in a properties file per benchmark, which this
 * class reads and writes itself.
 */
package com.belbeno.assessment.policy;

import com.belbeno.assessment.policy.importer.PolicyBenchmarkImporter;
import com.belbeno.assessment.policy.importer.PolicyBenchmarkImporterException;
import com.belbeno.assessment.policy.license.IPolicyLicenseManager;
import com.belbeno.assessment.policy.license.RefusingLicenseManager;
import com.belbeno.assessment.policy.license.RefusingPolicyLicenseManager;
import com.belbeno.assessment.policy.merge.OvalDefinitionsMerge;
import com.belbeno.assessment.policy.platform.specification.PlatformCheckReference;
import com.belbeno.assessment.policy.plugin.CheckServiceUtils;
import com.belbeno.assessment.policy.plugin.PolicyHandlerManager;
import com.belbeno.assessment.policy.repo.PCKFileRepository;
import com.belbeno.assessment.policy.repo.PCKJarRepository;
import com.belbeno.assessment.policy.repositories.BaseFileRepository;
import com.belbeno.assessment.policy.scan.PolicyScanner;
import com.belbeno.assessment.policy.scan.asset.config.FileAssetConfigCollector;
import com.belbeno.assessment.policy.scan.service.cache.WindowsRegistryKeyCache;
import com.belbeno.assessment.policy.scan.service.cache.windows.registry.CachedWindowsRegistryKey;
import com.belbeno.assessment.policy.scap.ITranslateableContent;
import com.belbeno.assessment.policy.scap.PCK;
import com.belbeno.assessment.policy.scap.xccdf.PolicyBenchmarkFactory;
import com.belbeno.assessment.policy.service.PolicyCheckService;
import com.belbeno.editions.LicensedOption;
import com.belbeno.framework.plugin.IHandlerManager;
import com.belbeno.framework.plugin.vulnck.MetaDataParser;
import com.belbeno.lang.Pair;
import com.belbeno.license.LicenseException;
import com.belbeno.log.ILogSink;
import com.belbeno.model.scap.ScapValidatorFactory;
import com.belbeno.model.scap.SupportedSchema;
import com.belbeno.model.scap.ValidatorException;
import com.belbeno.model.scap.jaxb.oval511.OvalDefinitions;
import com.belbeno.model.scap.jaxb.oval511.datastream.DataStreamCollection;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.net.LocalRemoteExecutionService;
import com.belbeno.nex.domain.policy.BasePolicyItemID;
import com.belbeno.nex.domain.policy.BasePolicyObjectID;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyCategoryID;
import com.belbeno.nex.domain.policy.PolicyCheckID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.PolicyRuleID;
import com.belbeno.nex.domain.policy.PolicySource;
import com.belbeno.nex.domain.policy.type.PolicyCheckResultType;
import com.belbeno.nex.domain.vulnerability.exception.VulnerabilityExceptionState;
import com.belbeno.nex.nsc.asset.cpe.xml.CPECheckRef;
import com.belbeno.nex.nsc.asset.cpe.xml.CPEItem;
import com.belbeno.nex.nsc.asset.cpe.xml.CPEList;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nex.system.user.User;
import com.belbeno.util.StringUtils;
import com.belbeno.winreg.IRegistryKey;
import com.belbeno.winreg.IRegistryValue;
import com.belbeno.winreg.InMemoryWindowsRegistryService;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * The command-line start: it does the host's part for a policy store (creates the policy classes
 * and wires them in the order the code needs) and runs one command through the code's own methods.
 */
public class PolicyConsole
{
    /**
     * Printed to the error stream whenever run rejects the arguments. The counts in ARG_COUNTS and
     * VARIABLE_ARG_COUNTS must agree with these lines.
     */
    public static final String USAGE = "usage: PolicyConsole --dir DIR [--silo SILO] COMMAND\n"
            + "  import FILE                         import a zip (XCCDF 1.1.4/1.2, data streams), a data stream or an OVAL file\n"
            + "  list                                list the benchmarks and policies\n"
            + "  show POLICY                         show a policy\n"
            + "  copy POLICY NEWID                   copy a policy within its benchmark\n"
            + "  copy-benchmark BENCHMARK NEWID      copy a benchmark\n"
            + "  update POLICY select RULE | unselect RULE | set VALUE TEXT\n"
            + "  diff POLICY OTHER                   print the differences of two policies\n"
            + "  remove POLICY                       remove a policy\n"
            + "  remove-benchmark BENCHMARK          remove a benchmark\n"
            + "  merge OUTDIR NAME FILE FILE...      merge OVAL definition files\n"
            + "  datastream OVAL [VARIABLES] OUT     make a SCAP 1.2 data stream collection from OVAL\n"
            + "  registry FILE KEY [VALUE]           read a key (or one value) of the registry in a .reg file\n"
            + "  scan POLICY... [--results FILE] [--collect FILE] [--override RULE=RESULT[:REMARK]]\n"
            + "                                      scan this machine against policies";

    public static void main(String[] args)
    {
        // The code from run becomes the process exit status, so 0, 1 or 2 reaches the shell.
        System.exit(run(args, System.out, System.err));
    }

    /**
     * Runs one command line; returns the exit code: 0 done, 1 failed (the code's message is
     * printed), 2 wrong usage.
     */
    public static int run(String[] args, PrintStream out, PrintStream err)
    {
        // dir has no default. Without --dir the usage is printed and 2 is returned.
        String dir = null;
        String silo = DEFAULT_SILO;
        List<String> command = new ArrayList<>();
        for (int i = 0; i < args.length; i++)
        {
            // A flag is taken with its value only when a value follows, and flags may sit anywhere
            // among the command words. For example, "show --silo s1 P" gives the command [show, P]
            // in silo s1. A trailing "list --dir" makes the command [list, --dir], which then
            // fails the count check. A repeated flag keeps its last value.
            if (("--dir".equals(args[i]) || "--silo".equals(args[i])) && (i + 1 < args.length))
            {
                if ("--dir".equals(args[i]))
                    dir = args[++i];
                else
                    silo = args[++i];
            }
            else
            {
                command.add(args[i]);
            }
        }
        // Usage errors are caught before any store is touched, so a bad command line creates no
        // directories.
        if ((dir == null) || !isCommand(command))
        {
            err.println(USAGE);
            return 2;
        }

        // console is assigned only once the constructor returns, so the finally block reaches the
        // manager only through a fully built console.
        PolicyConsole console = null;
        try
        {
            console = new PolicyConsole(new File(dir), new SiloID(silo), out);
            console.execute(command);
            return 0;
        }
        catch (Exception e)
        {
            // Any exception, checked or not, becomes exit code 1 with the text from getMessage. No
            // stack trace is printed.
            err.println("error: " + getMessage(e));
            return 1;
        }
        finally
        {
            // The manager is closed after a finished command and after a failed one alike.
            if (console != null)
                console.m_manager.close();
        }
    }

    /**
     * Wires the policy classes on the store, in the order the code needs them.
     */
    PolicyConsole(File dir, SiloID siloID, PrintStream out) throws Exception
    {
        m_out = out;
        m_siloID = siloID;
        m_category = new PolicyCategoryID(CUSTOM_CATEGORY, siloID);
        // Creating the directory lets a first run on a new path work. getAbsoluteFile fixes the
        // store against the working directory once, for every later resolution.
        Files.createDirectories(dir.toPath());
        File store = dir.getAbsoluteFile();
        // Copied before any service exists, because import translation reads the stylesheets from
        // the store.
        copyStylesheets(new File(store, XSLT_DIR).toPath());

        // The store has no signed index of built-in benchmarks, so none load.
        PolicyBenchmark.initBuiltinBenchmarks(new File(store, PolicyBenchmark.BENCHMARKS_FILENAME),
                new File(store, PolicyBenchmark.BENCHMARKS_SIGNATURE_FILENAME));

        m_fileSystem = new PolicyFileSystem(store);
        // The supported types are regular-expression fragments matched against file names, here
        // accepting .zip and .xml.
        m_fileSystem.setSupportedFileTypes(new String[] { "\\.zip", "\\.xml" });
        m_fileSystem.setLicenseManager(new RefusingLicenseManager());

        // The same repository goes to the check service and to importBenchmark, so the jars an
        // import writes are the ones the service loads.
        m_jarRepo = new PCKJarRepository(store);
        IHandlerManager handlerManager = new PolicyHandlerManager();
        // This version comes from the policy-framework properties resource. It is also passed to
        // every OVAL translation in importBenchmark.
        m_frameworkVersion = CheckServiceUtils.getFrameworkVersion(PolicyConsole.class, FRAMEWORK_PROPERTIES,
                PolicyBenchmark.FRAMEWORK_VERSION_PROPERTY);
        // The one handler manager is shared by the parse context and the service.
        m_service = new PolicyCheckService(m_jarRepo, new PolicyCheckParseContext(handlerManager, new MetaDataParser(), null),
                handlerManager, m_frameworkVersion, false);
        // The service must have the file system before the manager loads policies through it.
        m_service.setPolicyFileSystem(m_fileSystem);

        // Platforms of imported benchmarks are validated against the store's CPE dictionaries;
        // no CCE items ship.
        Set<CPEItem> cpeItems = new HashSet<>();
        // Dictionaries are looked for only under the file system's silo path, then the silo ID,
        // then the custom category's folder. On a first run that folder does not exist, and the
        // factory starts with no CPE items.
        Path customDir = m_fileSystem.getSiloPath().resolve(siloID.getID()).resolve(m_category.getFolderName());
        if (Files.isDirectory(customDir))
        {
            // Only the keys of each check-reference map are kept, that is the CPE items and not
            // their check references.
            for (CPEList cpeList : m_fileSystem.getCPEDictionaries(customDir, new HashSet<>(), customDir))
                cpeItems.addAll(cpeList.getCheckReferencesMap().keySet());
        }
        // Done before the importer exists, so every benchmark the factory builds during an import
        // sees these CPE items.
        PolicyBenchmarkFactory.init(cpeItems, new HashMap<>());

        // A manager of this start's own (the singleton would keep another start's policies).
        m_manager = new PolicyManager(m_service);
        // Policies must be loaded here before getBenchmarks can find any benchmark.
        m_manager.loadPolicyCheckService(false);
        // Restoring the titles on each start lets list and show print those of benchmarks imported
        // by earlier starts.
        for (PolicyBenchmark benchmark : getBenchmarks().values())
            readTitles(benchmark);

        m_importer = new PolicyBenchmarkImporter();
        m_importer.setPolicyDirectory(store);
        m_importer.setPolicyFileSystem(m_fileSystem);
        // The supplier reads the final silo field, so every import lands in this start's silo.
        m_importer.setSiloIDProvider(() -> m_siloID);
    }

    /**
     * Whether the command has the arguments its usage line gives.
     */
    private static boolean isCommand(List<String> command)
    {
        // Range commands are checked first. The word count, command name included, must exceed the
        // least, and the argument count must not exceed the most. For example, "datastream a b"
        // (size 3) passes, and "datastream a" (size 2) fails.
        if (!command.isEmpty() && VARIABLE_ARG_COUNTS.containsKey(command.get(0)))
            return (command.size() > VARIABLE_ARG_COUNTS.get(command.get(0))[0])
                    && (command.size() - 1 <= VARIABLE_ARG_COUNTS.get(command.get(0))[1]);
        // Every other command must be a key of ARG_COUNTS.
        if (command.isEmpty() || !ARG_COUNTS.containsKey(command.get(0)))
            return false;
        // "update POLICY set VALUE TEXT" has four arguments, though ARG_COUNTS gives update 3, so
        // it is matched before the general rule.
        if ("update".equals(command.get(0)) && (command.size() > 2) && "set".equals(command.get(2)))
            return command.size() == 5;
        // The exact count is the arguments plus the command name. Because of the && order, the
        // update action is read only when the size is right. "update P select R" passes and
        // "update P drop R" fails.
        return (command.size() == ARG_COUNTS.get(command.get(0)) + 1)
                && (!"update".equals(command.get(0)) || "select".equals(command.get(2)) || "unselect".equals(command.get(2)));
    }

    private void execute(List<String> command) throws Exception
    {
        String name = command.get(0);
        // Only names accepted by isCommand reach here, so the switch needs no default case.
        switch (name)
        {
            case "import":
                importFile(Paths.get(command.get(1)));
                break;
            case "list":
                for (PolicyBenchmark benchmark : getBenchmarks().values())
                    printBenchmark(benchmark);
                break;
            case "show":
                show(getPolicy(command.get(1)));
                break;
            case "copy":
                copy(getPolicy(command.get(1)), command.get(2));
                break;
            case "copy-benchmark":
                copyBenchmark(getBenchmark(command.get(1)), command.get(2));
                break;
            case "update":
                update(command);
                break;
            case "diff":
                diff(getPolicy(command.get(1)), getPolicy(command.get(2)));
                break;
            case "remove":
                m_manager.removePolicy(getPolicy(command.get(1)).getTypedID());
                m_out.println("removed " + command.get(1));
                break;
            case "scan":
                scan(command);
                break;
            case "remove-benchmark":
                m_manager.removePolicyBenchmark(getBenchmark(command.get(1)).getTypedID());
                m_out.println("removed " + command.get(1));
                break;
            case "merge":
                List<File> files = new ArrayList<>();
                // The command is "merge OUTDIR NAME FILE...". isCommand guarantees at least three
                // arguments, so the list holds at least one file. For example, "merge out m a.xml
                // b.xml" merges [a.xml, b.xml].
                command.subList(3, command.size()).forEach(file -> files.add(new File(file)));
                // Prints the path of the merged file that doMerge returns.
                m_out.println(new OvalDefinitionsMerge(files, new File(command.get(1)), command.get(2)).doMerge().getPath());
                break;
            case "datastream":
                dataStream(command);
                break;
            case "registry":
                registry(command);
                break;
        }
    }

    /**
     * Imports a file through the importer's entry point for its kind, then does the host's part
     * for each benchmark: store the content, translate its OVAL into the benchmark's PCK jar and
     * create the benchmark.
     */
    private void importFile(Path file) throws Exception
    {
        List<Pair<PolicyBenchmark, Path>> benchmarks;
        // The suffix test is case-sensitive, so "x.XML" goes down the archive path. For an
        // archive, the importer itself decides whether it holds data streams.
        if (file.getFileName().toString().endsWith(".xml"))
            benchmarks = m_importer.processPolicyXML(file, file.getFileName().toString());
        else if (m_importer.isDatastreamArchive(file))
            benchmarks = m_importer.processDatastreamFromArchive(file);
        else
            benchmarks = m_importer.processPolicyArchive(file);

        // Each benchmark is stored, translated and created before it is printed, so the printed
        // counts include the checks just loaded.
        for (Pair<PolicyBenchmark, Path> benchmark : benchmarks)
        {
            importBenchmark(benchmark.getA(), benchmark.getB());
            printBenchmark(benchmark.getA());
        }
    }

    private void importBenchmark(PolicyBenchmark benchmark, Path content) throws Exception
    {
        // The safe file name names both the benchmark's PCK jar in the silo's resource group and
        // the root against which its policy sources resolve.
        String safeFileName = benchmark.getTypedID().getSafeFileName();
        File jar = m_jarRepo.loadPCKJar(BaseFileRepository.getSiloResourceGroup(m_siloID), safeFileName);
        PCKFileRepository pckRepo = new PCKFileRepository(jar, m_siloID);
        // The lock covers creation, storage and translation. The finally block releases it even
        // when parsing or translation throws.
        pckRepo.writeLock();
        try
        {
            pckRepo.createPolicyBenchmark(benchmark);
            // Storing puts the benchmark's content under getPolicyBenchmarkPath, where the OVAL
            // names collected below are resolved.
            m_fileSystem.store(content, benchmark);

            // The OVAL files the benchmark refers to (rules, CPE dictionaries, platforms), by the
            // names it uses for them: the check IDs are resolved against these names.
            Set<String> ovalSources = new TreeSet<>();
            // Besides returning the dictionaries, this call receives the name set, which collects
            // the OVAL sources they refer to. Each dictionary is also added to the jar.
            for (CPEList cpeList : m_fileSystem.getCPEDictionaries(benchmark, ovalSources))
                pckRepo.addCPEDictionary(cpeList);
            for (PolicyCheckID checkID : benchmark.getAllPolicyCheckIDs())
            {
                // Only checks of the supported check systems add a source. The TreeSet collapses
                // duplicates from rules, dictionaries and platforms, so each file is translated
                // once and in name order.
                if (PolicyBenchmarkFactory.SUPPORTED_CHECK_SYSTEMS.contains(checkID.getSystem()))
                    ovalSources.add(checkID.getPolicySource().getRelativePath());
            }
            // A benchmark may have no platform specification, and then it adds no platform
            // sources.
            if (benchmark.getPlatformSpecification() != null)
            {
                for (List<PlatformCheckReference> references : benchmark.getPlatformSpecification().getPlatformToPlatformCheckReferenceMap().values())
                    references.forEach(reference -> ovalSources.add(reference.getHRef()));
            }

            Path benchmarkDir = m_fileSystem.getPolicyBenchmarkPath(benchmark);
            for (String ovalSource : ovalSources)
            {
                Path ovalFile = benchmarkDir.resolve(ovalSource);
                // A referenced name with no stored file is skipped without error.
                if (!Files.isRegularFile(ovalFile))
                    continue;
                ITranslateableContent<OvalDefinitions, PCK> oval = m_fileSystem.getPolicyOvalFilesystem().loadResource(ovalFile);
                // A null resource means the file failed validation or parsing. The import then
                // aborts, and the finally block still unlocks.
                if (oval == null)
                    throw new ValidatorException("Failed to validate or parse OVAL content: " + ovalSource);
                // Resolving against the safe file name gives each translated check the source name
                // its check ID uses.
                oval.translate(pckRepo, PolicySource.resolve(safeFileName, ovalSource), m_frameworkVersion);
            }
            // Writes the jar and releases the write lock.
            pckRepo.close();
        }
        finally
        {
            pckRepo.writeUnlock();
        }
        // The manager learns of the benchmark only after its jar has been written and unlocked.
        m_manager.createPolicyBenchmark(benchmark);
    }

    private void printBenchmark(PolicyBenchmark benchmark)
    {
        m_out.println("benchmark " + benchmark.getTypedID());
        // Policies are sorted by ID for stable output. A line reads, for example, "rules: 12,
        // checks loaded: 10 of 11", where loaded counts only the IDs the service can return a
        // check for.
        for (Policy policy : benchmark.getPolicies().stream().sorted(Comparator.comparing(Policy::getID)).toList())
        {
            Set<PolicyCheckID> checkIDs = getCheckIDs(policy);
            m_out.println("  policy " + policy.getTypedID() + " \"" + policy.getTitle() + "\" rules: "
                    + policy.getAllPolicyRules().size() + ", checks loaded: " + getLoadedChecks(checkIDs).size()
                    + " of " + checkIDs.size());
        }
    }

    private void show(Policy policy) throws Exception
    {
        m_out.println("policy " + policy.getTypedID() + " \"" + policy.getTitle() + "\"");
        printItems(policy.getPolicyItems(), "  ");

        // Rules of the benchmark's other policies that this one does not select.
        Set<String> notSelected = new TreeSet<>();
        // Gathers every rule ID of the benchmark's policies, this one included, and then removes
        // this policy's own IDs. If another policy holds r1, r2 and r3 and this one holds r1, then
        // r2 and r3 print as not selected.
        for (Policy other : policy.getPolicyBenchmark().getPolicies())
            other.getAllPolicyRules().forEach(rule -> notSelected.add(rule.getID()));
        policy.getAllPolicyRules().forEach(rule -> notSelected.remove(rule.getID()));
        notSelected.forEach(ruleID -> m_out.println("  rule " + ruleID + " not selected"));

        Set<PolicyCheckID> loadedChecks = getLoadedChecks(getCheckIDs(policy));
        Set<String> cves = new TreeSet<>();
        // Sources are ordered and de-duplicated by their full path, so two sources with the same
        // path print once.
        Set<PolicySource> sources = new TreeSet<>((a, b) -> a.getFullPath().compareTo(b.getFullPath()));
        for (PolicyCheckID checkID : loadedChecks)
        {
            // CVEs and sources come only from loaded checks, so checks the service lacks add
            // nothing here.
            cves.addAll(m_manager.getCVEs(checkID));
            sources.add(checkID.getPolicySource());
        }
        m_out.println("  CVEs: " + (cves.isEmpty() ? "none" : String.join(", ", cves)));

        File siloDir = m_fileSystem.getSiloPath().resolve(m_siloID.getID()).toFile();
        for (PolicySource source : sources)
        {
            // The generated date may be null when the stored OVAL file is missing or unreadable,
            // and then it prints as null.
            OvalContentSource ovalSource = new OvalContentSource(source, siloDir, MultiTenancyScope.SILO,
                    getGeneratedDate(source), null);
            m_out.println("  OVAL source " + ovalSource.getSourceFile() + ", data stream: "
                    + (ovalSource.getDatastreamFile() == null ? "none" : ovalSource.getDatastreamFile())
                    + ", generated: " + ovalSource.getLastGeneratedDate());
        }
        // The resource paths are put in a TreeSet so the jars print sorted and each one once.
        for (Path jar : new TreeSet<>(m_service.getResources(Collections.singletonList(policy.getTypedID()))))
            m_out.println("  PCK jar " + jar);
    }

    private void printItems(List<PolicyItem<? extends BasePolicyItemID>> items, String indent)
    {
        for (PolicyItem<? extends BasePolicyItemID> item : items)
        {
            // Groups recurse with two more spaces of indent. Items that are not groups, rules or
            // values are not printed.
            if (item instanceof PolicyGroup)
            {
                m_out.println(indent + "group " + item.getID());
                printItems(((PolicyGroup) item).getPolicyItems(), indent + "  ");
            }
            else if (item instanceof PolicyRule)
            {
                PolicyRule rule = (PolicyRule) item;
                List<String> checks = new ArrayList<>();
                // Check IDs are sorted before joining, so a rule's checks always print in the same
                // order.
                new TreeSet<>(rule.getPolicyCheckIDs()).forEach(checkID -> checks.add(checkID.toString()));
                m_out.println(indent + "rule " + rule.getID() + " selected, severity: " + rule.getSeverity().getDisplayName()
                        + ", role: " + rule.getRole().getDisplayName() + ", checks: " + String.join(" ", checks));
            }
            else if (item instanceof PolicyValue)
            {
                m_out.println(indent + "value " + item.getID() + " = " + ((PolicyValue) item).getValue());
            }
        }
    }

    private void copy(Policy source, String newID) throws Exception
    {
        // The copy keeps the benchmark and version of its source, and only the ID word changes.
        Policy target = new Policy(source);
        target.setTypedID(new PolicyID(source.getPolicyBenchmarkID(), newID, source.getVersion()));
        // The items' IDs hold the policy ID, which changed in place: index them again.
        target.setPolicyItems(target.getPolicyItems());
        m_manager.copyPolicy(source.getTypedID(), target);
        // The manager does not keep titles, so the copy's title is added to the benchmark's
        // properties file for later starts.
        saveTitles(source.getPolicyBenchmark(), Collections.singletonList(target));
        m_out.println("copied " + source.getTypedID() + " to " + target.getTypedID());
    }

    private void copyBenchmark(PolicyBenchmark source, String newID) throws Exception
    {
        PolicyBenchmark target = new PolicyBenchmark(source);
        // The new benchmark keeps the source's version and is placed in this start's silo.
        target.setTypedID(new PolicyBenchmarkID(newID, source.getTypedID().getVersion(), m_siloID));
        // Moves the check IDs to the new benchmark's archive.
        target.setPolicyCategoryID(m_category);
        // Re-indexes each policy's items under the changed IDs, for the same reason as in copy.
        for (Policy policy : target.getPolicies())
            policy.setPolicyItems(policy.getPolicyItems());
        m_manager.copyPolicyBenchmark(source.getTypedID(), target);
        // Writes every policy's title into the properties file under the new benchmark's path.
        saveTitles(target, target.getPolicies());
        m_out.println("copied " + source.getTypedID() + " to " + target.getTypedID());
        printBenchmark(target);
    }

    /**
     * Tailors a copy of the policy and saves it: "select RULE" takes the rule from another policy of
     * the benchmark, "unselect RULE" drops it, "set VALUE TEXT" sets a value.
     */
    private void update(List<String> command) throws Exception
    {
        String action = command.get(2);
        // The policy is edited as a copy, and only updatePolicy passes the result to the manager.
        Policy policy = new Policy(getPolicy(command.get(1)));
        String itemID = command.get(3);
        if ("set".equals(action))
        {
            // The first value with a matching ID is taken. An unknown ID throws, which run turns
            // into exit code 1.
            PolicyValue value = policy.getAllPolicyValues().stream().filter(v -> v.getID().equals(itemID)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown value: " + itemID));
            value.setValue(command.get(4));
        }
        else if ("unselect".equals(action))
        {
            PolicyRule rule = findRule(policy, itemID);
            if (rule == null)
                throw new IllegalArgumentException("The rule " + itemID + " is not selected in " + policy.getTypedID());
            List<PolicyItem<? extends BasePolicyItemID>> items;
            // The rule is removed from its group's list and from the policy's top-level list. Each
            // list goes back through its setter so the policy indexes it again. Removing from a
            // list that lacks the rule leaves that list unchanged.
            if (rule.getParentItem() instanceof PolicyGroup)
            {
                PolicyGroup group = (PolicyGroup) rule.getParentItem();
                items = group.getPolicyItems();
                items.remove(rule);
                group.setPolicyItems(items);
            }
            items = policy.getPolicyItems();
            items.remove(rule);
            policy.setPolicyItems(items);
        }
        else
        {
            // Selecting a rule already present is refused, so the later search can only find the
            // rule in another policy of the benchmark.
            if (findRule(policy, itemID) != null)
                throw new IllegalArgumentException("The rule " + itemID + " is already selected in " + policy.getTypedID());
            // The first policy holding the rule supplies it. Its copy is rebound to this policy
            // before being placed.
            PolicyRule source = policy.getPolicyBenchmark().getPolicies().stream().map(other -> findRule(other, itemID))
                    .filter(Objects::nonNull).findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown rule: " + itemID));
            PolicyRule rule = new PolicyRule(source);
            rule.setPolicy(policy);
            PolicyGroup group = null;
            if (source.getParentItem() instanceof PolicyGroup)
            {
                String groupID = ((PolicyGroup) source.getParentItem()).getID();
                // The target group is found by the source group's ID. If this policy lacks that
                // group, the rule is placed at top level with the benchmark as its parent.
                group = policy.getAllPolicyGroups().stream().filter(g -> g.getID().equals(groupID)).findFirst().orElse(null);
            }
            if (group != null)
            {
                rule.setParentItem(group);
                group.addPolicyItem(rule);
            }
            else
            {
                rule.setParentItem(policy.getPolicyBenchmark());
                policy.addPolicyRule(rule);
            }
        }
        // The manager stores the tailored policy, and its typed ID is printed.
        m_manager.updatePolicy(policy);
        m_out.println("updated " + policy.getTypedID());
    }

    /**
     * Prints the differences of OTHER from POLICY. Item IDs include their policy's ID, so OTHER
     * is compared as a copy under POLICY's ID.
     */
    private void diff(Policy policy, Policy other)
    {
        Policy otherCopy = new Policy(other);
        otherCopy.setTypedID(new PolicyID(policy.getTypedID()));
        otherCopy.setPolicyItems(otherCopy.getPolicyItems());
        List<String> lines = new ArrayList<>();
        // Lines are collected in the order the walker reports them, and nothing is stored.
        policy.findDifferences(otherCopy, new IPolicyChangeWalker()
        {
            @Override
            public <S extends BasePolicyObjectID> void newPolicyObject(BasePolicyObject<S> policyObject)
            {
                lines.add("new " + describe(policyObject));
            }

            @Override
            public <S extends BasePolicyObjectID> void removePolicyObject(BasePolicyObject<S> policyObject)
            {
                lines.add("removed " + describe(policyObject));
            }

            @Override
            public <S extends BasePolicyObjectID> void changedPolicyObject(BasePolicyObject<?> oldObject, BasePolicyObject<S> newObject)
            {
                // Only value changes print old and new text, for example "changed value v1: 8 ->
                // 12". Other changes print just the object.
                lines.add("changed " + describe(oldObject) + (newObject instanceof PolicyValue
                        ? ": " + ((PolicyValue) oldObject).getValue() + " -> " + ((PolicyValue) newObject).getValue() : ""));
            }

            // Left empty because diff only reports and applies nothing.
            @Override
            public void updatePolicyObjects()
            {
            }
        });
        m_out.println("diff " + policy.getTypedID() + " " + other.getTypedID());
        if (lines.isEmpty())
            m_out.println("  no differences");
        lines.forEach(line -> m_out.println("  " + line));
    }

    /**
     * Resolves the checks the policies need, licence-gated (so it stops here with the code's own
     * message while the host has no licence), then scans this machine with them.
     */
    private void scan(List<String> command) throws Exception
    {
        List<Policy> policies = new ArrayList<>();
        Map<String, String> options = new HashMap<>();
        List<String> overrideTexts = new ArrayList<>();
        for (int i = 1; i < command.size(); i++)
        {
            // A repeated --override collects every text, other flags with a value go into a map
            // where the last one wins, and any other word is a policy ID. A trailing "--results"
            // with no value is therefore looked up as a policy and fails as unknown.
            if ("--override".equals(command.get(i)) && (i + 1 < command.size()))
                overrideTexts.add(command.get(++i));
            else if (command.get(i).startsWith("--") && (i + 1 < command.size()))
                options.put(command.get(i), command.get(++i));
            else
                policies.add(getPolicy(command.get(i)));
        }
        List<String> messages = new ArrayList<>();
        // The log messages are kept so they can become the message of a LicenseException.
        ILogSink logSink = (level, source, message, cause) -> messages.add(message);
        List<LicensedOption> licensedOptions = new ArrayList<>();
        // The licensed options are built from the refusing license manager's options.
        new RefusingLicenseManager().getLicensedOptions().forEach(option -> licensedOptions.add(new LicensedOption(option)));
        IPolicyLicenseManager licenseManager = new RefusingPolicyLicenseManager();

        Set<Policy> toPolicies = new LinkedHashSet<>();
        Map<com.belbeno.assessment.policy.plugin.policy.PolicyCheck, Set<PolicyRule>> checkRules = new HashMap<>();
        Map<PolicyID, Map<String, PolicyValue>> values = new HashMap<>();
        Map<PolicyCheckID, Set<PolicyCheckID>> dependentCheckIDs = new HashMap<>();
        // toPolicies receives the policies whose checks resolved. The other maps are filled for
        // the scanner.
        m_manager.resolvePolicyChecks(policies, logSink, licensedOptions, toPolicies, checkRules, values, dependentCheckIDs,
                new HashMap<>(), new HashMap<>(), new HashMap<>(), licenseManager);
        // If any requested policy was dropped, the whole scan stops, with the collected log
        // messages joined by newlines.
        if (toPolicies.size() < policies.size())
            throw new LicenseException(String.join("\n", messages));
        SetMultimap<CPECheckRef, com.belbeno.assessment.policy.plugin.policy.PolicyCheck> cpeChecks = HashMultimap.create();
        Map<PolicyBenchmarkID, Set<CPEItem>> cpeItems = new HashMap<>();
        // Both CPE and platform resolution reuse the dependent check IDs gathered by the first
        // resolution, so they must run after it.
        m_manager.resolvePolicyChecksForCPEItem(policies, logSink, licensedOptions, dependentCheckIDs, new HashMap<>(), cpeChecks,
                cpeItems, licenseManager);
        SetMultimap<PlatformCheckReference, com.belbeno.assessment.policy.plugin.policy.PolicyCheck> platformChecks = HashMultimap.create();
        m_manager.resolvePolicyChecksForPlatform(policies, logSink, licensedOptions, dependentCheckIDs, new HashMap<>(), platformChecks,
                licenseManager);

        // RULE=RESULT[:REMARK], given by the user running the scan, so approved; the result it
        // replaces is known once the rule is scanned
        List<PolicyRuleOverride> overrides = new ArrayList<>();
        // The user has ID 0 and the login name from the user.name system property.
        User user = new User(0, System.getProperty("user.name"));
        for (String overrideText : overrideTexts)
        {
            // The limit of 3 keeps further colons in the remark. For example, "R1=fail:see note:
            // 2" gives [R1, fail, see note: 2]. Since both separators are in the class, "R1:pass"
            // also splits into [R1, pass].
            String[] parts = overrideText.split("[=:]", 3);
            if (parts.length < 2)
                throw new IllegalArgumentException("An override is RULE=RESULT[:REMARK]: " + overrideText);
            // One override is made for each scanned policy, because the rule ID includes the
            // policy's ID.
            for (Policy policy : toPolicies)
            {
                // The result is upper-cased and must name a PolicyCheckResultType constant, or
                // valueOf throws IllegalArgumentException. The previous result starts as UNKNOWN.
                PolicyRuleOverride override = new PolicyRuleOverride(new PolicyRuleID(policy.getTypedID(), parts[0]), user,
                        PolicyCheckResultType.UNKNOWN, PolicyCheckResultType.valueOf(parts[1].toUpperCase()), (parts.length > 2) ? parts[2] : "");
                override.setState(VulnerabilityExceptionState.APPROVED);
                override.setApprovedUser(user);
                override.setApprovedDate(new Date());
                overrides.add(override);
            }
        }
        // Configuration is collected to a file only when --collect is given.
        FileAssetConfigCollector collector = options.containsKey("--collect")
                ? new FileAssetConfigCollector(new File(options.get("--collect"))) : null;
        PolicyScanner scanner = new PolicyScanner(new LocalRemoteExecutionService(), collector, logSink, m_out);
        scanner.scan(toPolicies, checkRules, values, cpeChecks, cpeItems, platformChecks, overrides);
        // The collector is closed once the scan has returned, so its file holds everything
        // gathered.
        if (collector != null)
            collector.close();
        if (options.containsKey("--results"))
        {
            // one TestResult a file: with several policies, each file is named after its policy
            File results = new File(options.get("--results"));
            // With a single policy the file is used as given. Otherwise, for example, --results
            // out/r.xml with P1 and P2 writes out/P1-r.xml and out/P2-r.xml.
            for (Policy policy : toPolicies)
                scanner.writeResults(policy.getTypedID(), (toPolicies.size() == 1) ? results
                        : new File(results.getAbsoluteFile().getParentFile(), policy.getID() + "-" + results.getName()));
        }
    }

    private static String describe(BasePolicyObject<?> policyObject)
    {
        // Drops a leading "Policy" and lowercases the rest, so PolicyRule gives "rule" and
        // PolicyValue gives "value". The lookahead leaves a class named exactly Policy as
        // "policy".
        return policyObject.getClass().getSimpleName().replaceFirst("^Policy(?=.)", "").toLowerCase() + " " + policyObject.getID();
    }

    private static PolicyRule findRule(Policy policy, String ruleID)
    {
        // Returns the first rule with that ID anywhere in the policy, groups included, or null
        // when none matches.
        return policy.getAllPolicyRules().stream().filter(rule -> rule.getID().equals(ruleID)).findFirst().orElse(null);
    }

    /**
     * Sets the titles and descriptions of the benchmark's policies from the properties file where
     * PolicyFileSystem.store keeps them (the PCK jar's index holds none).
     */
    private void readTitles(PolicyBenchmark benchmark) throws IOException
    {
        Properties titles = loadTitles(benchmark);
        for (Policy policy : benchmark.getPolicies())
        {
            String title = titles.getProperty(policy.getID());
            if (title != null)
            {
                // The text is split at the first delimiter, which split reads as a regular
                // expression. The title is the part before it and the description everything
                // after. Policies with no entry keep their current titles.
                String[] titleAndDescription = title.split(PolicyFileSystem.PROPERTY_POLICY_VALUE_DELIM, 2);
                policy.setTitle(titleAndDescription[0]);
                policy.setDescription(titleAndDescription[1]);
            }
        }
    }

    /**
     * Adds the titles and descriptions of the policies to the benchmark's properties file.
     */
    private void saveTitles(PolicyBenchmark benchmark, List<Policy> policies) throws IOException
    {
        // Existing entries are kept, and only the given policies' entries are added or replaced
        // before the whole file is rewritten.
        Properties titles = loadTitles(benchmark);
        for (Policy policy : policies)
            titles.setProperty(policy.getID(), policy.getTitle() + PolicyFileSystem.PROPERTY_POLICY_VALUE_DELIM + policy.getDescription());
        Path file = getTitlesFile(benchmark);
        // A newly copied benchmark may have no directory yet, so the parent directories are
        // created first.
        Files.createDirectories(file.getParent());
        try (Writer writer = Files.newBufferedWriter(file))
        {
            titles.store(writer, null);
        }
    }

    private Properties loadTitles(PolicyBenchmark benchmark) throws IOException
    {
        Properties titles = new Properties();
        Path file = getTitlesFile(benchmark);
        // A missing file gives empty properties, so a benchmark never titled just yields no
        // titles.
        if (Files.isRegularFile(file))
        {
            try (Reader reader = Files.newBufferedReader(file))
            {
                titles.load(reader);
            }
        }
        return titles;
    }

    private Path getTitlesFile(PolicyBenchmark benchmark)
    {
        // For a safe file name "bench" this gives bench-properties.xml. It is read and written in
        // the text properties format, despite the .xml suffix.
        return m_fileSystem.getPolicyBenchmarkPath(benchmark).resolve(benchmark.getTypedID().getSafeFileName() + "-properties.xml");
    }

    /**
     * The loaded benchmarks (those holding policies), by ID.
     */
    private Map<String, PolicyBenchmark> getBenchmarks()
    {
        // Only benchmarks holding at least one policy appear. A benchmark with several policies is
        // put once per policy under the same key, and the TreeMap keeps them sorted by ID.
        Map<String, PolicyBenchmark> benchmarks = new TreeMap<>();
        for (PolicyID policyID : m_manager.getAllPolicyIds())
        {
            PolicyBenchmark benchmark = m_manager.getPolicy(policyID).getPolicyBenchmark();
            benchmarks.put(benchmark.getTypedID().toString(), benchmark);
        }
        return benchmarks;
    }

    private PolicyBenchmark getBenchmark(String text)
    {
        // The text is qualified with the silo, parsed and turned back into a string, so any
        // spelling that parses to the same ID finds the map key.
        PolicyBenchmark benchmark = getBenchmarks().get(PolicyBenchmarkID.parsePolicyBenchmarkID(inSilo(text)).toString());
        if (benchmark == null)
            throw new IllegalArgumentException("Unknown benchmark: " + text);
        return benchmark;
    }

    private Policy getPolicy(String text)
    {
        // The silo-qualified text is parsed into a PolicyID. A policy the manager lacks throws,
        // which run reports with exit code 1.
        Policy policy = m_manager.getPolicy(PolicyID.parsePolicyID(inSilo(text)));
        if (policy == null)
            throw new IllegalArgumentException("Unknown policy: " + text);
        return policy;
    }

    /**
     * An ID given without a silo is taken as one of this start's silo.
     */
    private String inSilo(String text)
    {
        // For example, in silo "default" the text "P1" becomes "default#P1", while any text
        // containing '#' is left as it is.
        return (text.indexOf('#') < 0) ? m_siloID.getID() + "#" + text : text;
    }

    private Set<PolicyCheckID> getCheckIDs(Policy policy)
    {
        Set<PolicyCheckID> checkIDs = m_manager.getPolicyCheckIDs(policy.getTypedID());
        // A policy the manager has no check IDs for counts as having none.
        return (checkIDs == null) ? Collections.emptySet() : checkIDs;
    }

    private Set<PolicyCheckID> getLoadedChecks(Set<PolicyCheckID> checkIDs)
    {
        Set<PolicyCheckID> loaded = new TreeSet<>();
        for (PolicyCheckID checkID : checkIDs)
        {
            // Check-all IDs never count. Any other ID counts only when the service returns a check
            // for it.
            if (!checkID.isCheckAll() && (m_service.getPolicyCheck(checkID) != null))
                loaded.add(checkID);
        }
        return loaded;
    }

    /**
     * The generation time written in a stored OVAL file, or null when it cannot be read.
     */
    private Date getGeneratedDate(PolicySource source) throws Exception
    {
        // Resolved under the same silo directory that show passes to OvalContentSource.
        Path ovalFile = m_fileSystem.getSiloPath().resolve(m_siloID.getID())
                .resolve(source.getSiloPolicyPlatformSpecificFullPath());
        ITranslateableContent<OvalDefinitions, PCK> oval = Files.isRegularFile(ovalFile)
                ? m_fileSystem.getPolicyOvalFilesystem().loadResource(ovalFile) : null;
        // Converts the OVAL generator's timestamp through a GregorianCalendar to a Date.
        return (oval == null) ? null : oval.getContentRoot().getGenerator().getTimestamp().toGregorianCalendar().getTime();
    }

    /**
     * Copies the PCK stylesheets (classpath resources under oval-pck-xslt/) into the store, where
     * the translation reads them, unless the store already has them.
     */
    private static void copyStylesheets(Path targetDir) throws Exception
    {
        URL url = PolicyConsole.class.getResource("/" + XSLT_DIR);
        // Without the resources on the classpath, nothing is copied and no error is raised.
        if (url == null)
            return;
        URI uri = url.toURI();
        // Resources packed in a jar are read through a zip file system, which try-with-resources
        // closes after copying.
        if ("jar".equals(uri.getScheme()))
        {
            try (FileSystem jarFileSystem = FileSystems.newFileSystem(uri, Collections.emptyMap()))
            {
                copyMissing(jarFileSystem.getPath("/" + XSLT_DIR), targetDir);
            }
        }
        else
        {
            // Otherwise the resources are a plain directory on disk.
            copyMissing(Paths.get(uri), targetDir);
        }
    }

    private static void copyMissing(Path sourceDir, Path targetDir) throws Exception
    {
        Files.createDirectories(targetDir);
        try (Stream<Path> files = Files.list(sourceDir))
        {
            for (Path file : (Iterable<Path>) files::iterator)
            {
                Path target = targetDir.resolve(file.getFileName().toString());
                // Files already in the store are never overwritten, so stylesheets edited there
                // survive later starts.
                if (!Files.exists(target))
                    Files.copy(file, target);
            }
        }
    }

    /**
     * Makes a SCAP 1.2 data stream collection from an OVAL file (and its variables) and writes it.
     */
    private void dataStream(List<String> command) throws Exception
    {
        File oval = new File(command.get(1));
        // The output is always the last word, so "datastream o.xml v.xml out.xml" reads variables
        // from v.xml, and "datastream o.xml out.xml" reads none.
        File out = new File(command.get(command.size() - 1));
        DataStreamCollection collection;
        try (Reader ovalReader = Files.newBufferedReader(oval.toPath()))
        {
            if (command.size() == 4)
            {
                try (Reader variablesReader = Files.newBufferedReader(Paths.get(command.get(2))))
                {
                    // The variables reader is closed before the OVAL reader, both within the try
                    // blocks.
                    collection = m_importer.generateDataStreamCollectionFromSCAPContent(ovalReader, oval.getName(), variablesReader);
                }
            }
            else
            {
                collection = m_importer.generateDataStreamCollectionFromSCAPContent(ovalReader, oval.getName());
            }
        }
        try (Writer writer = Files.newBufferedWriter(out.toPath()))
        {
            // The collection is written through the validator for the custom OVAL 5.11 schema.
            ScapValidatorFactory.getInstance().getSCAPValidator(SupportedSchema.CUSTOM_SCAP_OVAL511.getVersion()).marshal(collection, writer);
        }
        m_out.println(out.getPath());
    }

    /**
     * Reads a key (its subkeys and values) or one of its values ("@" is the default value) through
     * the registry key cache, which logs its statistics when it is closed.
     */
    private void registry(List<String> command) throws Exception
    {
        InMemoryWindowsRegistryService registry = InMemoryWindowsRegistryService.load(new File(command.get(1)));
        IRegistryKey key = InMemoryWindowsRegistryService.key(command.get(2));
        WindowsRegistryKeyCache cache = new WindowsRegistryKeyCache();
        try
        {
            // The key is looked up through a cached wrapper registered in the cache, so the
            // statistics cover every read below.
            CachedWindowsRegistryKey cachedKey = cache.addCachedResource(key, new CachedWindowsRegistryKey(key));
            if (command.size() == 4)
            {
                // "@" stands for the default value, which the registry names by the empty string.
                printRegistryValue(cachedKey.getValue(registry, "@".equals(command.get(3)) ? "" : command.get(3)));
            }
            else
            {
                // Subkeys print first with a trailing backslash, then each value of the key.
                for (Iterator<String> names = cachedKey.enumerateKeyNames(registry); names.hasNext();)
                    m_out.println(names.next() + "\\");
                for (Iterator<String> names = cachedKey.enumerateValueNames(registry); names.hasNext();)
                    printRegistryValue(cachedKey.getValue(registry, names.next()));
            }
        }
        finally
        {
            // Closing the cache in finally prints its statistics even when a read fails.
            cache.close((level, source, message, cause) -> m_out.println(message));
        }
    }

    private void printRegistryValue(IRegistryValue value)
    {
        // The empty name prints back as "@", matching how the command takes it.
        m_out.println((value.getName().isEmpty() ? "@" : value.getName()) + " (" + value.getType() + ") = " + value.getData());
    }

    /**
     * The message of a failure as the code words it: an importer error by its error name and
     * arguments.
     */
    private static String getMessage(Throwable e)
    {
        // An importer error with a code prints as its error name and arguments, for example "NAME:
        // a, b".
        if ((e instanceof PolicyBenchmarkImporterException) && ((PolicyBenchmarkImporterException) e).hasErrorCode())
        {
            PolicyBenchmarkImporterException importerException = (PolicyBenchmarkImporterException) e;
            return importerException.getErrorCode().getErrorName() + ": " + StringUtils.join(importerException.getArguments(), ", ");
        }
        // The exception's toString is used when there is no message, so null is never printed.
        return (e.getMessage() != null) ? e.getMessage() : e.toString();
    }

    private static final String DEFAULT_SILO = "default";
    private static final String XSLT_DIR = "oval-pck-xslt";
    private static final String FRAMEWORK_PROPERTIES = "policy-framework";
    private static final String CUSTOM_CATEGORY = "Custom Policies";
    /**
     * Counts exclude the command name. update's 3 covers select and unselect, while set is handled
     * in isCommand.
     */
    private static final Map<String, Integer> ARG_COUNTS = Map.of("import", 1, "list", 0, "show", 1, "copy", 2,
            "copy-benchmark", 2, "update", 3, "diff", 2, "remove", 1, "remove-benchmark", 1);
    // Commands whose argument count lies in a range: {least, most}.
    private static final Map<String, int[]> VARIABLE_ARG_COUNTS = Map.of("merge", new int[] { 3, Integer.MAX_VALUE },
            "datastream", new int[] { 2, 3 }, "registry", new int[] { 2, 3 }, "scan", new int[] { 1, Integer.MAX_VALUE });

    private final PrintStream m_out;
    private final SiloID m_siloID;
    /**
     * The custom category in this silo. It locates the CPE dictionaries at start and is given to
     * copied benchmarks.
     */
    private final PolicyCategoryID m_category;
    private final PolicyFileSystem m_fileSystem;
    private final PCKJarRepository m_jarRepo;
    private final int m_frameworkVersion;
    private final PolicyCheckService m_service;
    private final PolicyManager m_manager;
    private final PolicyBenchmarkImporter m_importer;
}
