/*
 * Translates OVAL 5.11 content into a PCK jar, loads it as policy checks and evaluates two of them
 * against a file written under a temporary directory on this machine. The test writes app.conf,
 * puts its directory into the OVAL text and calls loadChecks. loadChecks runs the XSLT-based
 * translation into a custom jar inside a store, then reads the checks back through
 * PolicyCheckService keyed by check ID. Evaluation uses a local execution service and supplies the
 * external variable's value in the context. loadChecks, checkID, CHECK_PATH and OVAL are static
 * and package-visible, so other tests in this package can use them.
 */
package com.belbeno.assessment.policy.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.assessment.policy.PolicyCheckParseContext;
import com.belbeno.assessment.policy.PolicyCheckResult;
import com.belbeno.assessment.policy.plugin.policy.PolicyCheck;
import com.belbeno.assessment.policy.plugin.policy.PolicyCheckContext;
import com.belbeno.assessment.policy.plugin.policy.PolicyCheckEvaluator;
import com.belbeno.assessment.policy.repo.PCKFileRepository;
import com.belbeno.assessment.policy.repo.PCKJarRepository;
import com.belbeno.assessment.policy.scap.ITranslateableContent;
import com.belbeno.assessment.policy.scap.PCK;
import com.belbeno.assessment.policy.scap.oval.OVALTranslateableContentCreator;
import com.belbeno.assessment.policy.service.PolicyCheckService;
import com.belbeno.doc.DocElementUtils;
import com.belbeno.framework.plugin.vulnck.MetaDataParser;
import com.belbeno.model.scap.SupportedSchema;
import com.belbeno.model.scap.jaxb.oval511.OvalDefinitions;
import com.belbeno.net.LocalRemoteExecutionService;
import com.belbeno.nex.domain.policy.PolicySource;
import com.belbeno.nex.domain.policy.type.PolicyCheckResultType;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * OVAL 5.11 definitions translated into PCKs, loaded as policy checks and run on files of this
 * machine.
 */
class OvalPolicyCheckTest
{
    /**
     * Given both to the translation and to the loading service, so the checks are written and read
     * under the same framework version.
     */
    static final int FRAMEWORK_VERSION = 1;

    @Test
    void translatedDefinitionsRunOnTarget(@TempDir Path dir) throws Exception
    {
        Path target = Files.createDirectory(dir.resolve("target"));
        // port=8080 is what tst:1 captures and user=admin is what tst:2 captures.
        Files.writeString(target.resolve("app.conf"), "# application\nport=8080\nuser=admin\n");
        // DIR occurs in obj:1's filepath and obj:2's path, so both objects read the file just
        // written.
        Map<String, PolicyCheck> checks = loadChecks(dir, OVAL.replace("DIR", target.toString()));

        // Only the external variable var:2 gets its value here, "admin"; the constant var:1
        // carries 8080 in the content. The last argument looks up the loaded checks by ID.
        PolicyCheckContext context = new PolicyCheckContext(new LocalRemoteExecutionService(), null,
            Map.of("oval:org.test:var:2", "admin"), checks::get);
        PolicyCheckResult configured = PolicyCheckEvaluator.evaluate(checks.get(checkID("def:1")), context);
        PolicyCheckResult negated = PolicyCheckEvaluator.evaluate(checks.get(checkID("def:2")), context);

        // def:1 passes because both criteria hold: port captures 8080, equal to the constant
        // var:1, and user captures admin, equal to the supplied var:2. def:2 negates def:1, so it
        // fails.
        assertEquals(PolicyCheckResultType.PASS, configured.getPolicyResultType());
        assertEquals(PolicyCheckResultType.FAIL, negated.getPolicyResultType());
        String proof = configured.getProof();
        // The proof records the captured subexpression value.
        assertTrue(proof.contains("subexpression=8080"), proof);
        // The result is discarded; any exception while turning the proof into a doc element fails
        // the test.
        DocElementUtils.createDocElement(proof);
    }

    /**
     * Translate OVAL content into a custom PCK jar of a store and load its checks by PCK check ID.
     */
    static Map<String, PolicyCheck> loadChecks(Path dir, String oval) throws Exception
    {
        File store = Files.createDirectories(dir.resolve("store")).toFile();
        // Placed under custom/global inside the store, the folder where PCKJarRepository looks for
        // the jar.
        File jar = new File(store, "custom/global/test-pck.jar");
        jar.getParentFile().mkdirs();
        // The stylesheets' folder is found through the classpath and converted to a File, so it
        // must be a directory, not a jar entry. The creator is given the parent of that folder.
        File stylesheetsParent = new File(OvalPolicyCheckTest.class.getResource("/oval-pck-xslt").toURI()).getParentFile();
        // Content is validated against the newest OVAL schema, which must accept the 5.11.1
        // content.
        SupportedSchema schema = SupportedSchema.getLatestOVALSchema();
        ITranslateableContent<OvalDefinitions, PCK> adapter = OVALTranslateableContentCreator
            .createOVALTranslateableContentCreator(stylesheetsParent, schema.getClasspath(), schema.getRelativeSchemaPaths())
            .createTranslateableContent();
        adapter.loadContent(new StringReader(oval));
        PCKFileRepository repository = new PCKFileRepository(jar, null);
        // Writes the translated checks under CHECK_PATH into the jar.
        adapter.translate(repository, CHECK_PATH, FRAMEWORK_VERSION);
        repository.writeLock();
        // The jar is closed before PCKJarRepository scans the store, so the service reads a
        // finished file.
        repository.close();

        PolicyHandlerManager handlers = new PolicyHandlerManager();
        // The same handler manager serves the parse context and the service.
        PolicyCheckService service = new PolicyCheckService(new PCKJarRepository(store),
            new PolicyCheckParseContext(handlers, new MetaDataParser(), null), handlers, FRAMEWORK_VERSION, false);
        // Limited to the checks under CHECK_PATH.
        Set<PolicyCheck> loaded = service.getPolicyChecks(null, PolicySource.valueOf(CHECK_PATH));
        Map<String, PolicyCheck> checks = new HashMap<>();
        for (PolicyCheck check : loaded)
        {
            // The cast assumes every PCK check ID is a String.
            checks.put((String) check.getID().getID(), check);
        }
        return checks;
    }

