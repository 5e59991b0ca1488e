/*
 * Base for services created with new inside a root process rather than by the system. It wraps a
 * context and stores the uid of the app it serves.
 */
package tiny.lib.root;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service built by hand inside a root process, for the app whose uid it is given.
 */
public abstract class RootService extends ContextWrapper {

    protected final int uid;

    public RootService(Context context, int uid) {
        super(context);
        this.uid = uid;
    }

    public abstract IBinder onBind(Intent intent);
}
