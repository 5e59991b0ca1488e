/*
 * main() builds the runner subclass named in args[0] by reflection, then lets onMain() bring up
 * the framework, publish or keep the service and signal the starter. It loops only when onMain
 * returns true. Subclasses name the service, build it for the app's uid, and supply the binder
 * calls that read the version of a copy already registered and end it.
 */
package tiny.lib.root;

import android.app.ActivityThread;
import android.content.Context;
import android.os.IBinder;
import android.os.Looper;
import android.os.ServiceManager;

import tiny.lib.log.LogUtils;
import tiny.root.rt.IRootRuntime;
import tiny.root.rt.RtBinder;
import tiny.root.rt.RtInterface;

/**
 * Base of a Java program run as root by app_process (see RootProcessBuilder): it brings up a
 * system context and the app's package context, publishes the runtime of its service under the
 * service's name, prints {@link #STARTED} for the starter, closes its output and serves until the
 * process ends.
 */
public abstract class SystemServiceRunner {

    private static final String TAG = "SystemServiceRunner";

    /** The line the starter waits for: the service is published. */
    public static final String STARTED = "JRR_STARTED";

    private Context systemContext;
    private Context packageContext;

    /**
     * The entry app_process calls: args[0] is the runner's class, args[1] the builder's suffix,
     * the rest the runner's own arguments: the app's package name first.
     */
    public static void main(String[] args) {
        try {
            // args[0] must name a subclass with a no-argument constructor, because it is built by
            // reflection.
            SystemServiceRunner runner = (SystemServiceRunner) Class.forName(args[0]).getDeclaredConstructor().newInstance();
            if (runner.onMain(args)) {
                // Blocks to keep the process serving; when onMain returns false, main returns
                // instead and the process can end.
                Looper.loop();
            }
        } catch (Throwable t) {
            // Any failure, including a bad class name or too few arguments, is only logged;
            // args[0] is guarded because an empty array reaches here too.
            LogUtils.error(TAG, "main(): %s", t, args.length > 0 ? args[0] : null);
        }
    }

    /**
     * Publishes the service and returns true when this process is to serve it. A running service
     * of the same version is left in place (false); one of another version is ended and replaced.
     */
    public boolean onMain(String[] args) {
        ActivityThread thread = ActivityThread.currentActivityThread();
        if (thread == null) {
            // a bare app_process: bring the framework up on this (main) thread
            Looper.prepareMainLooper();
            thread = ActivityThread.systemMain();
        } else if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        systemContext = thread.getSystemContext();
        try {
            // args[2] is the first of the runner's own arguments, the app package. Including code
            // and ignoring security lets that package's classes load in this process.
            packageContext = systemContext.createPackageContext(args[2], Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
        } catch (Exception e) {
            LogUtils.error(TAG, "onMain(): no package %s", e, args[2]);
            return false;
        }

        // The service is built for the app's uid, and its runtime is created here even when a
        // running copy is then kept.
        IRootRuntime runtime = createService(systemContext, packageContext.getApplicationInfo().uid).getRuntime();
        IBinder running = ServiceManager.getService(getServiceName());
        boolean serve = true;
        if (running != null) {
            RtInterface service = obtainBinder(new RtBinder(running));
            try {
                // Differing versions mean replace. If the version query throws, serve stays true
                // and the old copy is killed.
                serve = getServiceVersion(service) != runtime.getVersion();
            } catch (Exception e) {
                LogUtils.error(TAG, "onMain(): version", e);
            }
            if (serve) {
                killService(service);
            }
        }
        if (serve) {
            // Registered only when this process will serve, so the same-version case leaves the
            // existing registration untouched.
            ServiceManager.addService(getServiceName(), runtime.asBinder());
        }

        // Printed even when serve is false, so the starter returns in both cases.
        System.out.println(STARTED);
        System.out.flush();
        // the starter reads our output until it ends
        System.out.close();
        System.err.close();
        return serve;
    }

    /**
     * Loads a native library from LD_LIBRARY_PATH. One that is not there is logged and skipped:
     * the natives have Java bodies.
     */
    protected void loadLibrary(String name) {
        try {
            // Only UnsatisfiedLinkError is caught; other errors from loading reach the caller.
            System.loadLibrary(name);
        } catch (UnsatisfiedLinkError e) {
            LogUtils.warn(TAG, "loadLibrary(%s): %s", name, e.getMessage());
        }
    }

    /**
     * The app's own context (its resources and code), as seen from this process.
     */
    protected Context getPackageContext() {
        return packageContext;
    }

    protected abstract String getServiceName();

    protected abstract ServiceInstance createService(Context context, int callingUid);

    public abstract int getServiceVersion(RtInterface service);

    public abstract void killService(RtInterface service);

    public abstract RtInterface obtainBinder(RtBinder service);
}
