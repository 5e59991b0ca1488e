/*
 * Runs one command as root by starting su with -c, and collects its merged output lines and exit
 * code into a ShellCommandResult. isRootUnavailable() separately looks for an executable su;
 * execute() does not call it.
 */
package tiny.lib.misc.shell;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import tiny.lib.log.LogUtils;
import tiny.lib.misc.shell.Shell.ShellCommandResult;

/**
 * Runs shell commands as root, through {@code su}.
 */
public class ShellExecutor {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su"};

    /**
     * True when no {@code su} binary is found on the PATH or in the usual places.
     */
    public boolean isRootUnavailable() {
        String path = System.getenv("PATH");
        if (path != null) {
            // An executable su in any PATH folder ends the search; the fixed paths are tried only
            // when PATH gives none.
            for (String dir : path.split(":")) {
                if (new File(dir, "su").canExecute()) {
                    return false;
                }
            }
        }
        for (String su : SU_PATHS) {
            if (new File(su).canExecute()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the command with {@code su -c}, collects what it prints (stdout and stderr) until its
     * output ends, and its exit code.
     */
    public ShellCommandResult execute(String command) {
        ShellCommandResult result = new ShellCommandResult(command);
        try {
            // Merging stderr into stdout lets one reader drain both, so the command cannot stall
            // on a full error pipe.
            Process process = new ProcessBuilder("su", "-c", command).redirectErrorStream(true).start();
            // Closing stdin gives the command end of input at once instead of leaving it waiting
            // for input.
            process.getOutputStream().close();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    result.output.add(line);
                }
            }
            result.exitCode = process.waitFor();
        } catch (IOException e) {
            LogUtils.error("ShellExecutor", "execute(): %s", e, command);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; exitCode then stays -1.
            Thread.currentThread().interrupt();
        }
        return result;
    }
}
