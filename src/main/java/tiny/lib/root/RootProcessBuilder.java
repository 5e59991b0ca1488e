/*
 * Describes a Java main class to launch as a separate process through a root-capable
 * ShellExecutor, and launches it. Callers fill the public fields or chain the setters, then call
 * run. run fills in a default executable and LD_LIBRARY_PATH/CLASSPATH from RootPaths, flattens
 * the environment into KEY=value words, and assembles each command line with buildCommand and
 * buildArgs. The ResultChecker judges each attempt, by default by looking for a start marker in
 * the output, and run works through a fixed chain of command variants until one passes. The
 * builder is Parcelable, but only part of its state goes into a parcel.
 */
package tiny.lib.root;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tiny.lib.log.LogUtils;
import tiny.lib.misc.shell.Shell.ShellCommandResult;
import tiny.lib.misc.shell.ShellExecutor;
import tiny.lib.misc.events.EventLogger;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.root.utils.RootPaths;

public class RootProcessBuilder implements Parcelable {
    /**
     * Rebuilds instances through the Parcel constructor, so the reads there must stay in the order
     * writeToParcel writes.
     */
    public static final Creator<RootProcessBuilder> CREATOR = new Creator<RootProcessBuilder>() {
        @Override
        public RootProcessBuilder[] newArray(int size) {
            return new RootProcessBuilder[size];
        }

        @Override
        public RootProcessBuilder createFromParcel(Parcel parcel) {
            return new RootProcessBuilder(parcel);
        }
    };

    /**
     * Accepts a result only when the command succeeded and its output shows the start marker;
     * every builder that doesn't call setChecker uses it.
     */
    public static final ResultChecker DEFAULT_CHECKER = new ResultChecker() {
        @Override
        public boolean check(ShellCommandResult result) {
            return checkStarted(result);
        }
    };

    public String mainClassName;
    public Map<String, String> environment = new HashMap<>();
    public List<String> arguments = new ArrayList<>();
    public String executable;
    public ResultChecker checker = DEFAULT_CHECKER;
    public String niceName;
    public String suffix;
    /**
     * When true, run moves the p-selinux-context argument to the front of arguments; this flag is
     * not parceled.
     */
    public boolean useSelinuxContext = false;

    public RootProcessBuilder() {
    }

    /**
     * Field initializers run first, so an unparceled builder has DEFAULT_CHECKER and
     * useSelinuxContext false; environment and arguments are replaced by the parceled copies.
     */
    protected RootProcessBuilder(Parcel in) {
        mainClassName = in.readString();
        executable = in.readString();
        environment = in.readHashMap(HashMap.class.getClassLoader());
        arguments = in.createStringArrayList();
        niceName = in.readString();
        suffix = in.readString();
    }

