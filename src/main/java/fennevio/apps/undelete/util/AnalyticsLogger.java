/*
 * Sends named app events with small parameter bundles to Firebase Analytics. Most methods build a
 * Bundle, put "unknown" in place of a null category, and pass it to logEvent. They get the
 * analytics object through getAnalytics, which resolves it lazily via AnalyticsLazyInitializer on
 * the first logged event and reuses it afterwards. Callers use the single shared instance, and no
 * method returns a value.
 */
package fennevio.apps.undelete.util;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

/**
*
* Helper class for logging app events via Firebase Analytics.
*
*/
final public class AnalyticsLogger
{
	/**
	 * Kotlin property-reference metadata for the lazily delegated analytics property, naming its
	 * getter and its JVM signature.
	 */
	static final KProperty[] analyticsProperties = { Reflection.property1( new PropertyReference1Impl( Reflection.getOrCreateKotlinClass( AnalyticsLogger.class ), "analytics",
			"getAnalytics()Lcom/google/firebase/analytics/FirebaseAnalytics;" ) ) };


	static public final AnalyticsLogger instance = new AnalyticsLogger();


	private AnalyticsLogger()
	{}

	/**
	 * The first call forces the lazy value, so the Injekt lookup runs only when the first event is
	 * logged; later calls return the cached object.
	 */
	private final FirebaseAnalytics getAnalytics()
	{
		return (FirebaseAnalytics) analyticsLazy.getValue();
	}

	/**
	 * LazyKt.lazy without a mode argument is synchronized, so concurrent first calls still run the
	 * initializer once. It is assigned during class initialization, which completes before any
	 * method can be called from outside.
	 */
	static private final Lazy analyticsLazy = LazyKt.lazy( (Function0) AnalyticsLazyInitializer.instance );

	/**
	 *
	 * Logs file shred event.
	 *
	 */
	public final void logFilesShredded(final int filesCount)
	{
		final Bundle bundle = new Bundle();
		// The int count is widened to a long, so shredding 3 files sends files_count = 3L.
		bundle.putLong( "files_count", filesCount );

		getAnalytics().logEvent( "udnel_file_shred", bundle );
	}

	/**
	 *
	 * Logs scan for application data event.
	 *
	 */
	public final void logAppDataScan(final String appScanType)
	{
		// A null scan type throws here, before any bundle is built or any event is sent.
		Intrinsics.checkParameterIsNotNull( appScanType, "appScanType" );
		final Bundle bundle = new Bundle();
		bundle.putString( "application", appScanType );

		getAnalytics().logEvent( "udnel_app_data_scan", bundle );
	}

	/**
	 *
	 * Logs scan for images event.
	 *
	 */
	public final void logImageScan()
	{
		// A null bundle sends the event with no parameters. Unlike the other event names, this one
		// has no udnel_ prefix, so reports must look for image_scan.
		getAnalytics().logEvent( "image_scan", null );
	}

	/**
	 *
	 * Logs file preview event.
	 *
	 */
	public final void logFilePreview(final String fileType, final String fileCategory, final String rootStatus)
	{
		// The labels "type" and "root" passed here are what appear in the exception message; they
		// differ from the Java parameter names.
		Intrinsics.checkParameterIsNotNull( fileType, "type" );
		Intrinsics.checkParameterIsNotNull( rootStatus, "root" );
		final Bundle bundle = new Bundle();
		bundle.putString( "type", fileType );
		// A null category is sent as "unknown". The event is still logged, so previews with no
		// category are counted under that value.
		bundle.putString( "category", fileCategory != null ? fileCategory : "unknown" );
		bundle.putString( "root_status", rootStatus );

		getAnalytics().logEvent( "udnel_file_preview", bundle );
	}

	/**
	 *
	 * File scan started.
	 *
	 */
	public final void logFileScan(final String fileCategory)
	{
		final Bundle bundle = new Bundle();
		bundle.putString( "category", fileCategory != null ? fileCategory : "unknown" );

		getAnalytics().logEvent( "udnel_file_scan", bundle );
	}

	/**
	 *
	 * Generic scan started.
	 *
	 */
	public final void logGenericScan(final String fileCategory)
	{
		final Bundle bundle = new Bundle();
		// Same category defaulting as logFileScan; only the event name tells the file, generic and
		// shred scans apart.
		bundle.putString( "category", fileCategory != null ? fileCategory : "unknown" );

		getAnalytics().logEvent( "udnel_generic_scan", bundle );
	}

	/**
	 *
	 * Shred scan started.
	 *
	 */
	public final void logShredScan(final String fileCategory)
	{
		final Bundle bundle = new Bundle();
		bundle.putString( "category", fileCategory != null ? fileCategory : "unknown" );

		getAnalytics().logEvent( "udnel_shred_scan", bundle );
	}

	/**
	 *
	 * Journal scan started.
	 *
	 */
	public final void logJournalScan()
	{
		// Sent without parameters.
		getAnalytics().logEvent( "udnel_journal_scan", null );
	}

	/**
	 *
	 * Log file secure delete event.
	 *
	 */
	public final void logSecureDelete(final String fileType, final String fileCategory)
	{
		Intrinsics.checkParameterIsNotNull( fileType, "type" );
		final Bundle bundle = new Bundle();
		bundle.putString( "type", fileType );
		bundle.putString( "category", fileCategory != null ? fileCategory : "unknown" );

		getAnalytics().logEvent( "udnel_file_secure_delete", bundle );
	}

	/**
	 *
	 * Logs application data restore event.
	 *
	 */
	public final void logAppDataRestore(final String app)
	{
		Intrinsics.checkParameterIsNotNull( app, "app" );
		final Bundle bundle = new Bundle();
		bundle.putString( "app", app );

		getAnalytics().logEvent( "udnel_app_data_restore", bundle );
	}

	/**
	 *
	 * Logs restore event for a single file.
	 *
	 */
	public final void logFileRestore(final String fileType, final String fileCategory, final String rootStatus)
	{
		Intrinsics.checkParameterIsNotNull( fileType, "type" );
		Intrinsics.checkParameterIsNotNull( rootStatus, "root" );
		// A single restore becomes the batch event with count 1, so single and batch restores
		// share the udnel_file_restore name and differ only in count.
		logFileRestoreCount( 1, fileType, fileCategory, rootStatus );
	}

	public final void logFileRestoreCount(final int count, final String fileType, final String fileCategory, final String rootStatus)
	{
		Intrinsics.checkParameterIsNotNull( fileType, "type" );
		Intrinsics.checkParameterIsNotNull( rootStatus, "root" );
		final Bundle bundle = new Bundle();
		// The int count is widened to a long, the same way files_count is in the shred event.
		bundle.putLong( "count", count );
		bundle.putString( "root_status", rootStatus );
		bundle.putString( "type", fileType );
		bundle.putString( "category", fileCategory != null ? fileCategory : "unknown" );

		getAnalytics().logEvent( "udnel_file_restore", bundle );
	}

	/**
	 *
	 * Log user's review rating.
	 *
	 */
	public final void logUserReview(final float rating)
	{
		final Bundle bundle = new Bundle();
		// The float rating is widened to a double; for example, 4.5f becomes exactly 4.5.
		bundle.putDouble( "rating", rating );

		getAnalytics().logEvent( "udnel_user_review", bundle );
	}
}
