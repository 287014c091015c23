package cern.dip;

import cern.dip.implementation.DipFactoryImp;

/**
 * Entry point of the DIP API: loads the native DIP library and hands out factories.
 */
public class Dip
{
	/**
	 * Loads the native library "dip" from java.library.path, once per JVM.
	 * @param name the name of this DIP process
	 * @return a new factory
	 */
	public static DipFactory create(String name)
	{
		// Throws UnsatisfiedLinkError when "dip" is not on java.library.path. A second call in the
		// same class loader does not load it again.
		System.loadLibrary("dip");
		return new DipFactoryImp();
	}
}
