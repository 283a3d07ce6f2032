package com.dorbefen.locationmanager.logger;

import static org.junit.Assert.*;

import com.dorbefen.locationmanager.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TSLogTest {
    @Test
    public void logIsExportedAndClearedAndLevelZeroKeepsMessagesOut() {
        Host.context();
        // At level 5 the info line is kept. At level 0 even an error is dropped, so the export
        // holds only the first message.
        TSLog.setLogLevel(5);
        TSLog.logger.info(TSLog.ok("kept message"));
        TSLog.setLogLevel(0);
        TSLog.logger.error(TSLog.error("silenced message"));

        String exported = SqliteLogStore.exportLogs();
        assertTrue(exported, exported.contains("[ok] kept message"));
        assertTrue(exported.contains("INFO"));
        assertFalse(exported.contains("silenced message"));

        // clearLogs reports true and leaves nothing to export.
        assertTrue(SqliteLogStore.clearLogs());
        assertEquals("", SqliteLogStore.exportLogs());
    }
}
