/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Custom terminology: rows of pbs_customterminology replace a standard term ("term") with the
 * customer's own ("customterm") in texts shown to users.
 */
package kd.opmc.pbs.business.domain.common.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CustomTerminologyDomainService {

    public String getCusTerminology(String text) {
        if (text == null) {
            return null;
        }
        String result = text;
        for (DynamicObject row : QueryServiceHelper.query("pbs_customterminology", "term,customterm", new QFilter[0])) {
            String term = row.getString("term");
            if (term != null && !term.isEmpty() && row.getString("customterm") != null) {
                result = result.replace(term, row.getString("customterm"));
            }
        }
        return result;
    }
}
