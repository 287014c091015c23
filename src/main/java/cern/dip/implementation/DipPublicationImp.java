package cern.dip.implementation;

import cern.dip.DipData;
import cern.dip.DipException;
import cern.dip.DipFactory;
import cern.dip.DipPublication;
import cern.dip.DipPublicationErrorHandler;
import cern.dip.DipTimestamp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Java peer of a native publication addressed by publicationID; the native object is released
 * either by the factory through setDestroyed or by finalize, and finalize skips it once destroyed.
 */
public class DipPublicationImp extends FactoryProduct implements
		DipPublication {
	/**
	 * The publicationID is a unique index within the C++ implemtnation. This is
	 * used to locate the C++ object. This is created when the constructor is
	 * called
	 */
	private int publicationID = -2;	

	/**
	 * The object provided to handle errors.
	 */
	private DipPublicationErrorHandler errorhandler;

	/**
	 * The name of the publication
	 */
	private String name;

	/**
	 * The factory connected to this publication
	 */
	private DipFactory factory;

	/**
	 * Create the Dip Publication. This locates the C++ instance of the
	 * Publication so calls to its methods etc can access it
	 * 
	 * @param topicName
	 *            The topicName of the publication
	 * 
	 * @return publicationID The id that locates this DipPublication in the C++
	 *         memory space
	 */

	private native int _create(String topicName) throws cern.dip.DipException;

	/**
	 * Destroy the publication given a certain id
	 * 
	 * @param pub_id
	 *            The unique index of the publication/
	 */

	private native void _destroy(int pub_id);

	/**
	 * Set the quality of the publication to be bad.
	 * @see #setQualityBad()
	 * @see #setQualityUncertain()
	 * @see #setQualityUncertain(String)
	 */

	private native void _setQualityBad(int pub_id, String reason)
			throws cern.dip.DipException;

	/**
	 * Set the quality of the publication to be uncertain.
	 * @exception DipException If this fails an exception should be thrown
	 * @see #setQualityUncertain(String)
	 * @see #setQualityBad()
	 * @see #setQualityBad(String)
	 */

	private native void _setQualityUncertain(int pub_id, String reason)
			throws cern.dip.DipException;

	/**
	 * This is the native call made to send the data to the C++ DipPlubication
	 */

	private native void _send(int pub_id, ByteBuffer shared_buf,
			String format_string, int no_bytes, long timeStamp_ns)
			throws cern.dip.DipException;

	public DipPublicationImp(DipFactory fact, String topicName,
			DipPublicationErrorHandler handler) throws DipException {
		
		name = topicName;
		factory = fact;
		errorhandler = handler;

		// Fields are set before _create; if _create throws, publicationID stays -2 and finalize
		// does not call _destroy.
		publicationID = _create(topicName);
	}

	/**
	 * This destroy the publication plus its Java peer
	 */

	public void finalize() {
		// only destroy if not been sent to factory
		if (!isDestroyed() && publicationID >= 0) {
			_destroy(publicationID);
		}
	}

	/**
	 * @see DipPublication#getTopicName
	 * @return The name of the topic
	 */

	public String getTopicName() {
		return name;
	}

	/**
	 * This should be called to handle all sends. Once this has been carried out
	 * the Data (and its DipData instance) become elegible for the Garbage
	 * collection
	 */

	private void sendData(DipData data, DipTimestamp timestamp)
			throws DipException {
		
		// Throws once the factory has destroyed the publication, before any buffer is allocated or
		// native call made.
		validate();

		// Only DipDataImp can be sent; any other DipData throws ClassCastException.
		DipDataImp dataObject = (DipDataImp) data;

		int byteSizeRequired = dataObject.getCByteSize();

		// A direct buffer lets native code read its memory in place; its size is the data object's
		// own byte count.
		ByteBuffer sharedBuffer = ByteBuffer.allocateDirect(byteSizeRequired);
		// The order must be set before writing, because it governs every multi-byte put that
		// follows.
		sharedBuffer = sharedBuffer.order(ByteOrder.LITTLE_ENDIAN);

		// The returned format string describes what was written and travels with the buffer to
		// _send.
		String format = dataObject.writeDataToBuffer(sharedBuffer);

		
		// timestamp must not be null; it is passed as nanoseconds.
		_send(publicationID, sharedBuffer, format, data.size(),
				timestamp.getAsNanos());
		
	}

	/**
	 * @see DipPublication#send(double, DipTimestamp)
	 */

	public void send(double value, DipTimestamp timestamp) throws DipException {
		// Each typed send wraps its value in a new single-use DipData and goes through sendData,
		// so the destroyed check runs after the data is built.
		DipData data = factory.createDipData();
		data.insert(value);
		sendData(data, timestamp);
	}
	
	/**
	 * @see DipPublication#send(double[], DipTimestamp)
	 */

	public void send(double[] value, DipTimestamp timestamp)
			throws DipException {
		DipData data = factory.createDipData();
		data.insert(value);
		sendData(data, timestamp);
	}

	/**
	 * @see DipPublication#send(short, DipTimestamp)
	 */

	public void send(short value, DipTimestamp timestamp) throws DipException {
		DipData data = factory.createDipData();
		data.insert(value);
		sendData(data, timestamp);
	}

	/**
	 * @see DipPublication#send(short[], DipTimestamp)
	 */

	public void send(short[] value, DipTimestamp timestamp)
			throws DipException {
		DipData data = factory.createDipData();
		data.insert(value);
		sendData(data, timestamp);
	}

	/**
	 * @see DipPublication#send(int, DipTimestamp)
	 */

	public void send(int value, DipTimestamp timestamp) throws DipException {
		DipData data = factory.createDipData();
		data.insert(value);
		sendData(data, timestamp);
	}

	/**
	 * @see DipPublication#send(int[], DipTimestamp)
	 */

	public void send(int[] value, DipTimestamp timestamp)
			throws cern.dip.DipException {
		DipData data = factory.createDipData();
		data.insert(value);
		sendData(data, timestamp);
	}

	/**
	 * @see DipPublication#send(float, DipTimestamp)
	 */

	public void send(float value, DipTimestamp timestamp) throws DipException {
		DipData data = factory.createDipData();
		data.insert(value);
		sendData(data, timestamp);
	}

	/**
	 * @see DipPublication#send(float[], DipTimestamp)
	 */

	public void send(float[] value, DipTimestamp timestamp)
			throws DipException {
		DipData data = factory.createDipData();
		data.insert(value);
		sendData(data, timestamp);
	}

	/**
	 * @see DipPublication#send(long, DipTimestamp)
	 */

	public void send(long value, DipTimestamp timestamp) throws DipException {
		DipData data = factory.createDipData();
		data.insert(value);
		sendData(data, timestamp);
	}

	/**
	 * @see DipPublication#send(long[], DipTimestamp)
	 */

	public void send(long[] value, DipTimestamp timestamp)
			throws DipException {
		DipData data = factory.createDipData();
		data.insert(value);
		sendData(data, timestamp);
	}

	/**
	 * @see DipPublication#send(byte, DipTimestamp)
	 */

	public void send(byte value, DipTimestamp timestamp) throws DipException {
		DipData data = factory.createDipData();
		data.insert(value);
		sendData(data, timestamp);
	}

	/**
	 * @see DipPublication#send(byte[], DipTimestamp)
	 */

	public void send(byte[] value, DipTimestamp timestamp)
			throws DipException {
		DipData data = factory.createDipData();
		data.insert(value);
		sendData(data, timestamp);
	}

	/**
	 * @see DipPublication#send(boolean, DipTimestamp)
	 */

	public void send(boolean value, DipTimestamp timestamp) throws DipException {
		DipData data = factory.createDipData();
		data.insert(value);
		sendData(data, timestamp);
	}

	/**
	 * @see DipPublication#send(boolean[], DipTimestamp)
	 */

	public void send(boolean[] value, DipTimestamp timestamp)
			throws DipException {
		DipData data = factory.createDipData();
		data.insert(value);
		sendData(data, timestamp);
	}

	/**
	 * @see DipPublication#send(String, DipTimestamp)
	 */

	public void send(String value, DipTimestamp timestamp) throws DipException {
		DipData data = factory.createDipData();
		data.insert(value);
		sendData(data, timestamp);
	}

	/**
	 * @see DipPublication#send(String[], DipTimestamp)
	 */

	public void send(String[] value, DipTimestamp timestamp)
			throws DipException {
		DipData data = factory.createDipData();
		data.insert(value);
		sendData(data, timestamp);
	}

	/**
	 * Send DipData.
	 * 
	 * @see DipPublication#send(DipData, DipTimestamp)
	 */

	public void send(DipData value, DipTimestamp timestamp)
			throws DipException {
		// Passed straight through; the object must be a DipDataImp.
		sendData(value, timestamp);
	}

	/**
	 * @see DipPublication#setQualityBad()
	 */

	public void setQualityBad() throws DipException {
		// A null reason is passed when none is given.
		setQualityBad(null);
	}

	/**
	 * @see DipPublication#setQualityBad(String)
	 */

	public void setQualityBad(String reason) throws DipException {
		validate();
		// Validation runs first so a destroyed id never reaches the native call.
		_setQualityBad(publicationID, reason);
	}

	/**
	 * @see DipPublication#setQualityUncertain()
	 */

	public void setQualityUncertain() throws DipException {
		setQualityUncertain(null);
	}

	/**
	 * @see DipPublication#setQualityUncertain(String)
	 */

	public void setQualityUncertain(String reason) throws DipException {
		validate();
		_setQualityUncertain(publicationID, reason);
	}

	/**
	 * This is used to pass an exception back to the handler from the C++ code.
	 * 
	 * @param ex
	 *            the exception which occured
	 */

	public void handleException(DipException ex) {
		// Errors arriving after destruction are dropped without calling the handler.
		if (isDestroyed()) {
			return;
		}

		// Any Throwable from the handler, including a NullPointerException from a null handler, is
		// printed and not rethrown, so it never propagates back into the native caller.
		try {
			errorhandler.handleException(this, ex);
		} catch (Throwable e) {
			System.out.println("PANIC!!: publication " + getTopicName()
					+ "handleException() has thrown exception!");
			e.printStackTrace();
		} // catch

	} // handleException

	/**
	 * Native destroy runs at most once; the flag is set after _destroy, so if _destroy throws the
	 * flag stays false.
	 */
	protected void setDestroyed() {
		if (!destroyed) {
			_destroy(publicationID);
			destroyed = true;
		}
	}
}
