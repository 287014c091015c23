/*
 * Keeps tagged, typed values in memory and converts them to and from a flat send buffer. Each
 * insert boxes a scalar or keeps an array, records its type code and element count, and puts it in
 * an insertion-ordered map. Each extract looks the tag up and requires the exact code.
 * writeDataToBuffer emits the fields in map order and returns the matching format text.
 * readInFromBuffer parses format and buffer together into a new map and only replaces the current
 * fields once everything has matched. Quality and timestamp are kept apart from the fields and
 * never enter the buffer.
 */
package cern.dip.implementation;

import cern.dip.BadParameter;
import cern.dip.DipData;
import cern.dip.DipTimestamp;
import cern.dip.TypeMismatch;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The DipData that this implementation sends and receives: its values are kept as Fields by tag, in
 * insertion order. In a send buffer each field takes its elements one after the other,
 * little-endian: booleans and bytes one byte, shorts 2, ints and floats 4, longs and doubles 8,
 * each String a 4-byte length and its UTF-8 bytes. The format string that travels with the buffer
 * has a line "type:count:tag" per field, in the same order.
 */
public class DipDataImp implements DipData
{
	/**
	 * Single-argument inserts all write here, so inserting twice without a tag replaces the first
	 * value.
	 */
	private static final String VALUE_TAG = "value";

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Bytes of one element and array component class, by scalar type code; Strings vary in size.
	 */
	private static final int[] ELEMENT_BYTES = {0, 1, 1, 2, 4, 8, 4, 8, 0};
	/**
	 * Indexed by scalar type code 1 to 8, with slot 0 unused. readInFromBuffer builds its arrays
	 * with these component classes, and Array.set unboxes each element read.
	 */
	private static final Class<?>[] COMPONENTS = {null, boolean.class, byte.class, short.class, int.class,
		long.class, float.class, double.class, String.class};

	/**
	 * A LinkedHashMap keeps a replaced tag at its first position, so getTags, the buffer and the
	 * format all use the order in which tags were first inserted.
	 */
	private Map<String, Field> fields = new LinkedHashMap<String, Field>();

	/**
	 * Starts as 1, good.
	 */
	private int quality = 1;

	private String qualityString = "";

	private DipTimestamp time = new DipTimestamp();

	/**
	 * Codes below 10 are scalars with count 1. Array codes take their length by reflection: for
	 * example, int[]{4, 8, 15} becomes type 40 with count 3. The array object given is stored as
	 * it is.
	 */
	private void put(String tag, Object data, int type)
	{
		fields.put(tag, new Field(data, tag, type, type < 10 ? 1 : Array.getLength(data)));
	}

	/**
	 * Requires an exact code match, so an int tag cannot be read as a long and a scalar cannot be
	 * read as a one-element array.
	 */
	private Object get(String tag, int type) throws TypeMismatch, BadParameter
	{
		Field field = fields.get(tag);
		if (field == null)
		{
			throw new BadParameter("No tag '" + tag + "' in this data");
		}
		if (field.fieldType != type)
		{
			throw new TypeMismatch("Tag '" + tag + "' holds type " + field.fieldType + ", not " + type);
		}
		return field.data;
	}

	/**
	 * Each untagged overload forwards to its tagged twin with the tag "value".
	 */
	public void insert(boolean value)
	{
		insert(VALUE_TAG, value);
	}

	public void insert(boolean[] value)
	{
		insert(VALUE_TAG, value);
	}

	public void insert(byte value)
	{
		insert(VALUE_TAG, value);
	}

	public void insert(byte[] value)
	{
		insert(VALUE_TAG, value);
	}

	public void insert(short value)
	{
		insert(VALUE_TAG, value);
	}

	public void insert(short[] value)
	{
		insert(VALUE_TAG, value);
	}

	public void insert(int value)
	{
		insert(VALUE_TAG, value);
	}

	public void insert(int[] value)
	{
		insert(VALUE_TAG, value);
	}

	public void insert(long value)
	{
		insert(VALUE_TAG, value);
	}

	public void insert(long[] value)
	{
		insert(VALUE_TAG, value);
	}

	public void insert(float value)
	{
		insert(VALUE_TAG, value);
	}

	public void insert(float[] value)
	{
		insert(VALUE_TAG, value);
	}

	public void insert(double value)
	{
		insert(VALUE_TAG, value);
	}

	public void insert(double[] value)
	{
		insert(VALUE_TAG, value);
	}

	public void insert(String value)
	{
		insert(VALUE_TAG, value);
	}

	public void insert(String[] value)
	{
		insert(VALUE_TAG, value);
	}

	/**
	 * Scalar codes run from 1 to 8 and the array codes are ten times those, matching the table in
	 * DipData.
	 */
	public void insert(String tag, boolean value)
	{
		put(tag, value, 1);
	}

	public void insert(String tag, boolean[] value)
	{
		put(tag, value, 10);
	}

