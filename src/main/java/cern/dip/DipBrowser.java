package cern.dip;

/**
 * Lists the publications known to DIP and describes their tags.
 */
public interface DipBrowser
{
	/**
	 * @param pattern a publication name where '*' stands for any text
	 */
	public String[] getPublications(String pattern);

	/**
	 * Also selects the publication that the getType and getSize calls describe.
	 */
	public String[] getTags(String pub) throws DipException;

	/**
	 * Without a tag, these describe the publication that the last getTags call selected, so call
	 * getTags first.
	 */
	public int getType() throws DipException;

	public int getSize() throws DipException;

	public int getType(String tag) throws DipException;

	public int getSize(String tag) throws DipException;
}
