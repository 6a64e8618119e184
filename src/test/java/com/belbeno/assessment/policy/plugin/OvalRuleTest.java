/*
 * Builds small OVAL 5.11 documents of textfilecontent54 tests with the fluent Oval builder, writes
 * a fixed data file into the temporary folder and checks what each translated definition evaluates
 * to. Each test method chains builder calls, then run writes target/data.conf, replaces DIR in the
 * document with that folder, loads the checks through OvalPolicyCheckTest.loadChecks and evaluates
 * definitions 1 up to the highest number with PolicyCheckEvaluator. Tests, objects and definitions
 * take the caller's number, while states are numbered by the builder in the order they are added,
 * so state ids never clash. Results are compared as maps from definition number to result type.
 */
package com.belbeno.assessment.policy.plugin;

import static com.belbeno.nex.domain.policy.type.PolicyCheckResultType.ERROR;
import static com.belbeno.nex.domain.policy.type.PolicyCheckResultType.FAIL;
import static com.belbeno.nex.domain.policy.type.PolicyCheckResultType.NOT_APPLICABLE;
import static com.belbeno.nex.domain.policy.type.PolicyCheckResultType.PASS;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.assessment.policy.plugin.policy.PolicyCheck;
import com.belbeno.assessment.policy.plugin.policy.PolicyCheckContext;
import com.belbeno.assessment.policy.plugin.policy.PolicyCheckEvaluator;
import com.belbeno.net.LocalRemoteExecutionService;
import com.belbeno.nex.domain.policy.type.PolicyCheckResultType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The OVAL rules the evaluation of translated checks rests on. Each group is one OVAL document
 * whose definition n holds test n (unless it has criteria of its own), run on a file of the
 * temporary folder; the expected results are those of definitions of class compliance.
 */
class OvalRuleTest
{
    /**
     * JUnit gives each test a fresh folder; run writes target/data.conf into it, so every path in
     * a document lies inside it.
     */
    @TempDir
    Path m_dir;

    @Test
    void checkAndCheckExistence() throws Exception
    {
        // Matches a=1, a=2 and a=3 in DATA, three items whose subexpressions are 1, 2 and 3: check
        // 1 passes since all three match ^[123]$, 2 fails since only one equals 1, 3 passes on the
        // item 2, 4 fails since two items match ^[12]$, and 5 passes since none equals 9.
        String items = object("^a=(\\d)$");
        // From 6 on: ^b= finds nothing, as none_exist wants; 7 reads a file never written and
        // fails the default existence check; 8 finds three items where only one may exist; 9
        // passes on the missing file because any_exist allows none, so its state is never
        // compared; 10 passes because with OR each item's text matches ^a= though only one
        // subexpression is 1; 11 selects only instance 2, the line a=2.
        Oval oval = new Oval()
            .check(1, "check=\"all\"", items, "<ind:subexpression operation=\"pattern match\">^[123]$</ind:subexpression>")
            .check(2, "check=\"all\"", items, "<ind:subexpression>1</ind:subexpression>")
            .check(3, "check=\"at least one\"", items, "<ind:subexpression>2</ind:subexpression>")
            .check(4, "check=\"only one\"", items, "<ind:subexpression operation=\"pattern match\">^[12]$</ind:subexpression>")
            .check(5, "check=\"none satisfy\"", items, "<ind:subexpression>9</ind:subexpression>")
            .check(6, "check=\"all\" check_existence=\"none_exist\"", object("^b="))
            .check(7, "check=\"all\"", MISSING_FILE)
            .check(8, "check=\"all\" check_existence=\"only_one_exists\"", items)
            .check(9, "check=\"all\" check_existence=\"any_exist\"", MISSING_FILE, "<ind:text>x</ind:text>")
            .check(10, "check=\"all\" state_operator=\"OR\"", items, "<ind:subexpression>1</ind:subexpression>",
                "<ind:text operation=\"pattern match\">^a=</ind:text>")
            .check(11, "check=\"all\"", FILE + "<ind:pattern operation=\"pattern match\">^a=(\\d)$</ind:pattern>"
                + "<ind:instance datatype=\"int\">2</ind:instance>", "<ind:subexpression>2</ind:subexpression>");

        // The results, in order, are those of definitions 1 to 11.
        assertEquals(expected(PASS, FAIL, PASS, FAIL, PASS, PASS, FAIL, FAIL, PASS, PASS, PASS), run(oval, Map.of()));
    }

