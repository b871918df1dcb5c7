package hob.beans;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
* Helpers for the bean tests: waiting for events, and the engine stand-in's settings.
*/
class TestSupport
{
    /** Waits up to 15 s for the condition.
    */
    static void waitFor(String what, BooleanSupplier cond)
    {
        // The condition is checked before the deadline, so one already true returns at once; fail
        // throws, which ends the loop after 15000 ms.
        long end = System.currentTimeMillis() + 15000;
        while (!cond.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                fail("interrupted");
            }
        }
    }

    /** Points the engine stand-in at the demo settings plus the extra lines, and restarts it.
    */
    static void useSettings(String... extra) throws Exception
    {
        File file = File.createTempFile("hobemu", ".ini");
        file.deleteOnExit();
        try (InputStream in = HOBSession.class.getResourceAsStream("/hob/emudhom/demo.ini"))
        {
            // ISO-8859-1 both ways keeps every byte as it was; the newline first keeps the first
            // extra line off the demo's last line.
            Files.write(file.toPath(), (new String(in.readAllBytes(), "ISO-8859-1") + "\n" + String.join("\n", extra) + "\n").getBytes("ISO-8859-1"));
        }
        // EmuSystem.start reads this property, so it must be set before the next start.
        System.setProperty("hob.emu.settings", file.getPath());
        HOBSession.emuSys = null;
    }
}
