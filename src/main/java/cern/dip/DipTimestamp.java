package cern.dip;

/**
 * A point in time in nanoseconds since the epoch; a new one holds the time of its creation.
 */
public class DipTimestamp
{
	/**
	 * A millisecond clock scaled to nanoseconds, so the last six digits start as zero. For
	 * example, 1500 ms gives 1500000000 ns.
	 */
	private long nanos = System.currentTimeMillis() * 1000000L;

	public long getAsNanos()
	{
		return nanos;
	}

	public long getAsMillis()
	{
		// Integer division truncates, so 1999999 ns gives 1 ms.
		return nanos / 1000000L;
	}

	public void setNanos(long nanos)
	{
		this.nanos = nanos;
	}
}
