/*
 * Exercises LogUtils through its static logDir and minLevel fields: the file lines each level
 * writes, level filtering, throttling of repeats, the logcat copy of errors, and how setting an
 * app context moves logging to app storage and leaves a note in the old file. ShadowStatFs gives
 * directories free space for the logger to see.
 */
package app.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class LogUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File dir;

    @Before
    public void setUp() throws Exception {
        dir = folder.newFolder("logs");
    }

    @After
    public void tearDown() {
        // Both fields are static, so without this reset the next test would inherit a deleted
        // temporary folder and a raised level.
        LogUtils.logDir = null;
        LogUtils.minLevel = 0;
    }

    private List<String> lines(File file) throws Exception {
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    }

    @Test
    public void eachLevelAppendsItsMarkAndLowerLevelsAndThrottledRepeatsAreDropped() throws Exception {
        ShadowStatFs.registerStats(dir, 1000, 1000, 1000);
        LogUtils.logDir = dir;
        LogUtils.logError("Pay", "boom");
        LogUtils.logWarnAt("Pay", "where", "text");
        LogUtils.logVerbose("Pay", "quiet");
        LogUtils.logLevel(2, "Pay", "warned");
        LogUtils.logLevel(3, "Pay", "failed");
        // With minLevel at 1 the next verbose line is expected to be dropped, while logLevel(2)
        // and (3) above wrote [w] and [e].
        LogUtils.minLevel = 1;
        LogUtils.logVerbose("Pay", "dropped");
        LogUtils.logThrottled("Pay", "once");
        LogUtils.logThrottled("Pay", "twice");

        List<String> lines = lines(LogUtils.getLogFile());
        // Six lines: error, tagged warning, verbose, the two logLevel calls and the first
        // throttled call; the filtered verbose and the repeated throttled call add nothing.
        assertEquals(lines.toString(), 6, lines.size());
        // Mark, a yyyy-MM-dd HH:mm:ss time, three numeric fields, the tag and the message, each
        // separated by |.
        assertTrue(lines.get(0), lines.get(0).matches("\\[e]\\|\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\|\\d+\\|\\d+\\|\\d+\\|Pay\\|boom"));
        assertTrue(lines.get(1), lines.get(1).startsWith("[w]|") && lines.get(1).endsWith("|Pay|-where::text"));
        assertTrue(lines.get(2), lines.get(2).startsWith("[v]|") && lines.get(2).endsWith("|Pay|quiet"));
        assertTrue(lines.get(3), lines.get(3).startsWith("[w]|") && lines.get(3).endsWith("|Pay|warned"));
        assertTrue(lines.get(4), lines.get(4).startsWith("[e]|") && lines.get(4).endsWith("|Pay|failed"));
        assertTrue(lines.get(5), lines.get(5).startsWith("[w]|") && lines.get(5).endsWith("|Pay|once"));
        // logError also reaches logcat as the first Pay entry, with ERROR priority.
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("Pay").get(0).type);
    }

    @Test
    public void appStorageWithFreeSpaceTakesOverAndTheOldFileNamesIt() throws Exception {
        LogUtils.logDir = dir;
        File zlog = new File(Environment.getExternalStorageDirectory(), "zlog");
        ShadowStatFs.registerStats(zlog, 1000, 1000, 1000);
        LogUtils.setAppContext(RuntimeEnvironment.getApplication());

        assertEquals(zlog, LogUtils.getLogDir());
        List<String> old = lines(new File(dir, "silog.txt"));
        assertEquals(1, old.size());
        // The old directory's silog.txt keeps one [i] line whose end names the new zlog directory.
        assertTrue(old.get(0), old.get(0).startsWith("[i]|") && old.get(0).endsWith("后续log已迁移至： " + zlog));
    }
}
