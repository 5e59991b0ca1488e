/*
 * Single-method contract: hand back the runtime that gets registered.
 */
package tiny.lib.root;

import tiny.root.rt.IRootRuntime;

/**
 * A service a {@link SystemServiceRunner} hosts: it gives the runtime the runner publishes.
 */
public interface ServiceInstance {

    IRootRuntime getRuntime();
}
