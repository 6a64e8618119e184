package com.belbeno.assessment.policy.scan.service.cache;

import static com.belbeno.assessment.policy.console.ConsoleContent.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.assessment.policy.console.ConsoleContent.Run;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start's registry command: a key read through WindowsRegistryKeyCache over the registry
 * loaded from a .reg export, the cache closed with a log sink (its statistics line) on the way out.
 */
class RegistryCommandTest
{
    private static final String KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Test";
    private static final String NL = System.lineSeparator();

    @Test
    void keysAndValuesReadThroughTheCache(@TempDir File dir) throws Exception
    {
        File reg = new File(dir, "test.reg");
        // As regedit exports it: UTF-16LE with a byte order mark.
        Files.write(reg.toPath(), ("\uFEFFWindows Registry Editor Version 5.00\r\n\r\n[" + KEY + "]\r\n"
                + "@=\"default\"\r\n\"Path\"=\"C:\\\\Program Files\\\\Test\"\r\n\"Enabled\"=dword:00000001\r\n\r\n["
                + KEY + "\\Sub]\r\n").getBytes(StandardCharsets.UTF_16LE));
        Path store = dir.toPath().resolve("store");

        Run key = run(store, "registry", reg.getPath(), KEY);
        assertEquals(0, key.exit(), key.err());
        assertEquals("Sub\\" + NL + "@ (REG_SZ) = default" + NL + "Enabled (REG_DWORD) = 1" + NL + "Path (REG_SZ) = C:\\Program Files\\Test" + NL
                + "Closed Windows Registry cache with 1 key(s), 3 value(s), 1 key name(s), and 3 value name(s)." + NL, key.out());

        Run value = run(store, "registry", reg.getPath(), KEY.toLowerCase(), "enabled");
        assertEquals(0, value.exit(), value.err());
        assertEquals("Enabled (REG_DWORD) = 1" + NL
                + "Closed Windows Registry cache with 1 key(s), 1 value(s), 0 key name(s), and 1 value name(s)." + NL, value.out());

        Run missing = run(store, "registry", reg.getPath(), KEY, "Missing");
        assertEquals(1, missing.exit());
        assertEquals("error: " + KEY + "\\Missing did not exist." + NL, missing.err());
        assertEquals("Closed Windows Registry cache with 1 key(s), 0 value(s), 0 key name(s), and 1 value name(s)." + NL, missing.out());
    }
}
