/*
 * Builds a one-line description of a process for logs, from its /proc cmdline and status files.
 */
package tiny.lib.root;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class ProcessUtils {

    private ProcessUtils() {
    }

    /**
     * "pid 123 (name), uid 0": the process's command line and owner, as far as /proc tells them.
     */
    public static String describe(int pid) {
        StringBuilder sb = new StringBuilder("pid ").append(pid);
        try {
            String cmdline = new String(Files.readAllBytes(new File("/proc/" + pid + "/cmdline").toPath()), StandardCharsets.UTF_8);
            // cmdline separates arguments with NUL bytes, so only the text before the first one,
            // the program name, is kept.
            int end = cmdline.indexOf('\0');
            sb.append(" (").append(end >= 0 ? cmdline.substring(0, end) : cmdline).append(')');
            for (String line : Files.readAllLines(new File("/proc/" + pid + "/status").toPath(), StandardCharsets.UTF_8)) {
                if (line.startsWith("Uid:")) {
                    // Of the values on the Uid line, the first, the real uid, is kept.
                    sb.append(", uid ").append(line.substring(4).trim().split("\\s+")[0]);
                }
            }
        } catch (IOException | RuntimeException e) {
            // Any failure, such as a process that has exited, appends " (unknown)" to what was
            // built so far.
            sb.append(" (unknown)");
        }
        return sb.toString();
    }
}
