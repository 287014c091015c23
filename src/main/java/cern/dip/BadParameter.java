package cern.dip;

/**
 * A parameter, such as a tag, names nothing that exists.
 */
public class BadParameter extends DipException
{
	/**
	 * Thrown for a tag that is not held. A held tag of another type gives TypeMismatch instead.
	 */
	public BadParameter(String message)
	{
		super(message);
	}
}