    @Test
    void entityDatatypesAndOperations() throws Exception
    {
        Oval oval = new Oval()
            .subexpression(1, "^count=(\\d+)$", " datatype=\"int\" operation=\"greater than\"", "9")
            .subexpression(2, "^version=(.+)$", " datatype=\"version\" operation=\"greater than\"", "1.9")
            .subexpression(3, "^rpm=(.+)$", " datatype=\"evr_string\" operation=\"less than\"", "0:1.2-10.el8")
            .subexpression(4, "^flag=(.+)$", " datatype=\"boolean\"", "1")
            .subexpression(5, "^ratio=(.+)$", " datatype=\"float\" operation=\"less than\"", "10.0")
            .subexpression(6, "^addr=(.+)$", " datatype=\"ipv4_address\" operation=\"subset of\"", "192.168.1.0/24")
            .subexpression(7, "^name=(.+)$", " operation=\"case insensitive equals\"", "ALICE")
            .subexpression(8, "^name=(.+)$", " operation=\"not equal\"", "Alice")
            .subexpression(9, "^name=(.+)$", " operation=\"greater than\"", "Alice")
            .subexpression(10, "^version=(.+)$", " datatype=\"version\" operation=\"less than\"", "1.10.20231201120000");

        // Alice equals ALICE ignoring case and so fails not equal to Alice, while greater than on
        // a plain string gives ERROR rather than FAIL.
        assertEquals(expected(PASS, PASS, PASS, PASS, PASS, PASS, PASS, FAIL, ERROR, PASS), run(oval, Map.of()));
    }

    @Test
    void patternMatchPosixClasses() throws Exception
    {
        // POSIX bracket classes must work in object and state patterns alike: check 1 takes the
        // digits of a=1 to a=3 and count=10, each one or two digits long; Alice matches an upper
        // letter followed by lower ones but not lower letters only; check 4 finds data.conf
        // through a filepath pattern of lower letters and passes with no state.
        Oval oval = new Oval()
            .subexpression(1, "^[[:alpha:]]+=([[:digit:]]+)$", " operation=\"pattern match\"", "^[[:digit:]]{1,2}$")
            .subexpression(2, "^name=(.+)$", " operation=\"pattern match\"", "^[[:upper:]][[:lower:]]+$")
            .subexpression(3, "^name=(.+)$", " operation=\"pattern match\"", "^[[:lower:]]+$")
            .check(4, "check=\"all\"", "<ind:filepath operation=\"pattern match\">^DIR/[[:lower:]]+\\.conf$</ind:filepath>"
                + "<ind:pattern operation=\"pattern match\">^name=</ind:pattern><ind:instance datatype=\"int\">1</ind:instance>");

        assertEquals(expected(PASS, PASS, FAIL, PASS), run(oval, Map.of()));
    }

