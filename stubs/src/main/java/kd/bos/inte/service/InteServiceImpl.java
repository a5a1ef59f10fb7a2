/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.inte.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.inte.api.EnabledLang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class InteServiceImpl {
    /** The languages stored as enabled rows of inte_language (enable = 1), in order of number. */
    public List<EnabledLang> getEnabledLang() {
        List<EnabledLang> langs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("inte_language", "id",
                new QFilter[] {new QFilter("enable", "=", "1")}, "number")) {
            langs.add(new EnabledLang(row.get("id")));
        }
        return langs;
    }
}
