package cern.dip;

/**
 * Data sent by a publication: values under tags, with a quality and a timestamp. Type codes are 1
 * boolean, 2 byte, 3 short, 4 int, 5 long, 6 float, 7 double, 8 String, and ten times these for
 * the arrays.
 */
public interface DipData
{
	/**
	 * Stores the value under the tag "value".
	 */
	public void insert(boolean value);

	/**
	 * Every untagged insert stores under "value", so a second untagged insert replaces the first,
	 * whatever its type.
	 */
	public void insert(boolean[] value);

	public void insert(byte value);

	public void insert(byte[] value);

	public void insert(short value);

	public void insert(short[] value);

	public void insert(int value);

	public void insert(int[] value);

	public void insert(long value);

	public void insert(long[] value);

	public void insert(float value);

	public void insert(float[] value);

	public void insert(double value);

	public void insert(double[] value);

	public void insert(String value);

	public void insert(String[] value);

	/**
	 * Stores the value under the tag, replacing what the tag held.
	 */
	public void insert(String tag, boolean value);

	/**
	 * Inserting an existing tag with another type changes its type code. The tag keeps its place
	 * in getTags.
	 */
	public void insert(String tag, boolean[] value);

	public void insert(String tag, byte value);

	public void insert(String tag, byte[] value);

	public void insert(String tag, short value);

	public void insert(String tag, short[] value);

	public void insert(String tag, int value);

	public void insert(String tag, int[] value);

	public void insert(String tag, long value);

	public void insert(String tag, long[] value);

	public void insert(String tag, float value);

	public void insert(String tag, float[] value);

	public void insert(String tag, double value);

	public void insert(String tag, double[] value);

	public void insert(String tag, String value);

	public void insert(String tag, String[] value);

	/**
	 * @return the bytes that the data takes in a send buffer
	 */
	public int size();

	/**
	 * @return the tags in the order they were first inserted
	 */
	public String[] getTags();

	/**
	 * @return the type code of the tag, 0 for a tag that is not held
	 */
	public int getValueType(String tag);

	/**
	 * Each extract throws BadParameter for a tag that is not held, and TypeMismatch when the tag
	 * holds another code. An array code such as 40 never matches its scalar code 4.
	 */
	public boolean extractBoolean(String tag) throws TypeMismatch, BadParameter;

	public boolean[] extractBooleanArray(String tag) throws TypeMismatch, BadParameter;

	public byte extractByte(String tag) throws TypeMismatch, BadParameter;

	public byte[] extractByteArray(String tag) throws TypeMismatch, BadParameter;

	public short extractShort(String tag) throws TypeMismatch, BadParameter;

	public short[] extractShortArray(String tag) throws TypeMismatch, BadParameter;

	public int extractInt(String tag) throws TypeMismatch, BadParameter;

	public int[] extractIntArray(String tag) throws TypeMismatch, BadParameter;

	public long extractLong(String tag) throws TypeMismatch, BadParameter;

	public long[] extractLongArray(String tag) throws TypeMismatch, BadParameter;

	public float extractFloat(String tag) throws TypeMismatch, BadParameter;

	public float[] extractFloatArray(String tag) throws TypeMismatch, BadParameter;

	/**
	 * Example: after insert("current", 11.75), getValueType gives 7 and this returns 11.75.
	 * extractFloat on the same tag throws TypeMismatch.
	 */
	public double extractDouble(String tag) throws TypeMismatch, BadParameter;

	public double[] extractDoubleArray(String tag) throws TypeMismatch, BadParameter;

	public String extractString(String tag) throws TypeMismatch, BadParameter;

	public String[] extractStringArray(String tag) throws TypeMismatch, BadParameter;

	/**
	 * @return 0 bad, 1 good, 2 uncertain
	 */
	public int extractDataQuality();

	public DipTimestamp extractDipTime();
}
