/*
 * Fills a read-only detail dialog for one indicator from custom parameters passed by the opener.
 * The formId parameter picks which pair of service queries loads the indicator and its area
 * config. Each config entry whose area field category is "10" or "20" claims the next numbered
 * slot: indkeyN gets the entry's custom name, indvalN gets the formatted indicator value, and
 * indapN is shown. Slots left over up to MAX_COLUMN are hidden afterwards, and the close button
 * shuts the dialog.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;

/**
 * @desc: 总评指标明细
 */
public class EvaluateOverallIndDetailEdit extends HRDataBaseEdit {
    private static final String CLOSE = "close";
    /**
     * Exclusive upper bound of the slot indices, so the panels addressed are indap0 to indap40.
     */
    private static final int MAX_COLUMN = 41;

    /**
     * 注册界面监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 页面的关闭事件监听
        addClickListeners(CLOSE);

    }

    /**
     * 预加载绑定数据后事件
     *
     * @param e 事件对象
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        showIndicatorDetail();
    }

    /**
     * 控件点击事件
     */
    @Override
    public void click(final EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();
        String key = source.getKey();

        if (HRStringUtils.equals(CLOSE, key)) {
            getView().close();
        }
    }

    /**
     * 构建显示指标信息
     */
    private void showIndicatorDetail() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long indId = (Long) parameter.getCustomParam("indId");
        String formId = (String) parameter.getCustomParam("formId");
        Long confId = (Long) parameter.getCustomParam("confid");
        String numAccuracy = (String) parameter.getCustomParam("numaccuracy");
        String scaleType = (String) parameter.getCustomParam("scaletype");
        String scoreCalcWay = (String) parameter.getCustomParam("scorecalcway");

        DynamicObject indObj = null;
        DynamicObject confObj = null;

        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        // Any other formId leaves both objects null, so no slot is filled and every slot is
        // hidden.
        if (HRStringUtils.equals(formId, "epa_gen_areains")) {
            indObj = APP_SERVICE.queryGenIndObj(indId);
            confObj = APP_SERVICE.queryGenAreaConf(confId);
        } else if (HRStringUtils.equals(formId, "epa_addsub_areains")) {
            indObj = APP_SERVICE.queryAddSubIndObj(indId);
            confObj = APP_SERVICE.queryAddSubAreaConf(confId);
        }

        // maxSeq counts the filled slots and is the index of the next free one, independent of the
        // entry index i.
        int maxSeq = 0;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        if (indObj != null && confObj != null) {
            DynamicObjectCollection entryEntity = confObj.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entryObj = (DynamicObject) entryEntity.get(i);
                if (entryObj != null) {
                    String fieldNumber = entryObj.getString("areafield.number");
                    String fieldKey = entryObj.getString("areafield.number");
                    String custName = entryObj.getString("fieldcustname");
                    String fieldCategory = entryObj.getString("areafield.category");
                    // Example: entries with categories "10", another value, then "20" fill slots 0
                    // and 1 only; the middle entry is skipped without using a slot.
                    if (fieldCategory.equals("10") || fieldCategory.equals("20")) {
                        // 首先赋值给展示key
                        Label keyLabel = (Label) getView().getControl("indkey" + maxSeq);
                        keyLabel.setText(custName);
                        // 再根据指标字段获取指标值显示
                        Label valLabel = (Label) getView().getControl("indval" + maxSeq);
                        // For these two fields, the stored combo value is turned into its display
                        // name through the ComboProp metadata of the indicator entity.
                        if (fieldNumber.equals("evaltype") || fieldNumber.equals("evalmode")) {
                            String valueStr = indObj.getString(fieldKey);
                            DataEntityPropertyCollection properties = indObj.getDataEntityType().getProperties();
                            ComboProp comboUnitProp = (ComboProp) properties.get(fieldKey);
                            String value = comboUnitProp.getItemByName(valueStr);
                            valLabel.setText(value);
                        } else {
                            // 如果是时间类型
                            Object value = indObj.get(fieldNumber);
                            // Dates show as yyyy-MM-dd.
                            if (value instanceof Date) {
                                String dateFormate = dateFormat.format(value);
                                valLabel.setText(dateFormate);
                                if (dateFormate == null || HRStringUtils.equals(dateFormate, "")) {
                                    valLabel.setText("-");
                                }
                            } else if (value instanceof BigDecimal) {
                                // Numbers need the numaccuracy parameter and show as "-" without
                                // it; a null value shows as zero at that scale, e.g. a numaccuracy
                                // of "2" with a value of 7.5 gives 7.50.
                                if (numAccuracy != null) {
                                    // 分数或者权重
                                    int numaccuracy = Integer.parseInt(numAccuracy);
                                    BigDecimal bigDecimalVal = indObj.getBigDecimal(fieldNumber) == null ? BigDecimal.ZERO : indObj.getBigDecimal(fieldNumber);
                                    valLabel.setText(bigDecimalVal.setScale(numaccuracy, ScalaTypeEnum.get(scaleType).getType()).toPlainString());
                                } else {
                                    valLabel.setText("-");
                                }
                            } else {
                                // 其他类型，转字符串
                                String fieldValue = indObj.getString(fieldKey);
                                // indctrtype gets its display text through EntityMetaDataUtils
                                // instead of the raw string value.
                                if (HRStringUtils.equals(fieldNumber, "indctrtype")) {
                                    fieldValue = EntityMetaDataUtils.getEntityBaseDataFieldItemName(indObj.getDataEntityType().getName(), fieldNumber, indObj);
                                }
                                // Empty text is shown as "-", so a filled slot never looks blank.
                                if (HRStringUtils.isNotEmpty(fieldValue)) {
                                    valLabel.setText(fieldValue);
                                } else {
                                    valLabel.setText("-");
                                }
                            }
                        }
                        // The slot is made visible only after both labels are set, and then maxSeq
                        // moves to the next slot.
                        getView().setVisible(Boolean.TRUE, "indap" + maxSeq);
                        maxSeq++;
                    }
                }
            }
        }

        // Hides every slot from the first unused index onward; e.g. 5 filled slots hide indap5
        // through indap40.
        for (int i = maxSeq; i < MAX_COLUMN; i++) {
            getView().setVisible(Boolean.FALSE, "indap" + i);
        }
    }


}
