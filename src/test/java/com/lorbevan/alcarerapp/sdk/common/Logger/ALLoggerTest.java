/*
 * Robolectric test that, after ALLogger.resetBBLoggers is given the application, an info entry and
 * an error entry with its exception's message both end up in the log file under the app's data
 * directory.
 */
package com.lorbevan.alcarerapp.sdk.common.Logger;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ALLoggerTest {

    @Test
    public void afterTheResetLogsGoToTheLogFileTheConfigNames() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ALLogger.resetBBLoggers(app);
        ALLogger.info("Login", "Login successfull");
        ALLogger.error("mqtt", "connection lost", new IllegalStateException("broker gone"));
        String log = new String(Files.readAllBytes(new File("/data/data/com.lorbevan.alcarerapp/files/logs/log.txt").toPath()));
        // The whole log text is the assertion message, so a failure shows what was written.
        assertTrue(log, log.contains("INFO  Login - Login successfull"));
        assertTrue(log, log.contains("ERROR mqtt - connection lost") && log.contains("broker gone"));
    }
}
