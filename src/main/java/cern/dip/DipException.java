package cern.dip;

/**
 * Any failure reported by DIP.
 */
public class DipException extends Exception
{
	/**
	 * Base of BadParameter and TypeMismatch, so catching it covers both extract failures.
	 */
	public DipException(String message)
	{
		super(message);
	}
}