    /**
     * A failed result is rejected without scanning its output; otherwise the first line containing
     * JRR_STARTED logs the command and returns true.
     */
    private static boolean checkStarted(ShellCommandResult result) {
        if (!result.isSuccess()) {
            return false;
        } else {
            for (String line : result.output) {
                if (line.contains("JRR_STARTED")) {
                    LogUtils.log("RootProcessBuilder", "isSuccessStarted(): true, %s", new Object[]{result.command});
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Joins KEY=value pairs with single spaces and skips null values and those
     * StringUtils.isNotEmpty rejects, so no leading or doubled space appears. The order follows
     * the map's iteration, which HashMap leaves unspecified, and values are written without
     * quoting.
     */
    private static String environmentToString(Map<String, String> environment) {
        StringBuilder builder = new StringBuilder();
        boolean appended = false;

        for (String key : environment.keySet()) {
            Object stringObj = environment.get(key);
            if (stringObj != null) {
                String value = String.valueOf(stringObj);
                if (StringUtils.isNotEmpty(value)) {
                    if (appended) {
                        builder.append(" ");
                    } else {
                        appended = true;
                    }
                    builder.append(key);
                    builder.append("=");
                    builder.append(value);
                }
            }
        }

        return builder.toString();
    }

    /**
     * The environment, the optional rootCommand and the buildArgs words form an inner part, which
     * singleQuote wraps in double-quote characters before niceIdArg is appended. For example,
     * environment A=1, executable x, baseDir /system/bin, class C, suffix s, no arguments,
     * singleQuote true and niceIdArg 0 give "A=1 x /system/bin C C s" 0 with the quotes included.
     */
    private static String buildCommand(String additionalRunPrefix, String environmentString, String rootCommand,
                                       String executable, String baseDir, String className, String niceName, List<String> arguments, String niceIdArg, String suffix, boolean singleQuote) {
        StringBuilder runBuilder = new StringBuilder();
        StringBuilder rootBuilder = new StringBuilder();

        if (StringUtils.hasText(additionalRunPrefix)) {
            runBuilder.append(additionalRunPrefix);
            runBuilder.append(" ");
        }
        if (singleQuote) {
            runBuilder.append("\"");
        }
        if (StringUtils.hasText(environmentString)) {
            rootBuilder.append(environmentString);
            rootBuilder.append(" ");
        }
        if (StringUtils.hasText(rootCommand)) {
            rootBuilder.append(rootCommand);
            rootBuilder.append(" ");
        }

        for (String arg : buildArgs(executable, baseDir, className, suffix, arguments)) {
            rootBuilder.append(arg);
            rootBuilder.append(" ");
        }

        // Trimming drops the trailing space left by the argument loop, so the closing quote sits
        // right after the last word.
        runBuilder.append(rootBuilder.toString().trim());

        if (singleQuote) {
            runBuilder.append("\"");
        }
        if (StringUtils.hasText(niceIdArg)) {
            runBuilder.append(" ");
            runBuilder.append(niceIdArg);
            runBuilder.append(" ");
        }

        return runBuilder.toString().trim();
    }

    /**
     * Positions are fixed: executable, baseDir, the class name twice, the suffix, then
     * the caller's arguments. A null entry is appended by StringBuilder as the text "null".
     */
    private static List<String> buildArgs(String executable, String baseDir, String className,
                                          String suffix, List<String> arguments) {
        List<String> list = new ArrayList<>();

        list.add(executable);
        list.add(baseDir);
        list.add(className);
        list.add(className);
        list.add(suffix);
        list.addAll(arguments);

        return list;
    }

    public interface ResultChecker {
        boolean check(ShellCommandResult result);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes six fields in the order the Parcel constructor reads them; checker and
     * useSelinuxContext are left out, so a custom checker is lost when the builder is parceled.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mainClassName);
        dest.writeString(executable);
        dest.writeMap(environment);
        dest.writeStringList(arguments);
        dest.writeString(niceName);
        dest.writeString(suffix);
    }

    public RootProcessBuilder withDefaultExecutable() {
        executable = RootPaths.defaultExecutable();
        return this;
    }

    public RootProcessBuilder setChecker(ResultChecker checker) {
        this.checker = checker;
        return this;
    }

    /**
     * Sets both variables unconditionally, overwriting earlier values; run only fills these keys
     * when they are absent.
     */
    public RootProcessBuilder withEnvironment(Context context) {
        environment.put("LD_LIBRARY_PATH", RootPaths.libraryPath());
        environment.put("CLASSPATH", RootPaths.classPath(context));
        return this;
    }

    public RootProcessBuilder setNiceName(String niceName) {
        this.niceName = niceName;
        return this;
    }

    /**
     * Stores the canonical name, which Java reports as null for anonymous and local classes.
     * niceName comes from the simple name only if it is still unset, so a setNiceName call made
     * before this one wins.
     */
    public RootProcessBuilder setMainClass(Class clazz) {
        mainClassName = clazz.getCanonicalName();

        if (niceName == null) {
            niceName = clazz.getSimpleName();
        }

        return this;
    }

    public RootProcessBuilder setSuffix(String appendix) {
        this.suffix = appendix;
        return this;
    }

    public RootProcessBuilder addArguments(String... values) {
        Collections.addAll(arguments, values);
        return this;
    }

    /**
     * Returns a noRoot result without running anything when root is unavailable, otherwise the
     * first result the checker accepts, or null once all eight launch attempts fail. It changes
     * this builder by filling defaults and reordering arguments, so later runs and parcels see
     * those changes.
     */
    @Nullable
    public ShellCommandResult run(ShellExecutor executor, Context context) {

        // Defaults are filled only where missing, so values set by withEnvironment,
        // withDefaultExecutable or direct field access are kept.
        if (executable == null) {
            executable = RootPaths.defaultExecutable();
        }
        if (!environment.containsKey("LD_LIBRARY_PATH")) {
            environment.put("LD_LIBRARY_PATH", RootPaths.libraryPath());
        }
        if (!environment.containsKey("CLASSPATH")) {
            environment.put("CLASSPATH", RootPaths.classPath(context));
        }


        if (useSelinuxContext) {
            String argument = "p-selinux-context";
            // Removing the argument before inserting it at index 0 stops repeated runs from adding
            // a second copy.
            arguments.remove(argument);
            arguments.add(0, argument);
        }
        ShellCommandResult result = null;
        // No command is executed here; the returned result is built around "su" with noRoot set,
        // which lets callers tell missing root apart from the null that means every attempt
        // failed.
        if (executor.isRootUnavailable()) {
            EventLogger.post(executor.isRootUnavailable() ? "JavaRootRunner.EVENT_NO_ROOT_ALLOWED" : "JavaRootRunner.EVENT_NO_ROOT_EXISTS");
            result = new ShellCommandResult("su");
            result.noRoot = true;
            return result;
        } else {
            String environmentString = environmentToString(environment);
            // The first attempt uses no prefix, no quoting and the configured executable, with
            // /system/bin as the base directory word.
            String command = buildCommand(null, environmentString, null, executable, "/system/bin", mainClassName, niceName, arguments, null, suffix, false);
            LogUtils.debug("RootProcessBuilder", "Invoking %s", new Object[]{command});
            result = executor.execute(command);

            // Each failed check moves to the next variant: app_process, then each of the two
            // executables quoted with a trailing 0, then each with su 0 after the environment
            // words, then the two plain forms again.
            if (!checker.check(result)) {
                // Retry with app_process instead of the executable
                command = buildCommand(null, environmentString, null, "/system/bin/app_process", "/system/bin", mainClassName, niceName, arguments, null, suffix, false);
                LogUtils.debug("RootProcessBuilder", "ReInvoking %s", new Object[]{command});
                result = executor.execute(command);

                if (!checker.check(result)) {
                    // Retry with the executable, quoted and followed by "0"
                    command = buildCommand(null, environmentString, null, executable, "/system/bin", mainClassName, niceName, arguments, "0", suffix, true);
                    LogUtils.debug("RootProcessBuilder", "ReInvoking %s", new Object[]{command});
                    result = executor.execute(command);

                    if (!checker.check(result)) {
                        // Retry with app_process, quoted and followed by "0"
                        command = buildCommand(null, environmentString, null, "/system/bin/app_process", "/system/bin", mainClassName, niceName, arguments, "0", suffix, true);
                        LogUtils.debug("RootProcessBuilder", "ReInvoking %s", new Object[]{command});
                        result = executor.execute(command);

                        if (!checker.check(result)) {
                            // Retry with the executable, prefixed by "su 0"
                            command = buildCommand(null, environmentString, "su 0", executable, "/system/bin", mainClassName, niceName, arguments, null, suffix, false);
                            LogUtils.debug("RootProcessBuilder", "ReInvoking %s", new Object[]{command});
                            result = executor.execute(command);

                            if (!checker.check(result)) {
                                // Retry with app_process, prefixed by "su 0"
                                command = buildCommand(null, environmentString, "su 0", "/system/bin/app_process", "/system/bin", mainClassName, niceName, arguments, null, suffix, false);
                                LogUtils.debug("RootProcessBuilder", "ReInvoking %s", new Object[]{command});
                                result = executor.execute(command);

                                if (!checker.check(result)) {
                                    // Retry the first command once more
                                    command = buildCommand(null, environmentString, null, executable, "/system/bin", mainClassName, niceName, arguments, null, suffix, false);
                                    LogUtils.debug("RootProcessBuilder", "ReInvoking %s", new Object[]{command});
                                    result = executor.execute(command);

                                    if (!checker.check(result)) {
                                        // Retry the app_process command once more
                                        command = buildCommand(null, environmentString, null, "/system/bin/app_process", "/system/bin", mainClassName, niceName, arguments, null, suffix, false);
                                        LogUtils.debug("RootProcessBuilder", "ReInvoking %s", new Object[]{command});
                                        result = executor.execute(command);
                                    }

                                    // Reached only after the seventh attempt. The checker runs on
                                    // the latest result, so a seventh success is checked again and
                                    // an eighth failure returns null.
                                    if (!checker.check(result)) {
                                        return null;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Exposes the argument layout used in commands, with javaClassName in the slot that run fills
     * with /system/bin, followed by this builder's main class, suffix and arguments.
     */
    public List<String> buildArgList(String executable, String javaClassName) {
        return buildArgs(executable, javaClassName, mainClassName, suffix, arguments);
    }
}
