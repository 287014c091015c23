package cern.dip.g.agent.util;

import cern.dip.g.agent.AbstractMain;
import cern.dip.g.agent.scheduling.ResourceLoaderContractDao;
import cern.dip.g.model.contract.ContractVersion;
import cern.dip.g.model.persistence.ContractDao;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.LogFactory;

/**
 * Loads the contracts found by the <code>ResourceLoaderContractDao</code>
 * and saves them through the contract DAO.
 * 
 * The optional first argument is set as the "contracts" system property.
 *
 */
public class LoadContract extends AbstractMain {

	public LoadContract() throws IOException {
	}
	
	public static void main(String[] args){
		try {
			if(args.length>0){
				// Must be set before the constructor builds the application context so the context
				// can read the "contracts" property.
				System.setProperty("contracts", args[0]);
			}
			
			LoadContract lc = new LoadContract();
			

			lc.uploadContracts();
		} catch (Exception e) {
			System.out.println("An exception occurred :" + e);
			e.printStackTrace();
		}	
	}
	
	/**
	 * Gets the contracts currently loaded by the <code>ResourceLoaderContractDao</code>
	 * and saves them through the contract DAO
	 */
	protected void uploadContracts(){
		
		// The loader bean is expected to have run init when the context was created; otherwise its
		// list is still empty and nothing is uploaded.
		ResourceLoaderContractDao loader = 
			(ResourceLoaderContractDao) super.m_appContext.getBean("resourceLoaderDao");
		
		ContractDao dao = (ContractDao) super.m_appContext.getBean("contractDao");
		
		List<ContractVersion> contracts = loader.getCurrentlyActiveContracts();
		
		for(ContractVersion contractVersion : contracts){
			LogFactory.getLog(getClass()).info("Uploading contract " + contractVersion.getContractId() + "...");
			// The target DAO must support saving; a ResourceLoaderContractDao here would throw. A
			// failure stops the loop, and the contracts already saved stay saved.
			dao.saveContractVersion(contractVersion);
		}
		
		LogFactory.getLog(getClass()).info("Upload(s) completed !");
	}
	@Override
	protected String[] getApplicationContextArray() {
		return new String[]{"cern/dip/g/agent/util/load-contract-context.xml"};
	}	
}
