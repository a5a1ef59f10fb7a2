/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 */
package kd.opmc.pbs.business.external.hrpi.impl;

import kd.opmc.pbs.business.external.hrpi.IEmployeeService;

public class EmployeeServiceImpl implements IEmployeeService {
}
