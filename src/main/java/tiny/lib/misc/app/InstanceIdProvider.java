package tiny.lib.misc.app;

/**
 * Supplies an activity instance id.
 */
public interface InstanceIdProvider {
    /**
     * Returns an id for the current activity instance.
     */
    int getActivityInstanceId();
}
