package cern.dip.implementation;

import cern.dip.DipException;

/**
 * Holds the destroyed flag shared by publications and subscriptions; setDestroyed implementations
 * release the native object and set it.
 */
public abstract class FactoryProduct
{
	/**
	 * True if a user has requested destruction
	 */
	protected boolean destroyed = false;
	
	/**
	 * Check if this object is still around or has been sent off for
	 * destruction.
	 * @return true if the object has been destroyed
	 */
	public boolean isDestroyed()
	{
		return destroyed;
	}
	
	/**
	 * Call this when destroy is called for the object by the factory.
	 */
	protected abstract void setDestroyed();
	
	/**
	 * For calls that must fail after destruction; callbacks check isDestroyed and return instead.
	 */
	protected void validate() throws DipException
	{
		if (isDestroyed())
		{
			throw new DipException("Object has been already been sent to factory for destruction");
		}
	}	
}