    @Test
    void variableReferences() throws Exception
    {
        // Variables stand in for state values and a filepath: var 1 holds the ints 1, 2 and 3, so
        // each item equals at least one of them (check 1 passes) but none equals all of them
        // (check 2 fails); check 3 reads the file named by external var 2; check 4 refers to
        // external var 3, which gets no value; check 5 matches Alice against the pattern held by
        // var 4.
        String items = object("^a=(\\d)$");
        Oval oval = new Oval()
            .check(1, "check=\"all\"", items,
                "<ind:subexpression datatype=\"int\" var_ref=\"oval:org.test:var:1\" var_check=\"at least one\"/>")
            .check(2, "check=\"all\"", items,
                "<ind:subexpression datatype=\"int\" var_ref=\"oval:org.test:var:1\" var_check=\"all\"/>")
            .check(3, "check=\"all\"", "<ind:filepath var_ref=\"oval:org.test:var:2\"/>"
                + "<ind:pattern operation=\"pattern match\">^name=</ind:pattern><ind:instance datatype=\"int\">1</ind:instance>")
            .check(4, "check=\"all\"", items, "<ind:subexpression var_ref=\"oval:org.test:var:3\"/>")
            .check(5, "check=\"all\"", object("^name=(.+)$"),
                "<ind:subexpression operation=\"pattern match\" var_ref=\"oval:org.test:var:4\"/>")
            .variable("<constant_variable id=\"oval:org.test:var:1\" version=\"1\" datatype=\"int\" comment=\"c\">"
                + "<value>1</value><value>2</value><value>3</value></constant_variable>")
            .variable("<external_variable id=\"oval:org.test:var:2\" version=\"1\" datatype=\"string\" comment=\"file\"/>")
            .variable("<external_variable id=\"oval:org.test:var:3\" version=\"1\" datatype=\"string\" comment=\"unset\"/>")
            .variable("<constant_variable id=\"oval:org.test:var:4\" version=\"1\" datatype=\"string\" comment=\"p\">"
                + "<value>^[[:upper:]]</value></constant_variable>");

        // Only var 2 gets a value, the data file's path, so check 3 finds name= in it while the
        // unset var 3 makes check 4 an ERROR.
        Map<String, String> externals = Map.of("oval:org.test:var:2", m_dir.resolve("target/data.conf").toString());
        assertEquals(expected(PASS, FAIL, PASS, ERROR, PASS), run(oval, externals));
    }

    @Test
    void criteriaOperatorsNegateAndApplicability() throws Exception
    {
        // Test 1 is true (a= lines exist and there is no state), test 2 false (the missing file)
        // and test 3 an error (its state needs the unset external var 1); the definitions then
        // combine these known values.
        String isTrue = criterion(1, "");
        String isFalse = criterion(2, "");
        String isError = criterion(3, "");
        // test is used rather than check so that definitions 1 to 9 carry criteria of their own.
        // OR of true and false passes; ONE of two trues fails; XOR of three trues passes, an odd
        // count; a negated false criterion makes the AND true; negating AND of true and false
        // passes; a false applicability check gives NOT_APPLICABLE; false decides AND despite an
        // error, while OR of error and false stays ERROR; a true vulnerability definition fails.
        Oval oval = new Oval()
            .test(1, "check=\"all\"", object("^a="))
            .test(2, "check=\"all\"", MISSING_FILE)
            .test(3, "check=\"all\"", object("^a=(\\d)$"), "<ind:subexpression var_ref=\"oval:org.test:var:1\"/>")
            .variable("<external_variable id=\"oval:org.test:var:1\" version=\"1\" datatype=\"string\" comment=\"unset\"/>")
            .definition(1, "compliance", "<criteria operator=\"OR\">" + isTrue + isFalse + "</criteria>")
            .definition(2, "compliance", "<criteria operator=\"ONE\">" + isTrue + isTrue + "</criteria>")
            .definition(3, "compliance", "<criteria operator=\"XOR\">" + isTrue + isTrue + isTrue + "</criteria>")
            .definition(4, "compliance", "<criteria>" + isTrue + criterion(2, " negate=\"true\"") + "</criteria>")
            .definition(5, "compliance", "<criteria><criteria negate=\"true\">" + isTrue + isFalse + "</criteria></criteria>")
            .definition(6, "compliance", "<criteria>" + criterion(2, " applicability_check=\"true\"") + isTrue + "</criteria>")
            .definition(7, "compliance", "<criteria operator=\"AND\">" + isError + isFalse + "</criteria>")
            .definition(8, "compliance", "<criteria operator=\"OR\">" + isError + isFalse + "</criteria>")
            .definition(9, "vulnerability", "<criteria>" + isTrue + "</criteria>");

        assertEquals(expected(PASS, FAIL, PASS, PASS, PASS, NOT_APPLICABLE, FAIL, ERROR, FAIL), run(oval, Map.of()));
    }

