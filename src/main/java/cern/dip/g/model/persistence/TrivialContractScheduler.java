/*
 * Starts monitoring for every contract file named in the configured resource paths. Spring
 * supplies the resource loader, factory, manager, paths and violation logger through setters
 * before init runs. init resolves each path to a File, passes the files to the factory, stores the
 * resulting versions and hands them to the contract manager together with the listener list.
 */
package cern.dip.g.model.persistence;

import cern.dip.g.model.contract.ContractFactory;
import cern.dip.g.model.contract.ContractManager;
import cern.dip.g.model.contract.ContractMonitoringEventListener;
import cern.dip.g.model.contract.ContractVersion;
import cern.dip.g.model.violations.ViolationLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
 * A ContractScheduler that doesn't schedule anything at a specific time: on init it loads the contracts
 * from the configured paths and activates monitoring for all of them at once.
 *
 */
public class TrivialContractScheduler implements ContractScheduler, ResourceLoaderAware {
	
	ContractManager m_contractManager;
	
	ContractFactory m_contractFactory;
	
	/**
	 *  The effect of setting viol logger manually is to clear the ARRAYLIST of listeners and 
	 *  add that one and its only element.
	 */
	ViolationLogger m_violationLogger;
	
	/**
	 * Filled only by setViolationLogger, which replaces its contents, so init needs that setter
	 * called first.
	 */
	List<ContractMonitoringEventListener> m_listeners = new ArrayList<ContractMonitoringEventListener>();
	
	ContractStatusDao m_contractStatusDao;
	
	public ContractStatusDao getContractStatusDao() {
		return m_contractStatusDao;
	}

	public void setContractStatusDao(ContractStatusDao contractStatusDao) {
		this.m_contractStatusDao = contractStatusDao;
	}

	public void setViolationLogger(ViolationLogger violationLogger) {
		m_violationLogger = violationLogger;
		m_listeners.clear();
		m_listeners.add(m_violationLogger);
	}

	public void setContractFactory(ContractFactory contractFactory) {
		this.m_contractFactory = contractFactory;
	}

	public void setContractManager(ContractManager contractManager) {
		this.m_contractManager = contractManager;
	}

	public List<ContractStatusRow> getActiveContracts() {
		return null;
	}
	
	List<ContractVersion> m_activeContracts;
	
	public void setActiveContracts(List<ContractVersion> contracts) {
		m_activeContracts = contracts;
	}
	
	private ResourceLoader m_resourceLoader;
	private List<String> m_contractPaths;
	
	public void setActiveContractsFromPaths(List<String> paths) {
		m_contractPaths = paths;
	}
	
	public void init() {
		List<File> files = new ArrayList<File>();
		// Throws NullPointerException if setActiveContractsFromPaths was never called.
		for (String p : m_contractPaths) {
			try {
				Resource r = m_resourceLoader.getResource(p);
				// getFile throws IOException when a resource cannot be resolved to a file system
				// file, such as a nonexistent path. Such a path is reported and skipped, so the
				// remaining contracts still load.
				files.add(r.getFile());
			}
			catch (IOException e) {
				System.out.println("ERROR: Resource "+p+" is not valid");
			}
		}
		
		try {
			List<ContractVersion> list = m_contractFactory.loadContractsFromPath(files);
			setActiveContracts(list);
			// Checked only when assertions are enabled; otherwise an empty listener list reaches
			// the manager.
			assert m_listeners.size() > 0;
			m_contractManager.activateContractMonitoring(list, m_listeners, null);
		}
		catch (FileNotFoundException fnfe) {
			// Wrapped as unchecked so the failure propagates out of init, whose signature declares
			// no checked exceptions.
			throw new RuntimeException(fnfe);
		}
	}

	@Override
	public void setResourceLoader(ResourceLoader resourceLoader) {
		m_resourceLoader = resourceLoader;
	}
}
