/*
 * Checks that Settings.readSettingsFile sets static fields from KEY=value lines, skips lines it
 * cannot use, and ignores a missing file.
 */
package uk.me.jstott.contour.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SettingsTest
{
    @Test
    public void readsKnownKeysAndSkipsBadLines() throws Exception
    {
        File file = File.createTempFile("settings", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), String.join("\n",
                "SERVER_DB_HOST=dbhost",
                "SERVER_PORT=5555",
                "METRES=false",
                "NO EQUALS SIGN",
                "SERVER_QUEUE_SIZE=many").getBytes());
        // Saved first, so the test can show that the non-numeric value leaves the field as it was.
        int queueSize = Settings.SERVER_QUEUE_SIZE;

        Settings.readSettingsFile(file.getPath());
        assertEquals("dbhost", Settings.SERVER_DB_HOST);
        assertEquals(5555, Settings.SERVER_PORT);
        assertFalse(Settings.METRES);
        assertEquals(queueSize, Settings.SERVER_QUEUE_SIZE);

        // a missing file leaves the settings as they are
        Settings.readSettingsFile(file.getPath() + ".missing");
        // The port still holds 5555 from the earlier file.
        assertEquals(5555, Settings.SERVER_PORT);
    }
}
