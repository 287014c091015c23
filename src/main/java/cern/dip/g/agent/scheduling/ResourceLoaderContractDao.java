/*
 * Turns the configured Spring resources into files, hands them to the contract factory once in
 * init(), and keeps the resulting contract versions in memory. Both setters must be called before
 * init(), and lookups only see contracts after init() has run. getContractVersionById and
 * getCurrentlyActiveContracts read that in-memory list; the other three operations throw
 * UnsupportedOperationException.
 */
package cern.dip.g.agent.scheduling;

import cern.dip.g.model.contract.ContractFactory;
import cern.dip.g.model.contract.ContractVersion;
import cern.dip.g.model.persistence.ContractDao;
import cern.dip.g.model.util.MatchContractIdPredicate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.Resource;

/**
 * This class loads contracts according to a Spring Resource pattern. It
 * is useful if you need to load some contracts at start up time.
 */
public class ResourceLoaderContractDao implements ContractDao {

	/**
	 * @param contractResources the Spring resources containing contracts
	 */
	public void setContractResources(Resource[] contractResources) {
		m_contractResources = contractResources;
	}
	
	/**
	 * @param contractFactory an implementation of the provided <code>ContractFactory</code>
	 */
	public void setContractFactory(ContractFactory contractFactory) {
		m_contractFactory = contractFactory;
	}
	
	/**
	 * @see cern.dip.g.model.persistence.ContractDao#getContractVersionById(java.lang.String, java.lang.Integer)
	 */
	public ContractVersion getContractVersionById(String contractId,
			Integer version) {
		// Returns the first contract matching both id and version, or null when none matches.
		return 
		(ContractVersion) CollectionUtils.find(m_activeContracts, new MatchContractIdPredicate(contractId, version));
	}

	/**
	 * Loads the contracts
	 */
	public void init(){
		// Requires setContractResources to have been called first; an empty array passes an empty
		// file list to the factory.
		List<Resource> resources = Arrays.asList(m_contractResources);
		List<File> files = new ArrayList<File>(); 
		for( Resource r : resources){
			try {
				// Spring throws IOException when a resource cannot be resolved to a file, for
				// instance one inside a jar; it is logged and skipped so the remaining resources
				// still load.
				File f = r.getFile();
				files.add(f);
				LogFactory.getLog(getClass()).warn("Loading Contract XML definition " + f.getPath());
			} catch (IOException e) {
				LogFactory.getLog(getClass()).error("Resource " + r + " is not valid");				
			}			
		}
		try {
			// Replaces the whole list; a FileNotFoundException is rethrown unchecked so that
			// init() fails.
			m_activeContracts = m_contractFactory.loadContractsFromPath(files);
		} catch (FileNotFoundException fnfe) {
			throw new RuntimeException(fnfe);
		}	
	}
	
	/**
	 * @see cern.dip.g.model.persistence.ContractDao#getCurrentlyActiveContracts()
	 */
	public List<ContractVersion> getCurrentlyActiveContracts() {
		return m_activeContracts;
	}	
	
	private Resource[] m_contractResources;
	
	private ContractFactory m_contractFactory;
	
	/**
	 * Starts empty so that calls before init() see an empty list rather than null.
	 */
	private List<ContractVersion> m_activeContracts = new ArrayList<ContractVersion>();

	public Integer getPublicationDefId(String contractVerId,
			String publicationDefinitionName) {
		throw new UnsupportedOperationException();
	}

	public ContractVersion getContractByPrimaryKey(int id) {
		throw new UnsupportedOperationException();
	}

	public void saveContractVersion(ContractVersion command) {
		throw new UnsupportedOperationException(); 
	}
}
