package cern.dip.g.model;

import cern.dip.g.model.contract.ContractVersion;

import java.util.List;

/**
 * This class is the client access point for a publication
 * definition, i.e the type definition of a publication, not the
 * physical instance per se, which is a <code>Publication</code>. 
 * Thus a same <code>PublicationDefinition</code> can lead to several identical
 * publications.<br><br>
 * 
 * @param <T> the <code>PublicationField</code> implementation 
 * <br><br>
 */
public interface PublicationDefinition<T extends PublicationField>{
    
	/**
	 * @return the name identifying this publication definition
	 */
	public String getName();
	
	/**
	 * @return the fields making up this definition
	 */
	public List<T> getFields();	
	
	/**
	 * @return the <code>ContractVersion</code> that defines this
	 * publication definition
	 */
	public ContractVersion getParentContract();
}
