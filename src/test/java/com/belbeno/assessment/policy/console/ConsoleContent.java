package com.belbeno.assessment.policy.console;

import com.belbeno.assessment.policy.PolicyCheckParseContext;
import com.belbeno.assessment.policy.PolicyFileSystem;
import com.belbeno.assessment.policy.PolicyManager;
import com.belbeno.assessment.policy.plugin.PolicyHandlerManager;
import com.belbeno.assessment.policy.repo.PCKJarRepository;
import com.belbeno.assessment.policy.service.PolicyCheckService;
import com.belbeno.framework.plugin.vulnck.MetaDataParser;
import com.belbeno.assessment.policy.PolicyConsole;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * SCAP content the console tests import, written as a user supplies it, and a way to run the start
 * as a user does: one small benchmark of two rules in a group (port: a CVE, user: an XCCDF value
 * bound to an external OVAL variable) and two profiles ("all" selects both rules, "port" only the
 * first), with its OVAL 5.11 file.
 */
public final class ConsoleContent
{
    static final String SILO = "default";
    static final String BENCHMARK_12 = SILO + "#xccdf_org.test_benchmark_app:1.0";
    static final String ALL_12 = BENCHMARK_12 + "/xccdf_org.test_profile_all";
    static final String PORT_12 = BENCHMARK_12 + "/xccdf_org.test_profile_port";
    static final String PORT_RULE_12 = "xccdf_org.test_rule_port";
    static final String USER_RULE_12 = "xccdf_org.test_rule_user";
    static final String USER_VALUE_12 = "xccdf_org.test_value_user";

    /**
     * The output of one start.
     */
    public record Run(int exit, String out, String err)
    {
    }

    public static Run run(Path store, String... command)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        String[] args = new String[command.length + 2];
        args[0] = "--dir";
        args[1] = store.toString();
        System.arraycopy(command, 0, args, 2, command.length);
        int exit = PolicyConsole.run(args, new PrintStream(out, true, StandardCharsets.UTF_8),
                new PrintStream(err, true, StandardCharsets.UTF_8));
        return new Run(exit, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
    }

    static Path xccdf12Zip(Path dir) throws IOException
    {
        return zip(dir.resolve("app12.zip"), "app-xccdf.xml", xccdf12(), "app-oval.xml", OVAL);
    }

    static Path xccdf114Zip(Path dir) throws IOException
    {
        return zip(dir.resolve("app114.zip"), "app-xccdf.xml", XCCDF_114, "app-oval.xml", OVAL);
    }

    /**
     * The XCCDF 1.2 benchmark with a CPE dictionary naming the app.
     */
    static Path xccdf12ZipWithDictionary(Path dir) throws IOException
    {
        return zip(dir.resolve("app12cpe.zip"), "app-xccdf.xml", xccdf12(), "app-oval.xml", OVAL, "app-cpe-dictionary.xml", CPE_DICTIONARY);
    }

    /**
     * Another XCCDF 1.2 benchmark, for the app's platform, without a CPE dictionary.
     */
    static Path platformZip(Path dir) throws IOException
    {
        String xccdf = xccdf12().replace("xccdf_org.test_benchmark_app", "xccdf_org.test_benchmark_platform")
                .replace("<version>1.0</version>", "<platform idref=\"cpe:/a:test:app\"/>\n  <version>1.0</version>");
        return zip(dir.resolve("platform.zip"), "platform-xccdf.xml", xccdf, "app-oval.xml", OVAL);
    }

    static Path twoBenchmarksZip(Path dir) throws IOException
    {
        return zip(dir.resolve("two.zip"), "app-xccdf.xml", xccdf12(), "other-xccdf.xml", XCCDF_114, "app-oval.xml", OVAL);
    }

    /**
     * Loads the store as the host does at start-up.
     */
    public static PolicyManager load(Path store) throws Exception
    {
        PolicyFileSystem fileSystem = new PolicyFileSystem(store.toFile());
        fileSystem.setSupportedFileTypes(new String[] {"\\.zip", "\\.xml"});
        PolicyHandlerManager handlerManager = new PolicyHandlerManager();
        PolicyCheckService service = new PolicyCheckService(new PCKJarRepository(store.toFile()),
                new PolicyCheckParseContext(handlerManager, new MetaDataParser(), null), handlerManager, 1, false);
        service.setPolicyFileSystem(fileSystem);
        PolicyManager manager = new PolicyManager(service);
        manager.loadPolicyCheckService(false);
        return manager;
    }

