/*
 * Holds ShellCommandResult, the record ShellExecutor fills while running a command: the lines
 * printed, the exit code and whether root was missing.
 */
package tiny.lib.misc.shell;

import java.util.ArrayList;
import java.util.List;

public final class Shell {

    private Shell() {
    }

    /**
     * What a shell command printed and how it ended.
     */
    public static class ShellCommandResult {
        public final String command;
        public final List<String> output = new ArrayList<>();
        /** -1 until the command has run. */
        public int exitCode = -1;
        /** Set when there is no root to run the command with. */
        public boolean noRoot;

        public ShellCommandResult(String command) {
            this.command = command;
        }

        /**
         * Success needs both root and an exit code of zero, so a result that never ran keeps -1
         * and fails.
         */
        public boolean isSuccess() {
            return !noRoot && exitCode == 0;
        }
    }
}
