/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 */
package kd.opmc.pmd.business.domain.perffile.entityservice;

public class PerffileEntityService {
}
