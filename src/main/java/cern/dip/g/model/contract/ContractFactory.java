package cern.dip.g.model.contract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

/**
 * Factory for loading {@link ContractVersion}s from various sources.
 * 
 */
public interface ContractFactory {

	/**
	 * parses contract XML text and returns the contract versions defined.     
	 * @param xmlSource a string representing the contract
	 * @return a list of {@link ContractVersion}
	 */
	public List<ContractVersion> loadContractsFromXmlText(String xmlSource);

	/**
	 * Scans the path for contract XML files and load the contracts into memory. 
	 * @param paths a list of files and/or folders to be scanned for contract XML files
	 * @return a list of {@link ContractVersion}
	 * @throws FileNotFoundException if a given path cannot be found. Any invalid contract XML file will be skipped but an invalid path will 
	 * immediately cancel the method. 
	 */
	public List<ContractVersion> loadContractsFromPath(List<File> paths) throws FileNotFoundException;

	/**
	 * Loads a list of contracts contained in the input stream.
	 * 
	 * @param inputStream a stream from which the contract XML files will be read
	 * @return a list of loaded {@link ContractVersion}s
	 */
	public List<ContractVersion> loadContractsFromInputStream(InputStream inputStream);

}
