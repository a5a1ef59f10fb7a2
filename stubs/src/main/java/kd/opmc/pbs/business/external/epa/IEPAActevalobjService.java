/*
 * Stand-in, written from this project's calls, for the neighbouring application's interface of this name.
 */
package kd.opmc.pbs.business.external.epa;

public interface IEPAActevalobjService {
}
