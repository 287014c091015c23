/*
 * Marker interface without methods, implemented by TrivialContractScheduler.
 */
package cern.dip.g.model.persistence;

public interface ContractScheduler {
}
