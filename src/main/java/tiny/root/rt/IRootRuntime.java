/*
 * Declares the two calls a root runtime answers besides handing out its binder: its version and
 * its shutdown.
 */
package tiny.root.rt;

/**
 * The runtime a root service publishes: the binder clients reach it by, its version and its end.
 */
public interface IRootRuntime extends RtInterface {

    int getVersion() throws android.os.RemoteException;

    void shutdown() throws android.os.RemoteException;
}
