package com.belbeno.winreg;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Stand-in for the Windows registry of a target host: an in-memory registry loaded from a file in
 * the .reg export format (a "REGEDIT4" or "Windows Registry Editor Version 5.00" header,
 * "[HKEY_...\Key]" sections, and "name"="string", "name"=dword:00000001, "name"=hex(N):01,02,...
 * and @=... value lines). Names are case-insensitive as in the registry. A missing value throws
 * ValueNotFoundException; asking about the values or subkeys of a missing key throws
 * RegistryException.
 */
public class InMemoryWindowsRegistryService implements IWindowsRegistryService
{
    /**
     * Loads the registry from a .reg export (UTF-16 with a byte order mark, as regedit writes
     * version 5 files, or UTF-8).
     *
     * @throws IOException if the file cannot be read or is not in the .reg format; the message
     *             names the offending line.
     */
    public static InMemoryWindowsRegistryService load(File regFile) throws IOException
    {
        byte[] bytes = Files.readAllBytes(regFile.toPath());
        Charset charset = (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE)
                ? StandardCharsets.UTF_16LE : StandardCharsets.UTF_8;
        String text = new String(bytes, charset).replace("\uFEFF", "");
        InMemoryWindowsRegistryService registry = new InMemoryWindowsRegistryService();
        String[] lines = text.split("\r?\n", -1);
        int first = 0;
        while (first < lines.length && lines[first].trim().isEmpty())
        {
            first++;
        }
        if (first == lines.length || !HEADERS.contains(lines[first].trim()))
        {
            throw new IOException(regFile + " is not a registry export: it does not start with \"REGEDIT4\" or \""
                    + "Windows Registry Editor Version 5.00\".");
        }
        Node section = null;
        for (int i = first + 1; i < lines.length; i++)
        {
            int lineNumber = i + 1;
            String line = lines[i].trim();
            // hex data goes on over lines that end with a backslash
            while (line.endsWith("\\") && !line.startsWith("[") && i + 1 < lines.length)
            {
                line = line.substring(0, line.length() - 1) + lines[++i].trim();
            }
            if (line.isEmpty() || line.startsWith(";"))
            {
                continue;
            }
            try
            {
                if (line.startsWith("[") && line.endsWith("]"))
                {
                    section = registry.addKey(key(line.substring(1, line.length() - 1)));
                }
                else if (section == null)
                {
                    throw new IllegalArgumentException("a value comes before any [key] section");
                }
                else
                {
                    Value value = parseValue(line);
                    section.m_values.put(value.m_name, value);
                }
            }
            catch (IllegalArgumentException e)
            {
                throw new IOException(regFile + ", line " + lineNumber + ": " + e.getMessage() + ": " + line);
            }
        }
        return registry;
    }

    /**
     * The key of a full path such as "HKEY_LOCAL_MACHINE\SOFTWARE\Vendor".
     *
     * @throws IllegalArgumentException if the path does not start with a root key (hive).
     */
    public static IRegistryKey key(String fullName)
    {
        Key key = null;
        for (String name : fullName.split("\\\\"))
        {
            if (name.isEmpty())
            {
                throw new IllegalArgumentException("empty key name in " + fullName);
            }
            if (key == null && !HIVES.contains(name.toUpperCase(Locale.ROOT)))
            {
                throw new IllegalArgumentException("unknown root key " + name + " (expected one of " + HIVES + ")");
            }
            key = new Key(key, name);
        }
        if (key == null)
        {
            throw new IllegalArgumentException("empty key path");
        }
        return key;
    }

    @Override
    public IRegistryValue getValue(IRegistryKey key, String valueName) throws RegistryException
    {
        IRegistryValue value = existing(key).m_values.get(valueName);
        if (value == null)
        {
            throw new ValueNotFoundException(key.getFullName() + '\\' + valueName + " did not exist.");
        }
        return value;
    }

    @Override
    public boolean doesKeyExist(IRegistryKey key)
    {
        return m_keys.containsKey(id(key));
    }

    @Override
    public boolean doesValueExist(IRegistryKey key, String valueName)
    {
        Node node = m_keys.get(id(key));
        return node != null && node.m_values.containsKey(valueName);
    }

    @Override
    public int getSubKeyCount(IRegistryKey key) throws RegistryException
    {
        return existing(key).m_subKeys.size();
    }

    @Override
    public int getValueCount(IRegistryKey key) throws RegistryException
    {
        return existing(key).m_values.size();
    }

    @Override
    public Iterator<String> getSubKeyNames(IRegistryKey key) throws RegistryException
    {
        return new ArrayList<>(existing(key).m_subKeys).iterator();
    }

    @Override
    public Iterator<String> getValueNames(IRegistryKey key) throws RegistryException
    {
        return new ArrayList<>(existing(key).m_values.keySet()).iterator();
    }

    private Node existing(IRegistryKey key) throws RegistryException
    {
        Node node = m_keys.get(id(key));
        if (node == null)
        {
            throw new RegistryException("The key " + key.getFullName() + " does not exist.");
        }
        return node;
    }

