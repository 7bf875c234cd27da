/*
 * Runs commands by writing them, one per line, to the stdin of a single sh process, then reads its
 * stdout line by line into onOutput, which subclasses override to collect the lines.
 */
package app.shell.command;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * A list of commands run in one {@code sh} process. Each output line is handed to
 * {@link #onOutput(int, String)} with this command's id.
 */
public class ShellCommand
{
    /** command id, passed with every output line */
    public final int id;
    /** whether the error output is handed on too */
    public final boolean canErr;
    /** commands to run, one line each */
    public final String[] cmds;

    public ShellCommand(final int tid, final boolean canErr, final String[] cmds)
    {
        this.id = tid;
        this.canErr = canErr;
        this.cmds = cmds;
    }

    /**
     * Called for every output line, in order. Does nothing here; subclasses collect the lines.
     */
    public void onOutput(final int id, final String line)
    {
    }

    /**
     * Runs the commands and returns the shell's exit status once every output line was handed on.
     */
    public int execute() throws IOException, InterruptedException
    {
        // With canErr, stderr is merged into stdout, so error lines reach onOutput in order;
        // without it they are discarded rather than left in a pipe that nobody reads.
        ProcessBuilder builder = new ProcessBuilder("sh").redirectErrorStream(canErr);
        if (!canErr)
        {
            builder.redirectError(ProcessBuilder.Redirect.DISCARD);
        }
        Process process = builder.start();
        // Closing stdin ends the shell's input, so sh exits after the last command instead of
        // waiting for more.
        try (Writer in = new OutputStreamWriter(process.getOutputStream(), "UTF-8"))
        {
            for (String cmd : cmds)
            {
                in.write(cmd + "\n");
            }
        }
        try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8")))
        {
            String line;
            while ((line = out.readLine()) != null)
            {
                onOutput(id, line);
            }
        }
        // Output is read to the end first, so the status is returned only after every line was
        // handed on; it is that of the last command run, or of exit.
        return process.waitFor();
    }
}
