/*
 * Stand-in, written from this project's calls, for the neighbouring application's interface of this name.
 * The evaluation objects of the assessment application, as the performance base reads them.
 */
package kd.opmc.pbs.business.external.epa;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IEPAActevalobjService {

    DynamicObject[] getActevalobjArrayById(List<Long> ids);
}
