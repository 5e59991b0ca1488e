/*
 * Adds processed amounts toward a fixed total and reports the share done as a percentage.
 */
package fennevio.apps.undelete.storage.util;

public final class ProgressTracker {
	private long done = 0;
	private final long total;

	public ProgressTracker(long total) {
		this(total, 0);
	}

	public final float getPercent() {
		// Capped at 100: done 50 of 200 gives 25.0, and done 250 gives 100.0.
		return kotlin.ranges.RangesKt.coerceAtMost((float) done / total * 100.0f, 100.0f);
	}

	public final void add(long size) {
		done += size;
	}

	public ProgressTracker(long total, long optDone) {
		this.total = total;
		this.done = optDone;
	}
}
