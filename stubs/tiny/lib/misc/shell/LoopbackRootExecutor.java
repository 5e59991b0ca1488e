package tiny.lib.misc.shell;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import tiny.lib.misc.shell.Shell.ShellCommandResult;

/**
 * Stand-in for su and app_process (a root shell, and the host that runs a Java program's main as
 * root), which this machine does not have. A command written the way RootProcessBuilder writes it,
 * "[VAR=value ...] app_process /system/bin CLASS ARGS... [&]", runs CLASS.main(ARGS) on a thread of
 * this process instead of in a root process of its own. What the program prints until it closes
 * its output is the command's output, and the command succeeds once it has been started. With
 * root denied (setRootGranted(false)) root is reported unavailable and nothing runs.
 */
public class LoopbackRootExecutor extends ShellExecutor {

    private static volatile boolean rootGranted = true;

    public static void setRootGranted(boolean granted) {
        rootGranted = granted;
    }

    @Override
    public boolean isRootUnavailable() {
        return !rootGranted;
    }

    @Override
    public synchronized ShellCommandResult execute(String command) {
        ShellCommandResult result = new ShellCommandResult(command);
        List<String> words = new ArrayList<>(Arrays.asList(command.replace("\"", "").trim().split("\\s+")));
        int dir = words.indexOf("/system/bin");
        if (dir < 0 || dir + 1 >= words.size()) {
            result.exitCode = 127;
            return result;
        }
        final String mainClass = words.get(dir + 1);
        // A command ending in & still makes execute wait until the program closes its output,
        // while a shell starts such a command in the background and returns at once.
        int end = words.indexOf("&");
        final String[] args = words.subList(dir + 2, end > dir ? end : words.size()).toArray(new String[0]);

        // the program's standard output and error are the "pipe" the command's output is read from
        final Pipe pipe = new Pipe();
        PrintStream out = System.out;
        PrintStream err = System.err;
        PrintStream stream = new PrintStream(pipe, true);
        System.setOut(stream);
        System.setErr(stream);
        try {
            Thread process = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Class.forName(mainClass).getMethod("main", String[].class).invoke(null, (Object) args);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    } finally {
                        pipe.close();
                    }
                }
            }, "root:" + mainClass);
            process.setDaemon(true);
            process.start();
            pipe.awaitClose();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        for (String line : pipe.text().split("\n")) {
            if (!line.isEmpty()) {
                result.output.add(line);
            }
        }
        // The exit code is 0 even when the class is missing or main throws, whereas app_process
        // ending on an uncaught exception exits with a non-zero status.
        result.exitCode = 0;
        return result;
    }

    private static final class Pipe extends OutputStream {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final CountDownLatch closed = new CountDownLatch(1);

        @Override
        public synchronized void write(int b) {
            bytes.write(b);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            bytes.write(b, off, len);
        }

        @Override
        public void close() {
            closed.countDown();
        }

        void awaitClose() throws InterruptedException {
            closed.await();
        }

        synchronized String text() {
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
