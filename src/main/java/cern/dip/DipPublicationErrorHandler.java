package cern.dip;

/**
 * Told of the errors that a publication meets after its creation.
 */
public interface DipPublicationErrorHandler
{
	/**
	 * Called with the publication that met the error, for errors after its creation.
	 */
	public void handleException(DipPublication publication, DipException ex);
}
