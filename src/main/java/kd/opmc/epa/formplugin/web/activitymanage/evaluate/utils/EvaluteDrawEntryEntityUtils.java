/*
 * Drawing of the areas of the evaluation pages. It is the area drawing of the assessment rule
 * (DrawAreaUtils) with the field permissions of the evaluating node: only the fields the node
 * shows become columns, must-input as the node sets it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;

public class EvaluteDrawEntryEntityUtils extends DrawAreaUtils {

    /**
     * 绘制自定义可选行区域，字段按节点权限显示
     */
    public static void customDrawArea(LoadCustomControlMetasArgs args, DynamicObject conf, String[] ignoreField, Long areaReg,
            List<ContentFieldEntryEvaDto> fieldEntryEvaDtos) {
        Map<String, Object> control = createEntryAp(args, conf, ignoreField, areaReg, fieldEntryEvaDtos).createControl();
        Map<String, Object> mapEntry = new HashMap<>(4);
        mapEntry.put("id", "entryentity");
        mapEntry.put("columns", control.get("columns"));
        mapEntry.put("selchexkbox", control.get("selchexkbox"));
        args.getItems().add(mapEntry);
    }

    /**
     * 自定义区：区域名称及各字段名称取自配置
     */
    public static void drawCustomField(LoadCustomControlMetasArgs args, DynamicObject conf) {
        setCustomAreaFieldNameByConf(args, conf);
    }
}