    /**
     * A SCAP 1.2 source data stream holding the XCCDF 1.2 benchmark and its OVAL file.
     */
    static Path dataStream(Path dir) throws IOException
    {
        String collection = """
            <ds:data-stream-collection xmlns:ds="http://scap.nist.gov/schema/scap/source/1.2"
                xmlns:xlink="http://www.w3.org/1999/xlink" xmlns:cat="urn:oasis:names:tc:entity:xmlns:xml:catalog"
                id="scap_org.test_collection_app" schematron-version="1.2">
              <ds:data-stream id="scap_org.test_datastream_app" scap-version="1.2" use-case="CONFIGURATION">
                <ds:checklists>
                  <ds:component-ref id="scap_org.test_cref_app-xccdf.xml" xlink:href="#scap_org.test_comp_app-xccdf.xml">
                    <cat:catalog><cat:uri name="app-oval.xml" uri="#scap_org.test_cref_app-oval.xml"/></cat:catalog>
                  </ds:component-ref>
                </ds:checklists>
                <ds:checks>
                  <ds:component-ref id="scap_org.test_cref_app-oval.xml" xlink:href="#scap_org.test_comp_app-oval.xml"/>
                </ds:checks>
              </ds:data-stream>
              <ds:component id="scap_org.test_comp_app-xccdf.xml" timestamp="2024-01-02T00:00:00">XCCDF</ds:component>
              <ds:component id="scap_org.test_comp_app-oval.xml" timestamp="2024-01-02T00:00:00">OVAL</ds:component>
            </ds:data-stream-collection>
            """.replace("XCCDF", body(xccdf12())).replace("OVAL", body(OVAL));
        return Files.writeString(dir.resolve("app-datastream.xml"), collection);
    }

    static Path dataStreamZip(Path dir) throws IOException
    {
        return zip(dir.resolve("streams.zip"), "app-datastream.xml", Files.readString(dataStream(dir)));
    }

    static Path ovalFile(Path dir) throws IOException
    {
        return Files.writeString(dir.resolve("app-oval.xml"), OVAL);
    }

