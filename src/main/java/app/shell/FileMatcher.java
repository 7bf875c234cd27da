package app.shell;

import app.shell.command.ShellCommand;

import java.util.List;

/**
 * <dl>
 * <dt><b>Package:</b></dt>
 * <dd>app.shell</dd>
 * <dt><b>Encoding:</b></dt>
 * <dd>UTF-8</dd>
 * <dt><b>Description:</b></dt>
 * <dd>
 * 
 * A Shell command which looks for files that match a particular string
 * <p>
 * 
 * 
 * If an output line contains "File: " and the particular string, the path
 * passed to this command is added to the result list.
 * 
 */
public final class FileMatcher extends ShellCommand
{
    /** String searched for in output */
    public final String target;
    /** List to be filled with resulting paths */
    public final List<String> matches;
    /** The path added to {@link #matches} when a match is found */
    public final String path;

    /**
     * **********
     * 
     * Creates a new {@link FileMatcher} instance to run a search for files
     * containing a particular string
     * 
     * 
     * @param tid command id
     * @param canErr passed on to {@link ShellCommand}
     * @param cmds commands to run
     * @param target String searched for in command output
     * @param matches A storage list for all found results
     * @param path The path reported when the string is found
     * @see ShellCommand#ShellCommand(int, boolean, String[])
     */
    public FileMatcher(final int tid, final boolean canErr, final String[] cmds,
            final String target, final List<String> matches, final String path)
    {
        super(tid, canErr, cmds);
        this.target = target;
        this.matches = matches;
        this.path = path;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onOutput(final int id, final String data)
    {
        // Both "File: " and the target must appear in the same line. The stored path is added, not
        // the line itself, so several matching lines add the same path several times. A null
        // target makes contains throw.
        if (data.contains("File: ") && data.contains(target))
        {
            matches.add(path);
            ShellLog.log(target + " was found here: " + path);
        }

        // log every output line
        ShellLog.log(data);

        // The base class sees every line, whether it matched or not.
        super.onOutput(id, data);
    }
}