    /**
     * Translate and load the document's checks and run each definition on target/data.conf.
     */
    private Map<Integer, PolicyCheckResultType> run(Oval oval, Map<String, String> externalValues) throws Exception
    {
        // createDirectories accepts an existing folder; the data file is written before loading so
        // the checks' paths point at it.
        Path target = Files.createDirectories(m_dir.resolve("target"));
        Files.writeString(target.resolve("data.conf"), DATA);
        // toXml replaces every DIR with the target folder, so the document names the file just
        // written.
        Map<String, PolicyCheck> checks = OvalPolicyCheckTest.loadChecks(m_dir, oval.toXml(target.toString()));
        // Checks run on this machine; externalValues supply external variable values by id, and
        // checks::get lets a definition resolve the tests and checks it refers to.
        PolicyCheckContext context = new PolicyCheckContext(new LocalRemoteExecutionService(), null, externalValues, checks::get);
        Map<Integer, PolicyCheckResultType> results = new TreeMap<>();
        // m_definitionCount is the highest definition number, so every number from 1 up to it must
        // have a definition.
        for (int definition = 1; definition <= oval.m_definitionCount; ++definition)
        {
            PolicyCheck check = checks.get(OvalPolicyCheckTest.checkID("def:" + definition));
            results.put(definition, PolicyCheckEvaluator.evaluate(check, context).getPolicyResultType());
        }
        return results;
    }

    /**
     * Argument i becomes definition i + 1, matching the keys run produces: expected(PASS, FAIL)
     * gives {1=PASS, 2=FAIL}.
     */
    private static Map<Integer, PolicyCheckResultType> expected(PolicyCheckResultType... results)
    {
        Map<Integer, PolicyCheckResultType> expected = new TreeMap<>();
        for (int index = 0; index < results.length; ++index)
        {
            expected.put(index + 1, results[index]);
        }
        return expected;
    }

    /** The body of an object: every match of a pattern in the data file. */
    private static String object(String pattern)
    {
        // An instance greater than or equal to 1 selects every matching line, not only the first,
        // so a=1, a=2 and a=3 all become items.
        return FILE + "<ind:pattern operation=\"pattern match\">" + pattern + "</ind:pattern>"
            + "<ind:instance datatype=\"int\" operation=\"greater than or equal\">1</ind:instance>";
    }

    private static String criterion(int test, String attributes)
    {
        // The attributes are inserted inside the tag, so a non-empty value needs a leading space.
        return "<criterion test_ref=\"oval:org.test:tst:" + test + "\"" + attributes + "/>";
    }

    /**
     * An OVAL 5.11 document of textfilecontent54 tests; DIR in its text stands for the folder of
     * the data file.
     */
    private static class Oval
    {
        /** Test n and definition n holding it alone. */
        Oval check(int n, String testAttributes, String objectBody, String... stateBodies)
        {
            // Definition n gets class compliance and criteria holding only the criterion for test
            // n.
            return test(n, testAttributes, objectBody, stateBodies)
                .definition(n, "compliance", "<criteria>" + criterion(n, "") + "</criteria>");
        }

        /** Check n (check="all") of every match of a pattern against one subexpression state. */
        Oval subexpression(int n, String pattern, String attributes, String value)
        {
            // The attributes are spliced into the subexpression tag, so they start with a space.
            return check(n, "check=\"all\"", object(pattern), "<ind:subexpression" + attributes + ">" + value + "</ind:subexpression>");
        }

