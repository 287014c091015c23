package cern.dip;

/**
 * A value was asked for as another type than the one it holds.
 */
public class TypeMismatch extends DipException
{
	/**
	 * Also thrown when a received buffer and its format string disagree.
	 */
	public TypeMismatch(String message)
	{
		super(message);
	}
}
