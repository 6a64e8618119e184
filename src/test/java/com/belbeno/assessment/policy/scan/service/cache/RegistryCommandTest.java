package com.belbeno.assessment.policy.scan.service.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belbeno.assessment.policy.scan.service.cache.windows.registry.CachedWindowsRegistryKey;
import com.belbeno.winreg.IRegistryKey;
import com.belbeno.winreg.IRegistryValue;
import com.belbeno.winreg.InMemoryWindowsRegistryService;
import com.belbeno.winreg.RegistryException;
import com.belbeno.winreg.ValueNotFoundException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The registry command of the start: a key read through WindowsRegistryKeyCache over the registry
 * loaded from a .reg export, the cache closed with a log sink on the way out.
 */
class RegistryCommandTest
{
    private static final String KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Test";

    @Test
    void keysAndValuesReadThroughTheCache(@TempDir File dir) throws Exception
    {
        File reg = new File(dir, "test.reg");
        // As regedit exports it: UTF-16LE with a byte order mark.
        Files.write(reg.toPath(), ("\uFEFFWindows Registry Editor Version 5.00\r\n\r\n[" + KEY + "]\r\n"
                + "@=\"default\"\r\n\"Path\"=\"C:\\\\Program Files\\\\Test\"\r\n\"Enabled\"=dword:00000001\r\n\r\n["
                + KEY + "\\Sub]\r\n").getBytes(StandardCharsets.UTF_16LE));

        List<String> out = new ArrayList<>();
        run(reg, KEY, null, out);
        assertEquals(List.of("Sub\\", "@ (REG_SZ) = default", "Enabled (REG_DWORD) = 1", "Path (REG_SZ) = C:\\Program Files\\Test",
                "Closed Windows Registry cache with 1 key(s), 3 value(s), 1 key name(s), and 3 value name(s)."), out);

        out.clear();
        run(reg, KEY.toLowerCase(), "enabled", out);
        assertEquals(List.of("Enabled (REG_DWORD) = 1",
                "Closed Windows Registry cache with 1 key(s), 1 value(s), 0 key name(s), and 1 value name(s)."), out);

        out.clear();
        ValueNotFoundException missingValue = assertThrows(ValueNotFoundException.class, () -> run(reg, KEY, "Missing", out));
        assertEquals(KEY + "\\Missing did not exist.", missingValue.getMessage());
        assertEquals(List.of("Closed Windows Registry cache with 1 key(s), 0 value(s), 0 key name(s), and 1 value name(s)."), out);

        out.clear();
        RegistryException missingKey = assertThrows(RegistryException.class, () -> run(reg, KEY + "\\Nope", null, out));
        assertEquals("The key " + KEY + "\\Nope does not exist.", missingKey.getMessage());
        assertEquals(1, out.size());
    }

    /**
     * What the start does for "registry FILE KEY [VALUE]"; printed lines and the log go to out.
     */
    private static void run(File regFile, String keyPath, String valueName, List<String> out) throws Exception
    {
        InMemoryWindowsRegistryService registry = InMemoryWindowsRegistryService.load(regFile);
        IRegistryKey key = InMemoryWindowsRegistryService.key(keyPath);
        WindowsRegistryKeyCache cache = new WindowsRegistryKeyCache();
        try
        {
            CachedWindowsRegistryKey cachedKey = cache.addCachedResource(key, new CachedWindowsRegistryKey(key));
            if (valueName != null)
            {
                out.add(format(cachedKey.getValue(registry, valueName.equals("@") ? "" : valueName)));
            }
            else
            {
                for (Iterator<String> names = cachedKey.enumerateKeyNames(registry); names.hasNext();)
                {
                    out.add(names.next() + "\\");
                }
                for (Iterator<String> names = cachedKey.enumerateValueNames(registry); names.hasNext();)
                {
                    out.add(format(cachedKey.getValue(registry, names.next())));
                }
            }
        }
        finally
        {
            cache.close((level, source, message, cause) -> out.add(message));
        }
    }

    private static String format(IRegistryValue value)
    {
        return (value.getName().isEmpty() ? "@" : value.getName()) + " (" + value.getType() + ") = " + value.getData();
    }
}
