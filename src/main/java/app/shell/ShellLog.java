/*
 * Sends each shell output line to the debug log under the tag ShellLog.
 */
package app.shell;

import android.util.Log;

/**
 * Writes shell output to the Android log.
 */
public final class ShellLog
{
    public static void log(final String line)
    {
        Log.d("ShellLog", line);
    }
}
