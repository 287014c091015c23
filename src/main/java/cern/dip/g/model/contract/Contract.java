package cern.dip.g.model.contract;

/**
 * A contract links two services via a set of {@link PublicationDefinition}s.
 * 
 * A contract contains at least one version {@link ContractVersion}. A contract can have a maximum of one active {@link ContractVersion}. Only
 * {@link ContractVersion}s that are active will be monitored.
 * 
 */
public interface Contract {

	/**
	 * The name of the contract.
	 * 
	 * @return the name of the contract
	 */
	public String getName();
}