    /**
     * Adds the key and any missing parents; returns the key's node.
     */
    private Node addKey(IRegistryKey key)
    {
        Node node = m_keys.get(id(key));
        if (node == null)
        {
            node = new Node();
            m_keys.put(id(key), node);
            if (key.getParent() != null)
            {
                addKey(key.getParent()).m_subKeys.add(key.getName());
            }
        }
        return node;
    }

    private static String id(IRegistryKey key)
    {
        return key.getFullName().toUpperCase(Locale.ROOT);
    }

    /**
     * Parses a value line: a quoted name or @, '=', then "string", dword:hhhhhhhh, hex:.. or hex(N):...
     */
    private static Value parseValue(String line)
    {
        int[] end = new int[1];
        String name;
        if (line.startsWith("@"))
        {
            name = "";
            end[0] = 1;
        }
        else if (line.startsWith("\""))
        {
            name = unquote(line, end);
        }
        else
        {
            throw new IllegalArgumentException("a value line starts with a quoted name or @");
        }
        if (end[0] >= line.length() || line.charAt(end[0]) != '=')
        {
            throw new IllegalArgumentException("'=' expected after the value name");
        }
        String data = line.substring(end[0] + 1).trim();
        if (data.startsWith("\""))
        {
            String string = unquote(data, end);
            if (end[0] != data.length())
            {
                throw new IllegalArgumentException("text after the closing quote");
            }
            return new Value(name, "REG_SZ", string);
        }
        if (data.regionMatches(true, 0, "dword:", 0, 6) && data.length() == 14)
        {
            return new Value(name, "REG_DWORD", Long.toString(Long.parseLong(data.substring(6), 16)));
        }
        int colon = data.indexOf(':');
        String type = colon < 0 ? null : HEX_TYPES.get(data.substring(0, colon).toLowerCase(Locale.ROOT));
        if (type == null)
        {
            throw new IllegalArgumentException("unsupported value data (expected \"string\", dword:, hex: or hex(N):)");
        }
        String hex = data.substring(colon + 1).replace(" ", "");
        if (!hex.matches("([0-9a-fA-F]{2}(,[0-9a-fA-F]{2})*)?"))
        {
            throw new IllegalArgumentException("malformed hex data");
        }
        return new Value(name, type, hex.toLowerCase(Locale.ROOT));
    }

    /**
     * The text of the quoted string at the start of s, with \\ and \" unescaped; end[0] is set to
     * the index after the closing quote.
     */
    private static String unquote(String s, int[] end)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '"')
            {
                end[0] = i + 1;
                return sb.toString();
            }
            if (c == '\\' && i + 1 < s.length())
            {
                c = s.charAt(++i);
            }
            sb.append(c);
        }
        throw new IllegalArgumentException("unterminated quoted string");
    }

    private static final Set<String> HEADERS = Set.of("REGEDIT4", "Windows Registry Editor Version 5.00");

    private static final Set<String> HIVES = new TreeSet<>(List.of("HKEY_CLASSES_ROOT", "HKEY_CURRENT_CONFIG",
            "HKEY_CURRENT_USER", "HKEY_LOCAL_MACHINE", "HKEY_USERS"));

    /** The .reg hex data prefixes and the registry types they hold. */
    private static final Map<String, String> HEX_TYPES = Map.of("hex", "REG_BINARY", "hex(0)", "REG_NONE",
            "hex(2)", "REG_EXPAND_SZ", "hex(7)", "REG_MULTI_SZ", "hex(b)", "REG_QWORD");

    /** Keys by upper-cased full name. */
    private final Map<String, Node> m_keys = new HashMap<>();

    private static final class Node
    {
        private final Map<String, Value> m_values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        private final Set<String> m_subKeys = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * A registry key; equal to another key of the same full name, whatever the case.
     */
    private static final class Key implements IRegistryKey
    {
        Key(Key parent, String name)
        {
            m_parent = parent;
            m_name = name;
        }

        @Override
        public String getName()
        {
            return m_name;
        }

        @Override
        public String getFullName()
        {
            return m_parent == null ? m_name : m_parent.getFullName() + '\\' + m_name;
        }

        @Override
        public IRegistryKey getParent()
        {
            return m_parent;
        }

        @Override
        public boolean equals(Object obj)
        {
            return obj instanceof IRegistryKey && getFullName().equalsIgnoreCase(((IRegistryKey) obj).getFullName());
        }

        @Override
        public int hashCode()
        {
            return getFullName().toUpperCase(Locale.ROOT).hashCode();
        }

        @Override
        public String toString()
        {
            return getFullName();
        }

        private final Key m_parent;
        private final String m_name;
    }

    private static final class Value implements IRegistryValue
    {
        Value(String name, String type, String data)
        {
            m_name = name;
            m_type = type;
            m_data = data;
        }

        @Override
        public String getName()
        {
            return m_name;
        }

        @Override
        public String getType()
        {
            return m_type;
        }

        @Override
        public String getData()
        {
            return m_data;
        }

        private final String m_name;
        private final String m_type;
        private final String m_data;
    }
}
