/*
 * Contract for a named DIP publication. Every send overload takes a value and the timestamp it is
 * published with; a newly constructed DipTimestamp holds its creation time. Plain values and
 * arrays are sent one at a time, while the DipData overload carries several tagged values together
 * with their types.
 */
package cern.dip;

/**
 * A publication: each send replaces its value on every subscriber.
 */
public interface DipPublication
{
	public String getTopicName();

	public void send(boolean value, DipTimestamp timestamp) throws DipException;

	public void send(boolean[] value, DipTimestamp timestamp) throws DipException;

	public void send(byte value, DipTimestamp timestamp) throws DipException;

	public void send(byte[] value, DipTimestamp timestamp) throws DipException;

	public void send(short value, DipTimestamp timestamp) throws DipException;

	public void send(short[] value, DipTimestamp timestamp) throws DipException;

	public void send(int value, DipTimestamp timestamp) throws DipException;

	public void send(int[] value, DipTimestamp timestamp) throws DipException;

	public void send(long value, DipTimestamp timestamp) throws DipException;

	public void send(long[] value, DipTimestamp timestamp) throws DipException;

	public void send(float value, DipTimestamp timestamp) throws DipException;

	public void send(float[] value, DipTimestamp timestamp) throws DipException;

	public void send(double value, DipTimestamp timestamp) throws DipException;

	public void send(double[] value, DipTimestamp timestamp) throws DipException;

	public void send(String value, DipTimestamp timestamp) throws DipException;

	public void send(String[] value, DipTimestamp timestamp) throws DipException;

	/**
	 * Takes a DipData from createDipData, so that tags such as "current" and "coils" travel in one
	 * update.
	 */
	public void send(DipData value, DipTimestamp timestamp) throws DipException;

	/**
	 * Bad and uncertain are two of the three qualities that DipData.extractDataQuality reports;
	 * the overloads with a reason also pass a text.
	 */
	public void setQualityBad() throws DipException;

	public void setQualityBad(String reason) throws DipException;

	public void setQualityUncertain() throws DipException;

	public void setQualityUncertain(String reason) throws DipException;
}
