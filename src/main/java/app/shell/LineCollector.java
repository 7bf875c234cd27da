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
 * A Shell command which collects all the output lines
 * <p>
 * 
 * 
 * Every output line is logged and added to the given list.
 * 
 * </dd>
 * </dl>
 *
 */
public final class LineCollector extends ShellCommand
{
    /**
     * The caller's list, stored as given. Lines are appended in the order they arrive.
     */
    public final List<String> lines;

    /**
     * **********
     * 
     * Creates a new {@link LineCollector} instance that stores every output
     * line of the command
     * 
     * @param tid command id
     * @param canErr passed on to {@link ShellCommand}
     * @param cmds commands to run
     * @param lines A storage list for all captured lines
     * @see ShellCommand#ShellCommand(int, boolean, String[])
     */
    public LineCollector(final int tid, final boolean canErr, final String[] cmds,
            final List<String> lines)
    {
        super(tid, canErr, cmds);
        this.lines = lines;
    }

    @Override
    public void onOutput(final int id, final String line)
    {
        ShellLog.log(line);

        // Duplicate lines are kept, because a list is used.
        lines.add(line);

        super.onOutput(id, line);
    }
}
