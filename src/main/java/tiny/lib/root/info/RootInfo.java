/*
 * Reports the first su found at fixed paths, and the SELinux mode read from the selinuxfs enforce
 * file, as text for crash reports.
 */
package tiny.lib.root.info;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * What a crash report says about root: where su is and how SELinux runs.
 */
public final class RootInfo {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su"};

    private RootInfo() {
    }

    /**
     * The path of the su binary, or "none".
     */
    public static String getRoot() {
        for (String su : SU_PATHS) {
            // Only existence is tested, not execute permission, and PATH is not searched.
            if (new File(su).exists()) {
                return su;
            }
        }
        return "none";
    }

    /**
     * "enforcing", "permissive" or "disabled".
     */
    public static String getSelinux() {
        try {
            String enforce = new String(Files.readAllBytes(new File("/sys/fs/selinux/enforce").toPath()), StandardCharsets.US_ASCII).trim();
            // A missing or unreadable file counts as disabled; any content other than 1, such as
            // 0, counts as permissive.
            return "1".equals(enforce) ? "enforcing" : "permissive";
        } catch (IOException e) {
            return "disabled";
        }
    }
}
