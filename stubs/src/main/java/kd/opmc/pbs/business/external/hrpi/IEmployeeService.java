/*
 * Stand-in, written from this project's calls, for the neighbouring application's interface of this name.
 * Employees of the personnel application.
 */
package kd.opmc.pbs.business.external.hrpi;

import java.util.Map;

public interface IEmployeeService {

    Map<String, Object> listPersonServiceAgeWithIds(Map<String, Object> params);
}
