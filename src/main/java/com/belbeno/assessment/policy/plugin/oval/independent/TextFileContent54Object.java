/*
 * Parses a textfilecontent54 object element into a map of its five entities and a set of regex
 * flags, then collects items from a target in two phases. collect first gathers every file that
 * the file entities find through the file-system service. It then reads each distinct file once
 * and runs every resolved pattern over its whole content, making one TextFileContentItem per match
 * whose ordinal the instance entity accepts. The entities' variables must already be in the check
 * context before collect runs; the test calls addQueries first and loads the variables it lists.
 */
package com.belbeno.assessment.policy.plugin.oval.independent;

import com.belbeno.assessment.policy.plugin.oval.OvalObjectAttributes;
import com.belbeno.assessment.policy.plugin.oval.common.OVALUnixFileSystemAccessService.FileSearchResult;
import com.belbeno.assessment.policy.plugin.oval.common.OvalBooleanEnumeration;
import com.belbeno.assessment.policy.plugin.oval.entity.OvalEntityFieldFactory;
import com.belbeno.assessment.policy.plugin.oval.entity.OvalEntityStateSimpleBaseType;
import com.belbeno.framework.plugin.ICheckParseContext;
import com.belbeno.framework.plugin.oval.OvalCheckContext;
import com.belbeno.framework.plugin.oval.common.OvalDataTypeEnumeration;
import com.belbeno.framework.plugin.oval.result.OvalItem;
import com.belbeno.framework.plugin.oval.result.OvalItemEntity;
import com.belbeno.framework.plugin.oval.result.OvalStatusEnumeration;
import com.belbeno.framework.plugin.vulnck.QueryCollection;
import com.belbeno.plugin.oval.common.IOvalFileSearchCallback;
import com.belbeno.plugin.oval.common.IOvalFileSystemAccessService;
import com.belbeno.plugin.vulnck.CheckParseException;
import com.belbeno.plugin.vulnck.TestException;
import com.belbeno.plugin.vulnck.TestParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The OVAL textfilecontent54_object: the matches of a pattern in the files named by a filepath,
 * or by a path and a filename. Its entities may refer to variables; the multiline, ignore_case
 * and singleline behaviors set the pattern's flags.
 */
public class TextFileContent54Object extends OvalObjectAttributes {

