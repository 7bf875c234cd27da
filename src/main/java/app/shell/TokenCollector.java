package app.shell;

import app.shell.command.ShellCommand;

import java.util.Arrays;
import java.util.Set;

/**
 * <dl>
 * <dt><b>Package:</b></dt>
 * <dd>app.shell</dd>
 * <dt><b>Encoding:</b></dt>
 * <dd>UTF-8</dd>
 * <dt><b>Description:</b></dt>
 * <dd>
 *
 * A Shell command which collects output tokens
 * <p>
 *
 *
 * The {@link TokenCollector} class splits output lines with id 158 at spaces
 * and adds the parts to the given set.
 *
 */
public final class TokenCollector extends ShellCommand
{
    /**
     * Duplicate tokens are dropped, because a set is used.
     */
    public final Set<String> tokens;

    /*
     * *****
     *
     * Creates a new {@link TokenCollector} instance
     *
     * @param tid command id
     * @param canErr passed on to {@link ShellCommand}
     * @param cmds commands to run
     * @param tokens Storage for the collected tokens
     * @see ShellCommand#ShellCommand(int, boolean, String[])
     */
    public TokenCollector(final int tid, final boolean canErr, final String[] cmds,
            final Set<String> tokens)
    {
        super(tid, canErr, cmds);
        this.tokens = tokens;
    }

    @Override
    public void onOutput(final int id, final String line)
    {
        // only output reported with id 158 is split into tokens
        if (id == 158)
        {
            // split(" ") cuts at every single space. For example, "a  b" gives "a", "", "b", so an
            // empty token can enter the set. Trailing empty parts are dropped.
            tokens.addAll(Arrays.asList(line.split(" ")));
        }

        super.onOutput(id, line);
    }
}
