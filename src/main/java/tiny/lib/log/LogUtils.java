/*
 * Formats and filters messages, then writes them with Log.println under a tag. Every public method
 * funnels into write with a fixed priority, and the static fields act as global switches that are
 * read on each call.
 */
package tiny.lib.log;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * Tag-style logging to the Android log. Messages with arguments are formatted with
 * {@link String#format}; nothing is logged while {@link #enabled} is false.
 */
public final class LogUtils {
    public static String TAG = "tiny";
    /**
     * defaultTag is copied from TAG once, when the class loads, so changing TAG later leaves
     * defaultTag unchanged.
     */
    public static String defaultTag = TAG;
    public static boolean enabled = true;
    public static boolean DEBUG = false;
    public static boolean debugEnabled = DEBUG;
    /**
     * This is the minimum priority that gets written, using Log's constants; VERBOSE lets every
     * message through.
     */
    private static int level = Log.VERBOSE;

    private LogUtils() {
    }

    public static void setLevel(int level) {
        LogUtils.level = level;
    }

    private static String format(String fmt, Object... args) {
        // With no arguments the text is used as is, so a lone % does not throw and a null fmt
        // becomes the text null.
        if (args == null || args.length == 0) {
            return String.valueOf(fmt);
        }
        try {
            return String.format(fmt, args);
        } catch (IllegalFormatException e) {
            // A mismatched format, such as %d given a string, falls back to the raw format text
            // instead of throwing.
            return fmt;
        }
    }

    private static void write(int priority, String tag, String msg, Throwable t) {
        // For example, after setLevel(Log.WARN), debug and info calls are dropped while warn and
        // error calls still write.
        if (!enabled || priority < level) {
            return;
        }
        String text = t == null ? msg : msg + '\n' + Log.getStackTraceString(t);
        // A null or empty tag falls back to defaultTag.
        Log.println(priority, tag == null || tag.isEmpty() ? defaultTag : tag, text);
    }

    public static void log(String msg) {
        write(Log.INFO, defaultTag, msg, null);
    }

    public static void log(String tag, String fmt, Object... args) {
        write(Log.INFO, tag, format(fmt, args), null);
    }

    /**
     * A call log(tag, msg, throwable) binds to this overload rather than to the varargs form,
     * because Java prefers overloads that need no varargs.
     */
    public static void log(String tag, String msg, Throwable t) {
        write(Log.INFO, tag, msg, t);
    }

    public static void logMessage(String tag, String fmt, Object... args) {
        log(tag, fmt, args);
    }

    /**
     * The array itself is passed through as the format arguments.
     */
    public static void logFormat(String tag, String fmt, Object[] args) {
        log(tag, fmt, args);
    }

    public static void debug(String tag, String fmt, Object... args) {
        write(Log.DEBUG, tag, format(fmt, args), null);
    }

    public static void debug(String msg, Throwable t) {
        write(Log.DEBUG, defaultTag, msg, t);
    }

    public static void debug(String tag, String fmt, Throwable t, Object... args) {
        write(Log.DEBUG, tag, format(fmt, args), t);
    }

    public static void info(String fmt, Object... args) {
        write(Log.INFO, defaultTag, format(fmt, args), null);
    }

    public static void warn(String tag, String fmt, Object... args) {
        write(Log.WARN, tag, format(fmt, args), null);
    }

    public static void error(String msg, Throwable t) {
        write(Log.ERROR, defaultTag, msg, t);
    }

    public static void error(String tag, String fmt, Throwable t, Object... args) {
        write(Log.ERROR, tag, format(fmt, args), t);
    }

    public static void logError(String tag, String fmt, Object... args) {
        write(Log.ERROR, tag, format(fmt, args), null);
    }

    public static void e(String tag, Throwable t) {
        // The message is the throwable's toString, followed by its stack trace.
        write(Log.ERROR, tag, String.valueOf(t), t);
    }

    public static void exception(String msg, Throwable t) {
        error(msg, t);
    }

    public static void logException(String msg, Throwable t, Object[] args) {
        write(Log.ERROR, defaultTag, format(msg, args), t);
    }
}