	public void insert(String tag, byte value)
	{
		put(tag, value, 2);
	}

	public void insert(String tag, byte[] value)
	{
		put(tag, value, 20);
	}

	public void insert(String tag, short value)
	{
		put(tag, value, 3);
	}

	public void insert(String tag, short[] value)
	{
		put(tag, value, 30);
	}

	public void insert(String tag, int value)
	{
		put(tag, value, 4);
	}

	public void insert(String tag, int[] value)
	{
		put(tag, value, 40);
	}

	public void insert(String tag, long value)
	{
		put(tag, value, 5);
	}

	public void insert(String tag, long[] value)
	{
		put(tag, value, 50);
	}

	public void insert(String tag, float value)
	{
		put(tag, value, 6);
	}

	public void insert(String tag, float[] value)
	{
		put(tag, value, 60);
	}

	public void insert(String tag, double value)
	{
		put(tag, value, 7);
	}

	public void insert(String tag, double[] value)
	{
		put(tag, value, 70);
	}

	public void insert(String tag, String value)
	{
		put(tag, value, 8);
	}

	public void insert(String tag, String[] value)
	{
		put(tag, value, 80);
	}

	public boolean extractBoolean(String tag) throws TypeMismatch, BadParameter
	{
		// The unboxing cast matches what put stored, because get has already checked that the type
		// code is the one this overload inserts.
		return (Boolean) get(tag, 1);
	}

	public boolean[] extractBooleanArray(String tag) throws TypeMismatch, BadParameter
	{
		return (boolean[]) get(tag, 10);
	}

	public byte extractByte(String tag) throws TypeMismatch, BadParameter
	{
		return (Byte) get(tag, 2);
	}

	public byte[] extractByteArray(String tag) throws TypeMismatch, BadParameter
	{
		return (byte[]) get(tag, 20);
	}

	public short extractShort(String tag) throws TypeMismatch, BadParameter
	{
		return (Short) get(tag, 3);
	}

	public short[] extractShortArray(String tag) throws TypeMismatch, BadParameter
	{
		return (short[]) get(tag, 30);
	}

	public int extractInt(String tag) throws TypeMismatch, BadParameter
	{
		return (Integer) get(tag, 4);
	}

	public int[] extractIntArray(String tag) throws TypeMismatch, BadParameter
	{
		return (int[]) get(tag, 40);
	}

	public long extractLong(String tag) throws TypeMismatch, BadParameter
	{
		return (Long) get(tag, 5);
	}

	public long[] extractLongArray(String tag) throws TypeMismatch, BadParameter
	{
		return (long[]) get(tag, 50);
	}

	public float extractFloat(String tag) throws TypeMismatch, BadParameter
	{
		return (Float) get(tag, 6);
	}

	public float[] extractFloatArray(String tag) throws TypeMismatch, BadParameter
	{
		return (float[]) get(tag, 60);
	}

	public double extractDouble(String tag) throws TypeMismatch, BadParameter
	{
		return (Double) get(tag, 7);
	}

	public double[] extractDoubleArray(String tag) throws TypeMismatch, BadParameter
	{
		return (double[]) get(tag, 70);
	}

	public String extractString(String tag) throws TypeMismatch, BadParameter
	{
		return (String) get(tag, 8);
	}

	public String[] extractStringArray(String tag) throws TypeMismatch, BadParameter
	{
		return (String[]) get(tag, 80);
	}

	public String[] getTags()
	{
		return fields.keySet().toArray(new String[fields.size()]);
	}

	public int getValueType(String tag)
	{
		Field field = fields.get(tag);
		// Returns 0 for an unknown tag instead of throwing.
		return field == null ? 0 : field.fieldType;
	}

	public int extractDataQuality()
	{
		return quality;
	}

	public void setDataQuality(int quality)
	{
		this.quality = quality;
	}

	public void setQualityString(String qualityString)
	{
		this.qualityString = qualityString;
	}

	public DipTimestamp extractDipTime()
	{
		return time;
	}

	public void setDipTime(DipTimestamp time)
	{
		this.time = time;
	}

	public int size()
	{
		// Delegates to getCByteSize, so it is exactly the size writeDataToBuffer needs.
		return getCByteSize();
	}

	/**
	 * @return the bytes that writeDataToBuffer writes
	 */
	public int getCByteSize()
	{
		// Example: current as the double 11.75 plus coils as the int array {4, 8, 15} gives 8 + 3
		// × 4 = 20 bytes. A String "high" takes 4 + 4 = 8.
		int size = 0;
		for (Field field : fields.values())
		{
			for (int i = 0; i < field.cardinality; i++)
			{
				Object element = element(field, i);
				// String size counts UTF-8 bytes rather than characters, plus the 4-byte length;
				// other elements take the fixed width of their scalar code.
				size += element instanceof String ? 4 + ((String) element).getBytes(UTF8).length
						: ELEMENT_BYTES[field.fieldType < 10 ? field.fieldType : field.fieldType / 10];
			}
		}
		return size;
	}

