package cern.dip.implementation;

import cern.dip.DipBrowser;
import cern.dip.DipException;

/**
*Implementation of the DipBrowser interface
*
*
* @see		cern.dip.DipBrowser
*/
public class DipBrowserImp implements DipBrowser
{
	/**
	 * The browserID is a unique index within the C++ implemtnation.
	 * This is used to locate the C++ object.
	 * This is created when the DipBrowserImp object is constructed 
	 */
	private int browserID = -2;
	/**
	 * Create the DipBrowserImp
	 * This will exist until the object is finalised. Once this happens
	 * then the DipBrowserImp instance should not be used again.
	 * @return Br_id The unique index used to reference this DipBrowserImp
	 * @see finalize
	 */		
	private native int _create();
	/**
	 * Destroy the DipBrowserImp. Should be called whenever the
	 * DipBrowserImp instance is disposed
	 * @param Br_id The unique index of the DipBrowserImp
	 */		
	private native void _destroy(int Br_id);
	/**
	 * Browse for all publications matching the pattern.
	 * @param pattern The pattern.
	 * @see DipBrowser#getPublications
	 */		
	private native String[] _getPublications(int id, String pattern);
	
	private native String[] _getTags(int id, String pub) throws DipException;
	
	private native int _getType(int id, String tag) throws DipException;
	
	private native int _getSize(int id, String tag) throws DipException;
	
	/**
	 * The native object is created here and released only by finalize; this class has no explicit
	 * destroy.
	 */
	public DipBrowserImp()
	{
		browserID =_create();
	}
	
	/**
	 * Ensure Java garbage collection doesnt leave the C++ 
	 * in a mess
	 */
	
	public void finalize()
	{	
		// Only a non-negative id refers to a native object, so the starting value -2, or any
		// negative id from _create, is never passed to _destroy.
		if (browserID >= 0)
		{
			_destroy(browserID);
		} 
    }
    
    public String[] getPublications(String pattern)
    {	
	    return _getPublications(browserID,pattern);
	}
	
	public String[] getTags(String pub) throws DipException
	{
	    return _getTags(browserID,pub);
	}
	
	/**
	 * Passes a null tag; how null is read is left to the native side.
	 */
	public int getType() throws DipException
	{
	    return getType(null);
	}
	
	public int getSize() throws DipException
	{
	    return getSize(null);
	}
	
	public int getType(String tag) throws DipException
	{
	    return _getType(browserID, tag);
	}
	
	public int getSize(String tag) throws DipException
	{
	    return _getSize(browserID, tag);
	}
	
}