    /**
     * Children are read in document order, and text and comment nodes are skipped. An unknown
     * child or a repeated entity fails the parse.
     */
    public TextFileContent54Object(ICheckParseContext parseContext, Element element) throws CheckParseException {
        super(parseContext, element);
        boolean multiline = true;
        boolean ignoreCase = false;
        boolean singleline = false;
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (!(child instanceof Element)) {
                continue;
            }
            String name = child.getNodeName();
            // parseBehavior returns its third argument when the attribute is absent. A second
            // behaviors element therefore overrides only the attributes it sets and keeps the
            // values so far.
            if (BEHAVIORS_ELEMENT.equals(name)) {
                multiline = parseBehavior((Element) child, "multiline", multiline);
                ignoreCase = parseBehavior((Element) child, "ignore_case", ignoreCase);
                singleline = parseBehavior((Element) child, "singleline", singleline);
            } else if (ENTITY_NAMES.contains(name)) {
                // put returns the earlier entity stored under that name, so a non-null result
                // means the entity was given twice.
                if (m_entities.put(name, OvalEntityFieldFactory.parseEntity((Element) child)) != null) {
                    throw new TestParseException("OVAL object entity repeated: " + name, element);
                }
            } else {
                throw new TestParseException("OVAL textfilecontent54 object child not supported: " + name, element);
            }
        }
        // Exactly one way of naming files must be used. Filepath alone passes, and path with
        // filename passes. Filepath with path fails on the second clause. Path without filename
        // makes byFilepath and byPath both false, hence equal, so it fails. Pattern and instance
        // are always required.
        boolean byFilepath = m_entities.containsKey(FILEPATH);
        boolean byPath = m_entities.containsKey(PATH) && m_entities.containsKey(FILENAME);
        if (byFilepath == byPath || byFilepath && (m_entities.containsKey(PATH) || m_entities.containsKey(FILENAME))
                || !m_entities.containsKey(PATTERN) || !m_entities.containsKey(INSTANCE)) {
            throw new TestParseException("OVAL textfilecontent54 object needs a filepath or a path and a filename, a pattern and an instance.", element);
        }
        // For example, ignore_case="true" with the other defaults gives MULTILINE |
        // CASE_INSENSITIVE, that is 8 | 2 = 10. Singleline adds DOTALL, so that . also matches
        // line terminators.
        m_patternFlags = (multiline ? Pattern.MULTILINE : 0) | (ignoreCase ? Pattern.CASE_INSENSITIVE : 0)
                | (singleline ? Pattern.DOTALL : 0);
    }

    @Override
    public String getObjectProofName() {
        return getName();
    }

    /**
     * Add the queries of the variables the entities refer to.
     */
    public void addQueries(QueryCollection queryCollection) {
        // Every entity is asked, pattern and instance included, since any of them may refer to a
        // variable.
        for (OvalEntityStateSimpleBaseType<?> entity : m_entities.values()) {
            entity.addQueries(queryCollection);
        }
    }

    /**
     * Collect the items on a target: the files found for each value of the file entities that
     * match those entities, read in full, and each match of each pattern value whose instance (1
     * for the first match in a file) matches the instance entity.
     *
     * @throws TestException if an entity's variable cannot be resolved.
     * @throws IOException if the target cannot be searched or a file cannot be read.
     */
    public List<OvalItem> collect(OvalCheckContext checkContext, IOvalFileSystemAccessService fileSystem)
            throws TestException, IOException {
        List<FileSearchResult> found = new ArrayList<>();
        // The callback only buffers results; reading and matching happen after all the search
        // loops have run.
        IOvalFileSearchCallback callback = result -> found.add((FileSearchResult) result);
        if (m_entities.containsKey(FILEPATH)) {
            OvalEntityStateSimpleBaseType<?> filepath = m_entities.get(FILEPATH);
            // Each resolved value of the entity is a separate search with that entity's operation,
            // so a filepath with two values runs two searches.
            for (Object value : filepath.resolve(checkContext)) {
                fileSystem.findFiles(value.toString(), filepath.getOperation(), null, null, null, null, -1, null,
                        null, null, null, callback);
            }
        } else {
            OvalEntityStateSimpleBaseType<?> path = m_entities.get(PATH);
            OvalEntityStateSimpleBaseType<?> filename = m_entities.get(FILENAME);
            // Every pair of path and filename values is searched, so two paths and three filenames
            // make six searches.
            for (Object pathValue : path.resolve(checkContext)) {
                for (Object filenameValue : filename.resolve(checkContext)) {
                    fileSystem.findFiles(null, null, pathValue.toString(), path.getOperation(), filenameValue.toString(),
                            filename.getOperation(), -1, null, null, null, null, callback);
                }
            }
        }

        List<OvalItem> items = new ArrayList<>();
        // A file found by several searches is handled once. The LinkedHashSet rejects repeats and
        // keeps the order of first discovery, even for a file that then fails matchesFile.
        Set<String> filepaths = new LinkedHashSet<>();
        for (FileSearchResult file : found) {
            // Only the first occurrence reaches matchesFile, which tests the found names against
            // the entities' own matches before the file is read.
            if (filepaths.add(file.getFilepath()) && matchesFile(checkContext, file)) {
                String content = fileSystem.getFileContent(file.getFilepath(), MAX_FILE_SIZE);
                // Each resolved pattern value is a separate regex over the same content. Instance
                // numbering restarts per pattern, so two patterns in one file each have their own
                // instance 1.
                for (Object pattern : m_entities.get(PATTERN).resolve(checkContext)) {
                    collectMatches(checkContext, file, pattern.toString(), content, items);
                }
            }
        }
        return items;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal objects hash alike.
        return Objects.hash(super.hashCode(), m_entities, m_patternFlags);
    }

    @Override
    public boolean equals(Object anObject) {
        // On top of base equality, both the entity maps and the pattern flags must match.
        return super.equals(anObject) && anObject instanceof TextFileContent54Object
                && m_entities.equals(((TextFileContent54Object) anObject).m_entities)
                && m_patternFlags == ((TextFileContent54Object) anObject).m_patternFlags;
    }

    /**
     * With filepath the whole path is compared; otherwise the directory and the file name must
     * each match their own entity.
     */
    private boolean matchesFile(OvalCheckContext checkContext, FileSearchResult file) throws TestException {
        if (m_entities.containsKey(FILEPATH)) {
            return matches(checkContext, FILEPATH, file.getFilepath());
        }
        return matches(checkContext, PATH, file.getPath()) && matches(checkContext, FILENAME, file.getFilename());
    }

    /**
     * Wraps the found value as an existing string item entity, so the state entity tests it the
     * same way it tests a collected item.
     */
    private boolean matches(OvalCheckContext checkContext, String name, String value) throws TestException {
        return m_entities.get(name).matches(checkContext,
                new OvalItemEntity(name, OvalDataTypeEnumeration.STRING, OvalStatusEnumeration.EXISTS, value));
    }

    private void collectMatches(OvalCheckContext checkContext, FileSearchResult file, String pattern, String content,
            List<OvalItem> items) throws TestException {
        // The pattern is compiled per file and per value. An invalid regex throws the unchecked
        // PatternSyntaxException, which propagates out of collect.
        Matcher matcher = Pattern.compile(pattern, m_patternFlags).matcher(content);
        // instance counts every match, accepted or not, so it stays the match's ordinal. With
        // three matches and an instance entity equal to 2, only the second match becomes an item,
        // and its instance is 2.
        int instance = 0;
        while (matcher.find()) {
            ++instance;
            if (!m_entities.get(INSTANCE).matches(checkContext, new OvalItemEntity(INSTANCE, OvalDataTypeEnumeration.INT,
                    OvalStatusEnumeration.EXISTS, Integer.toString(instance)))) {
                continue;
            }
            TextFileContentItem item = new TextFileContentItem();
            // Every item carries both the filepath and the split path and filename, whichever form
            // the object used, so states can test either form.
            addEntity(item, FILEPATH, OvalDataTypeEnumeration.STRING, file.getFilepath());
            addEntity(item, PATH, OvalDataTypeEnumeration.STRING, file.getPath());
            addEntity(item, FILENAME, OvalDataTypeEnumeration.STRING, file.getFilename());
            addEntity(item, PATTERN, OvalDataTypeEnumeration.STRING, pattern);
            addEntity(item, INSTANCE, OvalDataTypeEnumeration.INT, Integer.toString(instance));
            addEntity(item, "text", OvalDataTypeEnumeration.STRING, matcher.group());
            // Group 0 is the text entity above, and groups 1 and up become subexpression entities
            // in group order. A group that took no part in the match returns null and is left out,
            // so an item can hold fewer subexpressions than the pattern has groups.
            for (int group = 1; group <= matcher.groupCount(); ++group) {
                if (matcher.group(group) != null) {
                    addEntity(item, "subexpression", OvalDataTypeEnumeration.STRING, matcher.group(group));
                }
            }
            items.add(item);
        }
    }

    private static void addEntity(OvalItem item, String name, OvalDataTypeEnumeration dataType, String value) {
        item.addEntity(name, dataType, OvalStatusEnumeration.EXISTS, value);
    }

    /**
     * A missing attribute keeps the default. A present attribute gives true only when it parses to
     * TRUE; any other parsed value gives false.
     */
    private static boolean parseBehavior(Element behaviors, String name, boolean defaultValue) throws TestParseException {
        Attr attribute = behaviors.getAttributeNode(name);
        return attribute == null ? defaultValue
                : OvalBooleanEnumeration.parseNodeValue(attribute, behaviors) == OvalBooleanEnumeration.TRUE;
    }

    private static final String BEHAVIORS_ELEMENT = "behaviors";
    private static final String FILEPATH = "filepath";
    private static final String PATH = "path";
    private static final String FILENAME = "filename";
    private static final String PATTERN = "pattern";
    private static final String INSTANCE = "instance";
    private static final Set<String> ENTITY_NAMES = Set.of(FILEPATH, PATH, FILENAME, PATTERN, INSTANCE);
    /** The most bytes of a file that are read. */
    private static final int MAX_FILE_SIZE = 16 * 1024 * 1024;

    /**
     * Entities keyed by element name. After construction the map holds filepath, or path and
     * filename, plus pattern and instance, each at most once.
     */
    private final Map<String, OvalEntityStateSimpleBaseType<?>> m_entities = new HashMap<>();
    /**
     * The flags passed to every Pattern.compile, built once from the behaviors; they also take
     * part in equality.
     */
    private final int m_patternFlags;
}
