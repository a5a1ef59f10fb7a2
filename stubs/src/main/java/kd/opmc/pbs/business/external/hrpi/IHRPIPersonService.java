/*
 * Stand-in, written from this project's calls, for the neighbouring application's interface of this name.
 * Persons of the personnel application.
 */
package kd.opmc.pbs.business.external.hrpi;

import java.util.List;
import java.util.Map;

public interface IHRPIPersonService {

    Map<String, Object> getUserIdByPersonInfo(Map<String, List<Long>> params);
}
