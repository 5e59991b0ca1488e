/*
 * Adds a lazily built runtime to RootService: createRuntime() runs on the first getRuntime() call,
 * and every later call gets that same object.
 */
package tiny.lib.root;

import android.content.Context;

import tiny.root.rt.IRootRuntime;

/**
 * A root service whose runtime is made once, on first request.
 */
public abstract class RootRuntimeService extends RootService implements ServiceInstance {

    private IRootRuntime runtime;

    public RootRuntimeService(Context context, int mode) {
        super(context, mode);
    }

    protected abstract IRootRuntime createRuntime();

    @Override
    public synchronized IRootRuntime getRuntime() {
        if (runtime == null) {
            runtime = createRuntime();
        }
        return runtime;
    }
}
