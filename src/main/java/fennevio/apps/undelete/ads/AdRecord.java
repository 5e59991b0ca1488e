package fennevio.apps.undelete.ads;

/**
 * The ads configuration record as kept in Injekt (looked up by its type only).
 */
public final class AdRecord {
}
