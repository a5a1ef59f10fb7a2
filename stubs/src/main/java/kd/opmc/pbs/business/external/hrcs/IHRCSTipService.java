/*
 * Stand-in, written from this project's calls, for the neighbouring application's interface of this name.
 * Field tips configured for forms.
 */
package kd.opmc.pbs.business.external.hrcs;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.external.hrcs.impl.HRCSTipServiceImpl;

public interface IHRCSTipService {

    static IHRCSTipService getInstance() {
        return new HRCSTipServiceImpl();
    }

    List<String> getTips(String formId, String fieldKey, DynamicObject dataEntity);
}
