/*
 * Round-trips DIP data through a byte buffer and a format string. It also checks the errors for
 * missing tags, wrong types, and formats that disagree with the buffer.
 */
package cern.dip.implementation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cern.dip.BadParameter;
import cern.dip.TypeMismatch;

import java.nio.ByteBuffer;

import org.junit.Test;

public class DipDataImpTest {

	/**
	 * The sample covers a negative int, an int above the 16-bit range and a non-ASCII character.
	 */
	private static DipDataImp structuredData() {
		DipDataImp data = new DipDataImp();
		data.insert("temperature", 21.5);
		data.insert("samples", new int[] { 3, -1, 70000 });
		data.insert("state", "RUNNING é");
		return data;
	}

	/**
	 * Sizes the buffer to the byte size the data reports and keeps the format the write returns.
	 * The flip makes reading start at the beginning.
	 */
	private static ByteBuffer bufferOf(DipDataImp data, StringBuilder format) {
		ByteBuffer buffer = ByteBuffer.allocate(data.getCByteSize());
		format.append(data.writeDataToBuffer(buffer));
		buffer.flip();
		return buffer;
	}

	@Test
	public void structuredDataComesBackFromTheBuffer() throws Exception {
		StringBuilder format = new StringBuilder();
		ByteBuffer buffer = bufferOf(structuredData(), format);

		DipDataImp read = new DipDataImp();
		read.readInFromBuffer(buffer, format.toString());

		assertArrayEquals(new String[] { "temperature", "samples", "state" }, read.getTags());
		assertEquals(21.5, read.extractDouble("temperature"), 0);
		assertArrayEquals(new int[] { 3, -1, 70000 }, read.extractIntArray("samples"));
		assertEquals("RUNNING é", read.extractString("state"));
		assertEquals(40, read.getValueType("samples"));
		// A missing tag gives type 0 here, whereas extracting it throws.
		assertEquals(0, read.getValueType("absent"));
	}

	@Test
	public void errorPaths() throws Exception {
		DipDataImp data = structuredData();
		try {
			data.extractDouble("absent");
			fail("a missing tag is a bad parameter");
		} catch (BadParameter expected) {
		}
		try {
			data.extractInt("temperature");
			fail("a double is not an int");
		} catch (TypeMismatch expected) {
		}

		StringBuilder format = new StringBuilder();
		ByteBuffer buffer = bufferOf(data, format);
		try {
			// The format is rewritten so it asks for more than the buffer holds, which must fail
			// with TypeMismatch.
			new DipDataImp().readInFromBuffer(buffer, format.toString().replace("40:3:", "40:9:"));
			fail("the format asks for more than the buffer holds");
		} catch (TypeMismatch expected) {
		}
		// Rewinding puts the position back at zero, whatever the failed read consumed.
		buffer.rewind();
		try {
			// A format naming only one tag leaves bytes unread, which must also fail with
			// TypeMismatch.
			new DipDataImp().readInFromBuffer(buffer, "7:1:temperature\n");
			fail("the buffer holds more than the format names");
		} catch (TypeMismatch expected) {
		}
	}
}