	private static Object element(Field field, int index)
	{
		// A scalar field stores a single value, so its one element is the data itself.
		return field.fieldType < 10 ? field.data : Array.get(field.data, index);
	}

	/**
	 * Writes every field into the buffer, which must hold getCByteSize bytes.
	 * @return the format string describing what was written
	 */
	public String writeDataToBuffer(ByteBuffer buffer)
	{
		// Sets the order on the caller's buffer, which stays little-endian afterwards. Writing
		// starts at the buffer's current position, and ByteBuffer throws if there is not enough
		// room.
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		StringBuilder format = new StringBuilder();
		for (Field field : fields.values())
		{
			// For the structured example this produces "7:1:current" and "40:3:coils", each
			// followed by a newline.
			format.append(field.fieldType).append(':').append(field.cardinality).append(':').append(field.fieldName).append('\n');
			for (int i = 0; i < field.cardinality; i++)
			{
				Object element = element(field, i);
				// A boolean is written as a single byte, 1 or 0, which readElement turns back into
				// true for any nonzero byte.
				if (element instanceof Boolean) buffer.put((byte) (((Boolean) element) ? 1 : 0));
				else if (element instanceof Byte) buffer.put((Byte) element);
				else if (element instanceof Short) buffer.putShort((Short) element);
				else if (element instanceof Integer) buffer.putInt((Integer) element);
				else if (element instanceof Long) buffer.putLong((Long) element);
				else if (element instanceof Float) buffer.putFloat((Float) element);
				else if (element instanceof Double) buffer.putDouble((Double) element);
				else
				{
					byte[] bytes = ((String) element).getBytes(UTF8);
					// The length prefix counts encoded bytes, which is what readElement reads
					// back.
					buffer.putInt(bytes.length);
					buffer.put(bytes);
				}
			}
		}
		return format.toString();
	}

	/**
	 * Replaces the fields with those that the buffer holds as the format string describes.
	 * @throws TypeMismatch if buffer and format disagree
	 */
	public void readInFromBuffer(ByteBuffer buffer, String format) throws TypeMismatch
	{
		// Must match the order used by writeDataToBuffer, or multi-byte values would be read
		// reversed.
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		// Fields are collected apart from the current map so that a failed read leaves the
		// existing fields unchanged.
		Map<String, Field> read = new LinkedHashMap<String, Field>();
		try
		{
			for (String line : format.split("\n"))
			{
				// An empty format splits into one empty line, so it yields no fields and the
				// buffer must then be empty.
				if (line.length() == 0)
				{
					continue;
				}
				// The limit of 3 leaves any further colons inside the tag name.
				String[] parts = line.split(":", 3);
				int type = Integer.parseInt(parts[0]);
				int count = Integer.parseInt(parts[1]);
				int scalarType = type < 10 ? type : type / 10;
				// Rejects scalar codes outside 1 to 8, array codes that are not multiples of ten,
				// and scalars whose count is not 1. For example, "45" and "7:2" both fail, while
				// "40:3" passes.
				if (scalarType < 1 || scalarType > 8 || (type >= 10 && type % 10 != 0) || (type < 10 && count != 1))
				{
					throw new TypeMismatch("Unknown field format '" + line + "'");
				}
				// A scalar is also read into a one-element array, and element 0 is unwrapped when
				// the Field is made.
				Object array = Array.newInstance(COMPONENTS[scalarType], count);
				for (int i = 0; i < count; i++)
				{
					Array.set(array, i, readElement(buffer, scalarType));
				}
				read.put(parts[2], new Field(type < 10 ? Array.get(array, 0) : array, parts[2], type, count));
			}
		}
		catch (RuntimeException e)
		{
			// Turns parse errors, a line missing its tag, a buffer that runs out, and negative
			// counts or lengths into a single TypeMismatch.
			throw new TypeMismatch("Data does not match its format '" + format + "': " + e);
		}
		// Bytes left after the last field also count as a mismatch.
		if (buffer.hasRemaining())
		{
			throw new TypeMismatch("Data is longer than its format '" + format + "'");
		}
		// Only the fields are replaced; quality and timestamp keep their earlier values.
		fields = read;
	}

	private static Object readElement(ByteBuffer buffer, int scalarType)
	{
		switch (scalarType)
		{
			case 1: return buffer.get() != 0;
			case 2: return buffer.get();
			case 3: return buffer.getShort();
			case 4: return buffer.getInt();
			case 5: return buffer.getLong();
			case 6: return buffer.getFloat();
			case 7: return buffer.getDouble();
			default:
				// A negative length prefix throws here, and readInFromBuffer reports that as a
				// TypeMismatch.
				byte[] bytes = new byte[buffer.getInt()];
				buffer.get(bytes);
				return new String(bytes, UTF8);
		}
	}
}