    public static Path zip(Path zip, String... namesAndContents) throws IOException
    {
        try (OutputStream file = Files.newOutputStream(zip); ZipOutputStream out = new ZipOutputStream(file))
        {
            for (int i = 0; i < namesAndContents.length; i += 2)
            {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return zip;
    }

    private static String body(String xml)
    {
        return xml.substring(xml.indexOf("?>") + 2);
    }

    private static String xccdf12()
    {
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <Benchmark xmlns="http://checklists.nist.gov/xccdf/1.2" id="xccdf_org.test_benchmark_app" resolved="1" xml:lang="en">
              <status>accepted</status>
              <title>App benchmark</title>
              <description>Settings of the app.</description>
              <version>1.0</version>
              <Profile id="xccdf_org.test_profile_all">
                <title>All</title>
                <description>Both rules.</description>
              </Profile>
              <Profile id="xccdf_org.test_profile_port">
                <title>Port</title>
                <description>The port rule.</description>
                <select idref="xccdf_org.test_rule_user" selected="false"/>
              </Profile>
              <Group id="xccdf_org.test_group_app">
                <title>App</title>
                <description>The app.</description>
                <Value id="xccdf_org.test_value_user" type="string">
                  <title>User</title>
                  <description>The app's user.</description>
                  <value>admin</value>
                </Value>
                <Rule id="xccdf_org.test_rule_port" selected="true" severity="high">
                  <title>Port</title>
                  <description>The port is set.</description>
                  <check system="http://oval.mitre.org/XMLSchema/oval-definitions-5">
                    <check-content-ref href="app-oval.xml" name="oval:org.test:def:1"/>
                  </check>
                </Rule>
                <Rule id="xccdf_org.test_rule_user" selected="true" severity="low">
                  <title>User</title>
                  <description>The user is the value.</description>
                  <check system="http://oval.mitre.org/XMLSchema/oval-definitions-5">
                    <check-export value-id="xccdf_org.test_value_user" export-name="oval:org.test:var:1"/>
                    <check-content-ref href="app-oval.xml" name="oval:org.test:def:2"/>
                  </check>
                </Rule>
              </Group>
            </Benchmark>
            """;
    }

    static final String XCCDF_114 = """
        <?xml version="1.0" encoding="UTF-8"?>
        <Benchmark xmlns="http://checklists.nist.gov/xccdf/1.1" id="app114" resolved="1" xml:lang="en">
          <status>accepted</status>
          <title>App benchmark 1.1.4</title>
          <description>Settings of the app.</description>
          <version>2.0</version>
          <Profile id="all">
            <title>All</title>
            <description>Both rules.</description>
          </Profile>
          <Group id="app">
            <title>App</title>
            <Value id="user_name" type="string">
              <title>User</title>
              <value>admin</value>
            </Value>
            <Rule id="port" selected="true" severity="high">
              <title>Port</title>
              <check system="http://oval.mitre.org/XMLSchema/oval-definitions-5">
                <check-content-ref href="app-oval.xml" name="oval:org.test:def:1"/>
              </check>
            </Rule>
            <Rule id="user" selected="true" severity="low">
              <title>User</title>
              <check system="http://oval.mitre.org/XMLSchema/oval-definitions-5">
                <check-export value-id="user_name" export-name="oval:org.test:var:1"/>
                <check-content-ref href="app-oval.xml" name="oval:org.test:def:2"/>
              </check>
            </Rule>
          </Group>
        </Benchmark>
        """;

    static final String CPE_DICTIONARY = """
        <?xml version="1.0" encoding="UTF-8"?>
        <cpe-list xmlns="http://cpe.mitre.org/dictionary/2.0">
          <cpe-item name="cpe:/a:test:app:1.0">
            <title xml:lang="en-US">Test app 1.0</title>
            <check system="http://oval.mitre.org/XMLSchema/oval-definitions-5" href="app-oval.xml">oval:org.test:def:1</check>
          </cpe-item>
        </cpe-list>
        """;

    static final String OVAL = """
        <?xml version="1.0" encoding="UTF-8"?>
        <oval_definitions xmlns="http://oval.mitre.org/XMLSchema/oval-definitions-5"
            xmlns:oval="http://oval.mitre.org/XMLSchema/oval-common-5"
            xmlns:ind="http://oval.mitre.org/XMLSchema/oval-definitions-5#independent">
          <generator>
            <oval:schema_version>5.11.1</oval:schema_version>
            <oval:timestamp>2024-01-02T00:00:00</oval:timestamp>
          </generator>
          <definitions>
            <definition id="oval:org.test:def:1" version="1" class="compliance">
              <metadata>
                <title>Port</title>
                <reference source="CVE" ref_id="CVE-2024-0001"/>
                <description>The port is set.</description>
              </metadata>
              <criteria><criterion test_ref="oval:org.test:tst:1"/></criteria>
            </definition>
            <definition id="oval:org.test:def:2" version="1" class="compliance">
              <metadata><title>User</title><description>The user is the value.</description></metadata>
              <criteria><criterion test_ref="oval:org.test:tst:2"/></criteria>
            </definition>
          </definitions>
          <tests>
            <ind:textfilecontent54_test id="oval:org.test:tst:1" version="1" check="all" comment="port">
              <ind:object object_ref="oval:org.test:obj:1"/>
            </ind:textfilecontent54_test>
            <ind:textfilecontent54_test id="oval:org.test:tst:2" version="1" check="all" comment="user">
              <ind:object object_ref="oval:org.test:obj:2"/>
              <ind:state state_ref="oval:org.test:ste:1"/>
            </ind:textfilecontent54_test>
          </tests>
          <objects>
            <ind:textfilecontent54_object id="oval:org.test:obj:1" version="1">
              <ind:filepath>/etc/app.conf</ind:filepath>
              <ind:pattern operation="pattern match">^port=(\\d+)$</ind:pattern>
              <ind:instance datatype="int">1</ind:instance>
            </ind:textfilecontent54_object>
            <ind:textfilecontent54_object id="oval:org.test:obj:2" version="1">
              <ind:filepath>/etc/app.conf</ind:filepath>
              <ind:pattern operation="pattern match">^user=(\\w+)$</ind:pattern>
              <ind:instance datatype="int">1</ind:instance>
            </ind:textfilecontent54_object>
          </objects>
          <states>
            <ind:textfilecontent54_state id="oval:org.test:ste:1" version="1">
              <ind:subexpression var_ref="oval:org.test:var:1"/>
            </ind:textfilecontent54_state>
          </states>
          <variables>
            <external_variable id="oval:org.test:var:1" version="1" datatype="string" comment="user"/>
          </variables>
        </oval_definitions>
        """;

    private ConsoleContent()
    {
    }
}