    static String checkID(String ovalID)
    {
        // The PCK check ID is CHECK_PATH, "/", then the sanitized full OVAL id, so "def:1" is
        // first expanded to "oval:org.test:def:1".
        return CHECK_PATH + "/" + PCK.getSanitizedID("oval:org.test:" + ovalID);
    }

    /**
     * Shaped as a folder and an OVAL file name ending in "-oval.xml".
     */
    static final String CHECK_PATH = "test/app-oval.xml";

    /**
     * obj:1 names the file directly, with a POSIX digit class and instance 1, the first match.
     * obj:2 finds it by directory and file-name pattern and accepts any instance of 1 or more.
     * ste:2 gives no datatype, so it compares as string with the external value. DIR is replaced
     * with the target directory before use.
     */
    static final String OVAL = """
        <?xml version="1.0" encoding="UTF-8"?>
        <oval_definitions xmlns="http://oval.mitre.org/XMLSchema/oval-definitions-5"
            xmlns:oval="http://oval.mitre.org/XMLSchema/oval-common-5"
            xmlns:ind="http://oval.mitre.org/XMLSchema/oval-definitions-5#independent">
          <generator>
            <oval:schema_version>5.11.1</oval:schema_version>
            <oval:timestamp>2024-01-01T00:00:00</oval:timestamp>
          </generator>
          <definitions>
            <definition id="oval:org.test:def:1" version="1" class="compliance">
              <metadata><title>Application configured</title><description>Port and user.</description></metadata>
              <criteria operator="AND">
                <criterion test_ref="oval:org.test:tst:1" comment="port is the constant"/>
                <criterion test_ref="oval:org.test:tst:2" comment="user is the external value"/>
              </criteria>
            </definition>
            <definition id="oval:org.test:def:2" version="1" class="compliance">
              <metadata><title>Application not configured</title><description>Negation.</description></metadata>
              <criteria>
                <extend_definition definition_ref="oval:org.test:def:1" negate="true"/>
              </criteria>
            </definition>
          </definitions>
          <tests>
            <ind:textfilecontent54_test id="oval:org.test:tst:1" version="1" check="all" check_existence="at_least_one_exists" comment="port">
              <ind:object object_ref="oval:org.test:obj:1"/>
              <ind:state state_ref="oval:org.test:ste:1"/>
            </ind:textfilecontent54_test>
            <ind:textfilecontent54_test id="oval:org.test:tst:2" version="1" check="all" comment="user">
              <ind:object object_ref="oval:org.test:obj:2"/>
              <ind:state state_ref="oval:org.test:ste:2"/>
            </ind:textfilecontent54_test>
          </tests>
          <objects>
            <ind:textfilecontent54_object id="oval:org.test:obj:1" version="1">
              <ind:filepath>DIR/app.conf</ind:filepath>
              <ind:pattern operation="pattern match">^port=([[:digit:]]+)$</ind:pattern>
              <ind:instance datatype="int">1</ind:instance>
            </ind:textfilecontent54_object>
            <ind:textfilecontent54_object id="oval:org.test:obj:2" version="1">
              <ind:path>DIR</ind:path>
              <ind:filename operation="pattern match">^app\\.conf$</ind:filename>
              <ind:pattern operation="pattern match">^user=(\\w+)$</ind:pattern>
              <ind:instance datatype="int" operation="greater than or equal">1</ind:instance>
            </ind:textfilecontent54_object>
          </objects>
          <states>
            <ind:textfilecontent54_state id="oval:org.test:ste:1" version="1">
              <ind:subexpression datatype="int" var_ref="oval:org.test:var:1"/>
            </ind:textfilecontent54_state>
            <ind:textfilecontent54_state id="oval:org.test:ste:2" version="1">
              <ind:subexpression var_ref="oval:org.test:var:2"/>
            </ind:textfilecontent54_state>
          </states>
          <variables>
            <constant_variable id="oval:org.test:var:1" version="1" datatype="int" comment="the port">
              <value>8080</value>
            </constant_variable>
            <external_variable id="oval:org.test:var:2" version="1" datatype="string" comment="the user"/>
          </variables>
        </oval_definitions>
        """;
}
