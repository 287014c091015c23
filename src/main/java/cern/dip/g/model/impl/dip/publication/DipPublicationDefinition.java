/*
 * Describes a publication by its name, its field list and the contract version that owns it, with
 * equality decided by name alone.
 */
package cern.dip.g.model.impl.dip.publication;

import cern.dip.g.model.PublicationDefinition;
import cern.dip.g.model.contract.ContractVersion;

import java.util.List;

/**
 * DIP implementation of PublicationDefinition.
 * 
 */
public class DipPublicationDefinition implements PublicationDefinition<DipPublicationField> {
	String m_name;

	List<DipPublicationField> m_fields;

	ContractVersion m_parentContract;

	@Override
	public ContractVersion getParentContract() {
		return m_parentContract;
	}

	public void setParentContract(ContractVersion parentContract) {
		this.m_parentContract = parentContract;
	}

	@Override
	public List<DipPublicationField> getFields() {
		return m_fields;
	}

	public void setFields(List<DipPublicationField> fields) {
		m_fields = fields;
	}

	@Override
	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		this.m_name = name;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof DipPublicationDefinition) {
			// Only names are compared, so definitions with the same name but different fields are
			// equal; a null name on this side throws NullPointerException.
			return m_name.equals(((DipPublicationDefinition) obj).m_name);
		}
		return false;
	}

}