        Oval test(int n, String testAttributes, String objectBody, String... stateBodies)
        {
            // The test refers to object n, so each n may be added only once; its states follow as
            // new elements referred to by id, and the test element is closed only after them.
            m_tests.append("<ind:textfilecontent54_test id=\"oval:org.test:tst:").append(n)
                .append("\" version=\"1\" comment=\"t\" ").append(testAttributes).append(">")
                .append("<ind:object object_ref=\"oval:org.test:obj:").append(n).append("\"/>");
            m_objects.append("<ind:textfilecontent54_object id=\"oval:org.test:obj:").append(n).append("\" version=\"1\">")
                .append(objectBody).append("</ind:textfilecontent54_object>");
            for (String stateBody : stateBodies)
            {
                // Pre-increment makes the first state ste:1, and the count runs across the whole
                // document.
                ++m_stateCount;
                m_tests.append("<ind:state state_ref=\"oval:org.test:ste:").append(m_stateCount).append("\"/>");
                m_states.append("<ind:textfilecontent54_state id=\"oval:org.test:ste:").append(m_stateCount)
                    .append("\" version=\"1\">").append(stateBody).append("</ind:textfilecontent54_state>");
            }
            m_tests.append("</ind:textfilecontent54_test>");
            return this;
        }

        Oval definition(int n, String ovalClass, String criteria)
        {
            // Keeps the highest number rather than a count, so definitions may be added in any
            // order as long as none is left out.
            m_definitionCount = Math.max(m_definitionCount, n);
            m_definitions.append("<definition id=\"oval:org.test:def:").append(n).append("\" version=\"1\" class=\"")
                .append(ovalClass).append("\"><metadata><title>d</title><description>d</description></metadata>")
                .append(criteria).append("</definition>");
            return this;
        }

        Oval variable(String variable)
        {
            m_variables.append(variable);
            return this;
        }

        String toXml(String dir)
        {
            // Sections are joined as definitions, tests, objects, states, variables; states and
            // variables appear only when something was added. The final replace changes every DIR
            // in the text, patterns and variable values included.
            return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<oval_definitions xmlns=\"http://oval.mitre.org/XMLSchema/oval-definitions-5\""
                + " xmlns:oval=\"http://oval.mitre.org/XMLSchema/oval-common-5\""
                + " xmlns:ind=\"http://oval.mitre.org/XMLSchema/oval-definitions-5#independent\">"
                + "<generator><oval:schema_version>5.11.1</oval:schema_version>"
                + "<oval:timestamp>2024-01-01T00:00:00</oval:timestamp></generator>"
                + "<definitions>" + m_definitions + "</definitions><tests>" + m_tests + "</tests>"
                + "<objects>" + m_objects + "</objects>" + (m_states.length() == 0 ? "" : "<states>" + m_states + "</states>")
                + (m_variables.length() == 0 ? "" : "<variables>" + m_variables + "</variables>")
                + "</oval_definitions>").replace("DIR", dir);
        }

        /**
         * Each kind of element has its own buffer because test adds a test, an object and states
         * at once, while the document groups them by kind.
         */
        private final StringBuilder m_definitions = new StringBuilder();
        private final StringBuilder m_tests = new StringBuilder();
        private final StringBuilder m_objects = new StringBuilder();
        private final StringBuilder m_states = new StringBuilder();
        private final StringBuilder m_variables = new StringBuilder();
        private int m_stateCount;
        private int m_definitionCount;
    }

    private static final String FILE = "<ind:filepath>DIR/data.conf</ind:filepath>";
    /**
     * A file that run never writes, so the object finds no item.
     */
    private static final String MISSING_FILE = "<ind:filepath>DIR/missing.conf</ind:filepath>"
        + "<ind:pattern operation=\"pattern match\">.</ind:pattern><ind:instance datatype=\"int\">1</ind:instance>";
    /**
     * Each line is read by a pattern in the tests: a=1 to a=3 give three items, the rest give one
     * typed value each.
     */
    private static final String DATA = "a=1\na=2\na=3\ncount=10\nname=Alice\nversion=1.10\nrpm=0:1.2-3.el8\n"
        + "flag=true\nratio=2.5\naddr=192.168.1.20\n";
}
