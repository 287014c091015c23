/*
 * Commons Collections predicate that selects ContractVersion objects by contract id and,
 * optionally, by version number.
 */
package cern.dip.g.model.util;

import cern.dip.g.model.contract.ContractVersion;

import org.apache.commons.collections.Predicate;

public class MatchContractIdPredicate implements Predicate {

     String m_contractId;

    Integer m_version;

    public MatchContractIdPredicate(String contractId, Integer version){
        m_contractId = contractId;
        m_version = version;
    }

    @Override
    public boolean evaluate(Object object) {
        ContractVersion c = (ContractVersion)object;

        // A null version matches every version of the id: ("A", null) accepts A v1 and A v2, while
        // ("A", 2) accepts only A v2.
        if (m_version == null){
            return m_contractId.equals(c.getContractId());
        } else {
            return (m_contractId.equals(c.getContractId()) && m_version.equals(c.getVersionSequenceNumber()));
        }
    }

}
