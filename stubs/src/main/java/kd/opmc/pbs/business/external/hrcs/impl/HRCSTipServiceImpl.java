/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 */
package kd.opmc.pbs.business.external.hrcs.impl;

import kd.opmc.pbs.business.external.hrcs.IHRCSTipService;

public class HRCSTipServiceImpl implements IHRCSTipService {
}
