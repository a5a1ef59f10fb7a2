/*
 * Drives a popup that edits one custom time tag of a weight rule held by the parent form. The rule
 * set is stored as JSON in the parent view's page cache under "mprule". Each handler parses it,
 * changes the entry matched by tag name or by the popup's index parameter, writes the JSON back,
 * sets the parent's mpformula from the rebuilt set and pushes the parent with sendFormAction. The
 * parent's maxindex cache tracks the highest number used in default custom tag names.
 */
package kd.opmc.epa.formplugin.web.scheme;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Container;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetEntryVO;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetVO;

/**
 * 用于权重设置中自定义标签的弹窗
 *
 */
public class MpRuleCustomTagPlugin extends HRDataBaseEdit {
    private static final String MP_FORMULA = "mpformula";

    /**
     * Built-in period tags. A custom name equal to any of these, ignoring case, is rejected as a
     * duplicate.
     */
    private static final List<String> TIME_TAG_ALL = Arrays.asList("M1", "M2", "M3", "Q1", "M4", "M5", "M6", "Q2", "H1", "M7", "M8", "M9", "Q3", "M10", "M11", "M12", "Q4", "H2", "Y");

    /**
     * 初始化页面
     *
     * @param args
     */

    @Override
    public void afterBindData(EventObject args) {
        // Fills the name from the customname parameter and the weight from the entry whose tag
        // matches it ignoring case, then ticks custom. Entries are sorted by index before the
        // parent formula is computed, but the cache is not rewritten here.
        super.afterBindData(args);

        String customname = (String) this.getView().getFormShowParameter().getCustomParam("customname");
        MpRuleSetVO mpRuleSetVO = new MpRuleSetVO();
        mpRuleSetVO = JSON.parseObject(this.getView().getParentView().getPageCache().get("mprule"), MpRuleSetVO.class);
        List<MpRuleSetEntryVO> entryentities = mpRuleSetVO.getEntryentities();
        this.getModel().setValue("customname", customname);
        entryentities.forEach(data -> {
            if (HRStringUtils.equalsIgnoreCase((String) this.getModel().getValue("customname"), data.getTimetag())) {
                this.getModel().setValue("customweight", data.getWeight());
            }
        });
        this.getModel().setValue("custom", 1);
        this.getView().updateView("customweight");
        this.getView().updateView("customname");
        this.getView().updateView("custom");
        Collections.sort(entryentities, (o1, o2) -> Integer.compare(o1.getIndex(), o2.getIndex()));
        this.getView().getParentView().getModel().setValue("mpformula", mpRuleSetVO.getMpformulaForSave());
        this.getView().updateView("mpformula");
        this.getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * 属性更改时
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only modes 1 and 2 are handled; any other mode returns before the write-back at the end.
        // The custom and customname branches each write to the parent themselves and then again at
        // the end, so the parent is updated twice for those fields.
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        MpRuleSetVO mpRuleSetVO = new MpRuleSetVO();
        mpRuleSetVO = JSON.parseObject(this.getView().getParentView().getPageCache().get("mprule"), MpRuleSetVO.class);
        int mpmode = mpRuleSetVO.getMpmode();
        switch (mpmode) {
            case 1:
            case 2:
                List<MpRuleSetEntryVO> entryentities = mpRuleSetVO.getEntryentities();
                if (HRStringUtils.equalsIgnoreCase("custom", name)) {
                    // 多个标签时点击自定义
                    boolean visible = (boolean) this.getModel().getValue("custom");
                    String customweight = "customweight";
                    this.getModel().setValue(customweight, 0);
                    this.getView().setVisible(visible, customweight);
                    this.getView().setEnable(visible, "customname");
                    this.getView().setVisible(visible, "labelapcustom");
                    if (!visible) {
                        for (int i = 0; i < entryentities.size(); i++) {
                            MpRuleSetEntryVO vo = entryentities.get(i);
                            if (HRStringUtils.equalsIgnoreCase((String) this.getModel().getValue("customname"), vo.getTimetag())) {
                                // Stops after the first removal so that the shifted list is not
                                // walked with a stale index.
                                entryentities.remove(i);
                                break;
                            }
                        }
                    } else {
                        MpRuleSetEntryVO vo = new MpRuleSetEntryVO();
                        int index = (int) this.getView().getFormShowParameter().getCustomParam("index");
                        vo.setTimetag((String) this.getModel().getValue("customname"));
                        vo.setIndex(index);
                        vo.setWeight(this.getModel().getDataEntity().getBigDecimal("customweight"));
                        entryentities.add(vo);
                    }
                    Collections.sort(entryentities, (o1, o2) -> Integer.compare(o1.getIndex(), o2.getIndex()));
                    this.getView().getParentView().getPageCache().put("mprule", JSON.toJSONString(mpRuleSetVO));
                    this.getView().getParentView().getModel().setValue("mpformula", mpRuleSetVO.getMpformulaForSave());
                    this.getView().updateView("mpformula");
                    this.getView().sendFormAction(this.getView().getParentView());
                }
                if (HRStringUtils.equalsIgnoreCase("customname", name)) {
                    // 点击自定义后输入值时
                    // 如果标签名称为空或重复就提示后恢复该标签的原值
                    String oldValue = (String) e.getChangeSet()[0].getOldValue();
                    if (HRStringUtils.isEmpty((String) e.getChangeSet()[0].getNewValue())) {
                        this.getModel().setValue("customname", oldValue);
                        return;
                    }
                    int index = (int) this.getView().getFormShowParameter().getCustomParam("index");
                    for (MpRuleSetEntryVO vo : entryentities) {
                        // A name is a duplicate when another entry with a different index has the
                        // same tag ignoring case, or when its upper-case form is a built-in tag.
                        // For example, "q1" becomes "Q1" and is rejected.
                        if ((HRStringUtils.equalsIgnoreCase(vo.getTimetag(), (String) e.getChangeSet()[0].getNewValue()) && vo.getIndex() != index) ||
                                TIME_TAG_ALL.contains(((String) e.getChangeSet()[0].getNewValue()).toUpperCase(Locale.ROOT))) {
                            this.getView().showErrorNotification(ResManager.loadKDString("自定义标签名称重复，请重新输入。", "MpRuleCustomTagPlugin_0", "opmc-epa-formplugin", new Object[0]));
                            this.getModel().setValue("customname", oldValue);
                            return;
                        }
                    }
                    entryentities.forEach(data -> {
                        // Renames only the entry that has both the old name and this popup's
                        // index. If the new name contains the localized custom-tag prefix and the
                        // rest parses as an integer, maxindex is raised. For example, maxindex 3
                        // and a new name of prefix+7 give 7, while prefix+2 leaves 3.
                        if (HRStringUtils.equalsIgnoreCase(oldValue, data.getTimetag()) && data.getIndex() == index) {
                            data.setTimetag((String) e.getChangeSet()[0].getNewValue());
                            int maxindex = Integer.parseInt(this.getView().getParentView().getPageCache().get("maxindex"));
                            String customname = ResManager.loadKDString("自定义标签", "MpRuleSetEditPlugin_3", "opmc-epa-formplugin", new Object[0]);
                            if (data.getTimetag().contains(customname)) {
                                String indexnum = data.getTimetag().replace(customname, "");
                                try {
                                    int indexInt = Integer.parseInt(indexnum);
                                    maxindex = maxindex <= indexInt ? indexInt : maxindex;
                                    this.getView().getParentView().getPageCache().put("maxindex", maxindex + "");
                                } catch (Exception ex) {
                                    // 后缀不是数字时不更新最大序号
                                }

                            }
                        }
                    });

                    this.getView().getParentView().getPageCache().put("mprule", JSON.toJSONString(mpRuleSetVO));
                    this.getView().getParentView().getModel().setValue("mpformula", mpRuleSetVO.getMpformulaForSave());
                    this.getView().updateView("mpformula");
                    this.getView().sendFormAction(this.getView().getParentView());
                }
                if (HRStringUtils.equalsIgnoreCase("customweight", name)) {
                    // 点击自定义后输入标签权重值时
                    entryentities.forEach(data -> {
                        // Updates every entry whose tag matches the current name. The result
                        // reaches the parent through the shared write-back after the switch.
                        if (HRStringUtils.equalsIgnoreCase((String) this.getModel().getValue("customname"), data.getTimetag())) {
                            data.setWeight(this.getModel().getDataEntity().getBigDecimal("customweight"));
                        }
                    });
                }
                break;
            default:
                return;
        }
        this.getView().getParentView().getPageCache().put("mprule", JSON.toJSONString(mpRuleSetVO));
        this.getView().getParentView().getModel().setValue("mpformula", mpRuleSetVO.getMpformulaForSave());
        this.getView().updateView("mpformula");
        this.getView().sendFormAction(this.getView().getParentView());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opkey = args.getOperateKey();
        if (HRStringUtils.equalsIgnoreCase(opkey, "delete")) {
            MpRuleSetVO mpRuleSetVO = new MpRuleSetVO();
            mpRuleSetVO = JSON.parseObject(this.getView().getParentView().getPageCache().get("mprule"), MpRuleSetVO.class);
            List<MpRuleSetEntryVO> entryentities = mpRuleSetVO.getEntryentities();
            Container container = (Container) this.getView().getParentView().getControl("flexpanelap5");
            int index = (int) this.getView().getFormShowParameter().getCustomParam("index");
            container.deleteControls("custom" + index);
            for (int i = 0; i < entryentities.size(); i++) {

                MpRuleSetEntryVO vo = entryentities.get(i);
                if (HRStringUtils.equalsIgnoreCase((String) this.getModel().getValue("customname"), vo.getTimetag())) {
                    entryentities.remove(i);
                    break;
                }
            }
            this.getView().getParentView().getPageCache().put("mprule", JSON.toJSONString(mpRuleSetVO));
            this.getView().getParentView().getModel().setValue("mpformula", mpRuleSetVO.getMpformulaForSave());
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }
}
