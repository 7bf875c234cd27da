/*
 * Runs real sh commands through LineCollector, TokenCollector and FileMatcher. It checks line
 * order, the exit status, stderr handling with canErr, the id filter of TokenCollector and the
 * existence check of FileMatcher. The Robolectric runner lets ShadowLog capture what ShellLog
 * writes.
 */
package app.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ShellCommandTest {

    @Test
    public void lineCollectorGetsEveryLineInOrder() throws Exception {
        List<String> lines = new ArrayList<>();
        // Two input lines give three output lines, and the repeated a shows that duplicates are
        // kept.
        int status = new LineCollector(1, false, new String[]{"echo a; echo b", "echo a"}, lines).execute();
        assertEquals(0, status);
        assertEquals(Arrays.asList("a", "b", "a"), lines);
    }

    @Test
    public void lineCollectorSeesErrorOutputOnlyWithCanErr() throws Exception {
        String[] cmds = {"echo out", "echo err >&2", "exit 3"};
        List<String> quiet = new ArrayList<>();
        // exit 3 makes the shell's status 3, which execute returns; without canErr the err line is
        // dropped.
        assertEquals(3, new LineCollector(1, false, cmds, quiet).execute());
        assertEquals(Arrays.asList("out"), quiet);
        List<String> all = new ArrayList<>();
        new LineCollector(1, true, cmds, all).execute();
        // With canErr, stderr joins the same stream, so err arrives after out, in order.
        assertEquals(Arrays.asList("out", "err"), all);
    }

    @Test
    public void tokenCollectorSplitsOnlyOutputOfId158() throws Exception {
        String[] cmds = {"echo one two", "echo two three"};
        Set<String> tokens = new HashSet<>();
        // Only id 158 splits output on whitespace; the set keeps the repeated two once.
        new TokenCollector(158, false, cmds, tokens).execute();
        assertEquals(new HashSet<>(Arrays.asList("one", "two", "three")), tokens);
        Set<String> none = new HashSet<>();
        // Id 157 collects nothing from the same output.
        new TokenCollector(157, false, cmds, none).execute();
        assertTrue(none.isEmpty());
    }

    @Test
    public void fileMatcherAddsPathOnlyForAnExistingFile() throws Exception {
        File file = File.createTempFile("match", ".txt");
        List<String> matches = new ArrayList<>();
        new FileMatcher(2, true, new String[]{"stat " + file}, file.getName(), matches, file.getPath()).execute();
        assertEquals(Arrays.asList(file.getPath()), matches);

        String missing = file.getPath() + ".missing";
        List<String> none = new ArrayList<>();
        // Earlier log entries are cleared so that get(0) below is this run's first ShellLog line.
        ShadowLog.clear();
        new FileMatcher(2, true, new String[]{"stat " + missing}, "missing", none, missing).execute();
        // For a missing file nothing is added, even though stat's error line is delivered because
        // canErr is true.
        assertTrue(none.isEmpty());
        // the error line reached onOutput, which logs it
        assertTrue(ShadowLog.getLogsForTag("ShellLog").get(0).msg.contains(missing));
    }
}
