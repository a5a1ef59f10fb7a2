/*
 * Stand-in, written from this project's calls, for the neighbouring application's interface of this name.
 */
package kd.opmc.pbs.business.external.hrcs;

public interface IHRCSTipService {
}
