/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Field tips are rows of pbs_tipsconfig (formid, fieldkey, content); a "{property}" in a content
 * is filled from the data entity shown.
 */
package kd.opmc.pbs.business.external.hrcs.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.opmc.pbs.business.external.hrcs.IHRCSTipService;

public class HRCSTipServiceImpl implements IHRCSTipService {

    private static final Pattern PROPERTY = Pattern.compile("\\{(\\w+)\\}");

    @Override
    public List<String> getTips(String formId, String fieldKey, DynamicObject dataEntity) {
        List<String> tips = new ArrayList<>(4);
        for (DynamicObject row : QueryServiceHelper.query("pbs_tipsconfig", "content", new QFilter[]{
            new QFilter("formid", "=", formId), new QFilter("fieldkey", "=", fieldKey)})) {
            Matcher matcher = PROPERTY.matcher(row.getString("content"));
            StringBuffer tip = new StringBuffer();
            while (matcher.find()) {
                String name = matcher.group(1);
                Object value = dataEntity != null && dataEntity.containsProperty(name) ? dataEntity.get(name) : matcher.group();
                matcher.appendReplacement(tip, Matcher.quoteReplacement(String.valueOf(value)));
            }
            tips.add(matcher.appendTail(tip).toString());
        }
        return tips;
    }
}
