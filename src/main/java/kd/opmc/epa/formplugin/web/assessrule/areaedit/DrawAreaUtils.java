/*
 * Builds form metadata at runtime for the assessment-rule area screens. Each area configuration
 * DynamicObject holds an "entryentity" of field rows, and each row's linked "areafield" gives the
 * property type, length limits, data scope and must-input flag used to create one Field. The draw
 * methods turn those rows into grid columns (an EntryAp keyed "entryentity") or into controls
 * inside a field-group panel keyed "fieldofruleap". They then push the rendered "columns" or
 * "items" into LoadCustomControlMetasArgs, and optional ContentFieldEntryEvaDto lists filter rows
 * by display permission and supply lock and must-input settings. Decimal precision always comes
 * from the "numaccuracy" custom parameter of the FormShowParameter, which must be a numeric String
 * or Integer.parseInt fails; the view-based helpers apply the same precision to existing controls
 * and set area titles and tips.
 */
package kd.opmc.epa.formplugin.web.assessrule.areaedit;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginFilter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.LargeTextField;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.entity.commonfield.TextAreaField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FieldgroupPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entity.EvalFieldEnterBo;
import kd.opmc.epa.common.constants.AreaFieldConstants;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.EevalModeEnum;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.extpoint.DrawAreaStyleService;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.extpoint.impl.DrawAreaStyleServiceImpl;
import kd.opmc.pbs.common.enums.FieldTypeEnum;

/**
 * 绘制界面的工具类
 */
public class DrawAreaUtils implements AreaFieldConstants {
    /**
     * Shared logger; only drawArea and the two-argument assembleField write to it, at info level,
     * to trace which field key is being built.
     */
    private static final Log LOG = LogFactory.getLog(DrawAreaUtils.class);

    /**
     * Lock timing list put on every generated grid column and on panel fields without modify
     * permission; a field locked in all five statuses can never be edited.
     */
    private static final String ALL_LOCK_STR = "new,edit,view,submit,audit";          // 目前支持的锁定时机
    /**
     * Leaves out new and edit, so a field with this lock stays editable while a bill is created or
     * edited and is locked once viewed, submitted or audited; the panel drawers choose it when the
     * permission DTO allows modification.
     */
    private static final String NORMAL_LOCK_STR = "view,submit,audit";                  // 业务定义的锁定时机

    /**
     * Public alias of ALL_LOCK_STR for callers outside this class; both hold the same text.
     */
    public static final String LOCK_STR = ALL_LOCK_STR;                               // 全部时机锁定
    /**
     * Field keys whose panel controls fire value-update events, so a change to any of these four
     * quality values raises an update event on the form.
     */
    private static final Set<String> validateNumberFiled = Sets.newHashSet("qualitytarget", "qualitydare", "qualitybase", "qualityres");


    /**
     * 绘制区域
     *
     * @param args
     * @param conf
     */
    public static void drawArea(LoadCustomControlMetasArgs args, DynamicObject conf) {
        // The area caption is added first as its own item aimed at "lblareaname", then the grid
        // item; both go into the same args item list.
        setAreaNameByConfDynObj(args, conf);
        // Each row describes one column, and rows are read in stored order, so column order
        // follows the configuration.
        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        // A new EntryAp is built on every call; it is only a template whose rendered "columns" are
        // sent back, not a control that stays attached to the form.
        EntryAp entryAp = new EntryAp();
        // 这里区域注册网格统一放置
        entryAp.setKey("entryentity");
        for (DynamicObject fieldInfo : entryEntity) {
            EntryFieldAp entryFieldAp = new EntryFieldAp();
            String fieldKey = fieldInfo.getString("areafield.number");
            // Id and key both take the area field number, tying the column to the data property of
            // the same name.
            entryFieldAp.setId(fieldKey);
            entryFieldAp.setKey(fieldKey);
            entryFieldAp.isFireUpdEvt();
            entryFieldAp.setName(new LocaleString(fieldInfo.getString("fieldcustname")));
            LOG.info("DrawAreaUtils drawArea fieldKey :{}", fieldKey);
            // The args source is cast to FormShowParameter because assembleField needs its
            // "numaccuracy" parameter; a source of another type throws ClassCastException here.
            entryFieldAp.setField(assembleField(fieldInfo, (FormShowParameter) args.getSource()));
            // Columns are appended in loop order, so the first configured row is the leftmost
            // column.
            entryAp.getItems().add(entryFieldAp);
        }
        // Only the rendered "columns" part is returned, addressed to the control id "entryentity";
        // the EntryAp's own settings travel only through that list.
        Map<String, Object> mapEntry = new HashMap<>(16);
        mapEntry.put("id", "entryentity");
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        args.getItems().add(mapEntry);
    }

    /**
     * 设置区域名称
     *
     * @param args
     * @param conf
     */
    private static void setAreaNameByConfDynObj(LoadCustomControlMetasArgs args, DynamicObject conf) {
        // The raw "areacustname" value goes straight into "caption" with no null or blank check,
        // so whatever the configuration holds reaches the label as is.
        Object customName = conf.get("areacustname");
        Map<String, Object> mapAreaName = new HashMap<>(16);
        mapAreaName.put("id", "lblareaname");
        mapAreaName.put("caption", customName);
        // Each call appends a new caption item; a caller that runs two draw methods for the same
        // area adds the caption twice.
        args.getItems().add(mapAreaName);
    }

    /**
     * 用来设置自定义列表区域的列头信息呢...
     *
     * @param conf          区域注册的动态对象实例
     * @param args          跟以前的字段加载加载区域注册设置方法使用相同参数
     */
    public static void setCustomAreaFieldNameByConf(LoadCustomControlMetasArgs args, DynamicObject conf) {
        // 设置区域的名字
        setAreaNameByConfDynObj(args, conf);

        // Only captions are refreshed here: one item per field number carrying "caption", with no
        // column or field built.
        DynamicObjectCollection collection = conf.getDynamicObjectCollection("entryentity");
        // Collectors.toMap throws IllegalStateException when two rows share an area field number,
        // and NullPointerException when a custom name is null, so the configuration must hold
        // unique numbers that all have names.
        Map<String, Object> areaFieldNumberAndNameMap = collection.stream().collect(Collectors.toMap(
                dyn -> dyn.getString("areafield.number"),
                dyn -> dyn.get("fieldcustname")
        ));

        // The HashMap has no defined order, so the caption items go out in hash order rather than
        // row order; each item targets only its own column id.
        for(Map.Entry<String,Object>entry:areaFieldNumberAndNameMap.entrySet()){
            Map<String,Object> mapAreaName = new HashMap<>(4);
            mapAreaName.put("id",entry.getKey());
            mapAreaName.put("caption",entry.getValue());
            args.getItems().add(mapAreaName);
        }

    }

    /**
     * 组装绘制字段对象
     *
     * @param fieldInfo
     * @param formShowParameter
     * @return
     */
    private static Field assembleField(DynamicObject fieldInfo, FormShowParameter formShowParameter) {
        // Parsed before anything else, so a missing or non-numeric "numaccuracy" stops the whole
        // draw with NumberFormatException.
        int numAccuracy = Integer.parseInt((String) formShowParameter.getCustomParam("numaccuracy"));
        DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
        LOG.info("DrawAreaUtils assembleField fieldInfo :{}", fieldInfo.getString("areafield.number"));
        // Logs true when the row has no linked area field, which the following steps read from
        // directly.
        LOG.info("DrawAreaUtils assembleField areaField :{}", areaField == null);
        // The field class and its limits come from the area field definition; the row contributes
        // only its custom display name.
        Field field = createField(areaField, numAccuracy);

        // The Field's id and key repeat the column key so the grid column and its field point at
        // the same property.
        String fieldKey = areaField.getString("number");
        field.setId(fieldKey);
        field.setKey(fieldKey);
        field.setName(new LocaleString(fieldInfo.getString("fieldcustname")));
        // Must-input is taken from the area field's own "ismustinput", unlike the three-argument
        // overload, which receives it from a permission DTO.
        field.setMustInput(areaField.getBoolean("ismustinput"));
        return field;
    }

    /**
     * 组装绘制字段对象
     *
     * @param fieldInfo
     * @param formShowParameter
     * @return
     */
    private static Field assembleGenField(DynamicObject fieldInfo, FormShowParameter formShowParameter, boolean isOutWeight) {
        // Same steps as the two-argument assembleField, but createGenField is used so that
        // isOutWeight can decide whether "evasumlimit" gets its data scope.
        int numAccuracy = Integer.parseInt((String) formShowParameter.getCustomParam("numaccuracy"));
        DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
        Field field = createGenField(areaField, numAccuracy, isOutWeight);

        String fieldKey = areaField.getString("number");
        field.setId(fieldKey);
        field.setKey(fieldKey);
        field.setName(new LocaleString(fieldInfo.getString("fieldcustname")));
        field.setMustInput(areaField.getBoolean("ismustinput"));
        // Must-input again comes from the area field definition, not from any permission list.
        return field;
    }

    /**
     * 组装绘制字段对象
     *
     * @param fieldInfo
     * @param formShowParameter
     * @return
     */
    private static Field assembleField(DynamicObject fieldInfo, FormShowParameter formShowParameter, Boolean mustInput) {
        // Variant for permission-driven drawing: it matches the two-argument assembleField except
        // that the key is trimmed and the must-input flag is supplied by the caller.
        int numAccuracy = Integer.parseInt((String) formShowParameter.getCustomParam("numaccuracy"));
        DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
        Field field = createField(areaField, numAccuracy);

        // Trimming keeps surrounding spaces in the stored number out of the Field key, matching
        // the trimmed control key that the five-argument drawIndicatorField uses.
        String fieldKey = HRStringUtils.trim(areaField.getString("number"));
        field.setId(fieldKey);
        field.setKey(fieldKey);
        field.setName(new LocaleString(fieldInfo.getString("fieldcustname")));
        field.setMustInput(mustInput);
        return field;
    }

    /**
     * 设置样式
     */
    private static void setStyle(FieldAp fieldAp, DynamicObject fieldInfo) {
        // A fresh default implementation is created on every call and wrapped in a plugin proxy
        // registered under the extension-point name given below.
        DrawAreaStyleService drawAreaStyleService = new DrawAreaStyleServiceImpl();
        HRPluginProxy<DrawAreaStyleService> proxy = HRPlugInProxyFactory.create(drawAreaStyleService, DrawAreaStyleService.class,
                "kd.opmc.epa.formplugin.web.assessrule.areaedit.extpoint.DrawAreaStyleService.setStyle", (PluginFilter) null);
        // The style call goes through the proxy's callReplaceIfPresent; callers run this after
        // setField, so the style code receives a FieldAp that already carries its Field.
        proxy.callReplaceIfPresent(service -> service.setStyle(fieldAp, fieldInfo));
    }

    /**
     * 创建字段对象
     *
     * @param numAccuracy 数值精度
     * @return <Field> 字段
     */
    private static Field createField(DynamicObject areaField, int numAccuracy) {
        // The "proptype" text selects the concrete field class; every branch returns a new Field
        // without id, key or name, which the caller sets afterwards.
        FieldTypeEnum fieldTypeEnum = FieldTypeEnum.getFieldPropEnum(areaField.getString("proptype"));
        // Max and min are read for every type but are used only by the text-like branches, as
        // character length limits.
        int max = areaField.getInt("max");
        int min = areaField.getInt("min");
        String dataScope = areaField.getString("datascope");
        switch (fieldTypeEnum) {
            // Single-line multilingual text; the MuliLangGlTextProp branch builds the same class
            // with multi-line turned on.
            case MuliLangText:
                MuliLangTextField muliLangTextField = new MuliLangTextField();
                // 设置为单行文本
                muliLangTextField.setMutiLine(false);
                muliLangTextField.setMaxLength(max);
                muliLangTextField.setMinLength(min);
                return muliLangTextField;
            // Text area with the same length limits as the other text types.
            case TextAreaProp:
                TextAreaField textAreaField = new TextAreaField();
                textAreaField.setMaxLength(max);
                textAreaField.setMinLength(min);
                return textAreaField;
            case MuliLangGlTextProp:
                MuliLangTextField mumuliLangTextField = new MuliLangTextField();
                // 设置为多行文本
                mumuliLangTextField.setMutiLine(true);
                mumuliLangTextField.setMaxLength(max);
                mumuliLangTextField.setMinLength(min);
                return mumuliLangTextField;
            // Large text uses its own field class with the "largeText" editing mode;
            // createGenField builds a multi-line multilingual text for the same type instead.
            case LargeTextProp:
                LargeTextField largeTextField = new LargeTextField();
                largeTextField.setEditingMode("largeText");
                largeTextField.setMaxLength(max);
                largeTextField.setMinLength(min);
                return largeTextField;
            case Text:
                // Plain single-language text, bounded by the same max and min lengths.
                TextField textField = new TextField();
                textField.setMaxLength(max);
                textField.setMinLength(min);
                return textField;
            // Combo options are fixed in code by field number, not read from configuration:
            // "evaltype" and "evalmode" each get two items with values "10" and "20", and any
            // other combo key gets an empty option list.
            case Combo:
                ComboField comboField = new ComboField();
                String key = areaField.getString("number");

                // Captions are loaded through ResManager so they follow the user's language, while
                // the stored values stay "10" and "20".
                if (HRStringUtils.equals(key, "evaltype")) {
                    addItem(comboField, ResManager.loadKDString("定性", "DrawAreaUtils_4", "opmc-epa-formplugin", new Object[0]), "10");
                    addItem(comboField, ResManager.loadKDString("定量", "DrawAreaUtils_5", "opmc-epa-formplugin", new Object[0]), "20");
                }
                if (HRStringUtils.equals(key, "evalmode")) {
                    addItem(comboField, ResManager.loadKDString("评分","DrawAreaUtils_6","opmc-epa-formplugin",new Object[0]), "10");
                    addItem(comboField, ResManager.loadKDString("后台录入","DrawAreaUtils_7","opmc-epa-formplugin",new Object[0]), "20");
                }
                return comboField;
            case Date:
                // Date and checkbox fields take no settings from the area field; only their id,
                // key, name and must-input flag are set by the caller.
                DateField dateField = new DateField();
                return dateField;
            case Boolean:
                CheckBoxField checkBoxField = new CheckBoxField();
                return checkBoxField;
            case Decimal:
                DecimalField decimalField = new DecimalField();
                // 精度按数值精度设置，零值显示
                decimalField.setPrecision(numAccuracy + 13);
                decimalField.setScale(numAccuracy);
                // The area field's "datascope" text is passed through unchanged as the value range
                // of the decimal.
                decimalField.setDataScope(dataScope);
                // Zero values are displayed rather than left blank, so a score of 0 is visible on
                // the form.
                decimalField.setZeroShow(true);
                return decimalField;
            // Every base-data field created here points at "pbs_indicatortype", whatever the area
            // field number is, and its detail view is turned off.
            case Basedata:
                BasedataField basedataField = new BasedataField();
                basedataField.setBaseEntityNumber("pbs_indicatortype");
                basedataField.setBaseEntityId("pbs_indicatortype");
                basedataField.setViewDetail(false);
                return basedataField;
            // A property type with no branch stops drawing with a KDBizException that carries a
            // localized message.
            default:
                throw new KDBizException(ResManager.loadKDString("该“字段类型”不存在。", "DrawAreaUtils_0", "opmc-epa-formplugin", new Object[0]));
        }
    }

    /**
     * 创建字段对象
     *
     * @param numAccuracy 数值精度
     * @return <Field> 字段
     */
    private static Field createGenField(DynamicObject areaField, int numAccuracy, boolean isOutWeight) {
        // Mirrors createField except in two branches: large text becomes multi-line multilingual
        // text, and the decimal data scope is applied to one field only.
        FieldTypeEnum fieldTypeEnum = FieldTypeEnum.getFieldPropEnum(areaField.getString("proptype"));
        int max = areaField.getInt("max");
        int min = areaField.getInt("min");
        String dataScope = areaField.getString("datascope");
        switch (fieldTypeEnum) {
            case MuliLangText:
                MuliLangTextField muliLangTextField = new MuliLangTextField();
                // 设置为单行文本
                muliLangTextField.setMutiLine(false);
                muliLangTextField.setMaxLength(max);
                muliLangTextField.setMinLength(min);
                return muliLangTextField;
            case TextAreaProp:
                TextAreaField textAreaField = new TextAreaField();
                textAreaField.setMaxLength(max);
                textAreaField.setMinLength(min);
                return textAreaField;
            case MuliLangGlTextProp:
                MuliLangTextField mumuliLangTextField = new MuliLangTextField();
                // 设置为多行文本
                mumuliLangTextField.setMutiLine(true);
                mumuliLangTextField.setMaxLength(max);
                mumuliLangTextField.setMinLength(min);
                return mumuliLangTextField;
            // Built like the MuliLangGlTextProp branch, as multi-line multilingual text, instead
            // of the LargeTextField that createField uses.
            case LargeTextProp:
                MuliLangTextField lamuliLangTextField = new MuliLangTextField();
                // 设置为多行文本
                lamuliLangTextField.setMutiLine(true);
                lamuliLangTextField.setMaxLength(max);
                lamuliLangTextField.setMinLength(min);
                return lamuliLangTextField;
            case Text:
                TextField textField = new TextField();
                textField.setMaxLength(max);
                textField.setMinLength(min);
                return textField;
            // Same fixed options as createField: "evaltype" and "evalmode" get "10" and "20",
            // other combo keys get none.
            case Combo:
                ComboField comboField = new ComboField();
                String key = areaField.getString("number");

                if (HRStringUtils.equals(key, "evaltype")) {
                    addItem(comboField, ResManager.loadKDString("定性", "DrawAreaUtils_4", "opmc-epa-formplugin", new Object[0]), "10");
                    addItem(comboField, ResManager.loadKDString("定量", "DrawAreaUtils_5", "opmc-epa-formplugin", new Object[0]), "20");
                }
                if (HRStringUtils.equals(key, "evalmode")) {
                    addItem(comboField,ResManager.loadKDString("评分","DrawAreaUtils_6","opmc-epa-formplugin",new Object[0]), "10");
                    addItem(comboField, ResManager.loadKDString("后台录入","DrawAreaUtils_7","opmc-epa-formplugin",new Object[0]), "20");
                }
                return comboField;
            case Date:
                DateField dateField = new DateField();
                return dateField;
            case Boolean:
                CheckBoxField checkBoxField = new CheckBoxField();
                return checkBoxField;
            case Decimal:
                DecimalField decimalField = new DecimalField();
                // 精度按数值精度设置，零值显示
                decimalField.setPrecision(numAccuracy + 13);
                decimalField.setScale(numAccuracy);

                String dKey = areaField.getString("number");

                // Only "evasumlimit" can receive the configured data scope, and only when
                // isOutWeight is false; every other decimal here, and "evasumlimit" when
                // isOutWeight is true, is left without a data scope.
                if (HRStringUtils.equals(dKey, "evasumlimit")) {
                    // 评估总分下限且不在权重外时才设置数据范围
                    if (!isOutWeight) {
                        decimalField.setDataScope(dataScope);
                    }
                }

                decimalField.setZeroShow(true);
                return decimalField;
            case Basedata:
                BasedataField basedataField = new BasedataField();
                basedataField.setBaseEntityNumber("pbs_indicatortype");
                basedataField.setBaseEntityId("pbs_indicatortype");
                basedataField.setViewDetail(false);
                return basedataField;
            default:
                throw new KDBizException(ResManager.loadKDString("该“字段类型”不存在。", "DrawAreaUtils_0", "opmc-epa-formplugin", new Object[0]));
        }
    }

    /**
     * 给下拉框添加选项
     */
    private static void addItem(ComboField comboField, String caption, String value) {
        // Each call appends one option, so items appear in the order added; the caption is wrapped
        // in a LocaleString built from text that is already localized.
        ComboItem comboItem = new ComboItem();
        comboItem.setCaption(new LocaleString(caption));
        comboItem.setValue(value);
        comboField.getItems().add(comboItem);
    }

    /**
     * 获得区域注册表表单showParameter
     * @param closeCallBack
     * @return
     */
    public static BaseShowParameter getConfShowParam(String formId, Long pkId, CloseCallBack closeCallBack) {
        // Opens the given form as a modal dialog in edit status on record pkId; the close callback
        // is how the caller is told that the dialog closed.
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(formId);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setPkId(pkId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(closeCallBack);
        return showParameter;
    }

    /**
     * 获得面板
     *
     * @return
     */
    public static Map<String, Object> getPcScItemMap(FormShowParameter formShowParameter) {
        // Returns {"item": {"pc": precision, "sc": scale}} for updateControlMetadata; with
        // numaccuracy "2" this gives pc 15 and sc 2, the same rule as the decimal fields built
        // above.
        int numAccuracy = Integer.parseInt((String) formShowParameter.getCustomParam("numaccuracy"));
        Map<String, Object> pcScMap = new HashMap<>(16);
        pcScMap.put("pc", numAccuracy + 13);
        pcScMap.put("sc", numAccuracy);
        Map<String, Object> itemMap = new HashMap<>(16);
        itemMap.put("item", pcScMap);
        return itemMap;
    }

    /**
     * 获得面板（评分区域上下限，最大值）
     */
    public static Map<String, Object> getPcScopeItemMap(FormShowParameter formShowParameter) {
        // Builds the same precision entries plus a closed value range from 0 up to a ratio
        // ceiling.
        int numAccuracy = Integer.parseInt((String) formShowParameter.getCustomParam("numaccuracy"));
        Object limitMaxRatioObj = formShowParameter.getCustomParam("limitmaxratio");
        BigDecimal hundredRatio = new BigDecimal(100);
        BigDecimal limitMaxRatioBD = new BigDecimal(100);

        // "limitmaxratio" may arrive as a BigDecimal or a String; any other type, or no value,
        // keeps the default ceiling of 100.
        if (limitMaxRatioObj instanceof BigDecimal) {
            limitMaxRatioBD = (BigDecimal) formShowParameter.getCustomParam("limitmaxratio");
        } else if (limitMaxRatioObj instanceof String) {
            // A String value is parsed directly, so text that is not a number throws
            // NumberFormatException.
            String limitMaxRatioStr = (String) formShowParameter.getCustomParam("limitmaxratio");
            limitMaxRatioBD = new BigDecimal(limitMaxRatioStr);
        }

        // 上限不低于100
        if (limitMaxRatioBD.compareTo(hundredRatio) < 0) {
            // Anything below 100 is raised to 100: a ratio of 80 gives max 100.0, while 150 stays
            // 150.0.
            limitMaxRatioBD = hundredRatio;
        }
        Map<String, Object> pcScMap = new HashMap<>(16);
        pcScMap.put("pc", numAccuracy + 13);
        pcScMap.put("sc", numAccuracy);
        // "min" and "max" bound the value, and "minm" and "maxm" are interval brackets; "[" and
        // "]" make both ends inclusive, so the range reads [0, ceiling].
        pcScMap.put("min", 0);
        // doubleValue converts the BigDecimal for the map, so a ratio of 120.5 is sent as 120.5.
        pcScMap.put("max", limitMaxRatioBD.doubleValue());
        pcScMap.put("minm", "[");
        pcScMap.put("maxm", "]");
        Map<String, Object> itemMap = new HashMap<>(16);
        itemMap.put("item", pcScMap);
        return itemMap;
    }

    /**
     * 获得面板（评分区域上下限，最大值）
     */
    public static Map<String, Object> getPcScopeItemMapFromStr(FormShowParameter formShowParameter) {
        // Gives the same output shape as getPcScopeItemMap, but reads only String input and takes
        // the larger of 100 and the parsed value as the ceiling.
        Object limitMaxRatioObj = formShowParameter.getCustomParam("limitmaxratio");
        BigDecimal limitMaxRatioBD = new BigDecimal(100);
        // A BigDecimal parameter is not read here and leaves the ceiling at 100, unlike
        // getPcScopeItemMap.
        if (limitMaxRatioObj instanceof String) {
            String limitMaxRatioStr = (String) limitMaxRatioObj;
            // An empty string is skipped before parsing and keeps 100; other text that is not a
            // number still throws NumberFormatException.
            if (!"".equals(limitMaxRatioStr)) {
                BigDecimal limitMaxRatioStrBD = new BigDecimal(limitMaxRatioStr);
                // Only values above 100 replace the default: "90" keeps 100, while "130" gives
                // 130.
                if (limitMaxRatioStrBD.compareTo(limitMaxRatioBD) > 0) {
                    limitMaxRatioBD = limitMaxRatioStrBD;
                }
            }
        }
        // Precision follows the usual rule: "1" gives pc 14 and sc 1.
        int numAccuracy = Integer.parseInt((String) formShowParameter.getCustomParam("numaccuracy"));
        Map<String, Object> pcScMap = new HashMap<>(16);
        pcScMap.put("pc", numAccuracy + 13);
        pcScMap.put("sc", numAccuracy);
        pcScMap.put("min", 0);
        pcScMap.put("max", limitMaxRatioBD.doubleValue());
        pcScMap.put("minm", "[");
        pcScMap.put("maxm", "]");
        Map<String, Object> itemMap = new HashMap<>(16);
        itemMap.put("item", pcScMap);
        return itemMap;
    }

    /**
     * 获得加分面板，最小值为0
     *
     * @return
     */
    public static Map<String, Object> getAddScoreMap(FormShowParameter formShowParameter) {
        // The range reads [0, ): min 0 is inclusive and no "max" key is sent, so only negative
        // values fall outside it.
        int numAccuracy = Integer.parseInt((String) formShowParameter.getCustomParam("numaccuracy"));
        Map<String, Object> pcScMap = new HashMap<>(16);
        pcScMap.put("pc", numAccuracy + 13);
        pcScMap.put("sc", numAccuracy);
        pcScMap.put("min", 0);
        pcScMap.put("minm", "[");
        pcScMap.put("maxm", ")");
        Map<String, Object> itemMap = new HashMap<>(16);
        itemMap.put("item", pcScMap);
        return itemMap;
    }

    /**
     * 获得减分面板，最大值为0
     *
     * @return
     */
    public static Map<String, Object> getSubScoreMap(FormShowParameter formShowParameter) {
        // Mirror of getAddScoreMap: max 0 with "]" and no min, so the range reads (, 0] and only
        // values above zero fall outside it.
        int numAccuracy = Integer.parseInt((String) formShowParameter.getCustomParam("numaccuracy"));
        Map<String, Object> pcScMap = new HashMap<>(16);
        pcScMap.put("pc", numAccuracy + 13);
        pcScMap.put("sc", numAccuracy);
        pcScMap.put("max", 0);
        pcScMap.put("minm", "(");
        pcScMap.put("maxm", "]");
        Map<String, Object> itemMap = new HashMap<>(16);
        itemMap.put("item", pcScMap);
        return itemMap;
    }

    /**
     * 绘制自定义可选行区域
     *
     * @param args
     * @param conf
     */
    public static void customDrawArea(LoadCustomControlMetasArgs args, DynamicObject conf, String[] ignoreField, Long areaReg) {
        // The grid comes from the four-argument createEntryAp, which also adds the area caption
        // item and any area-specific extra columns.
        EntryAp entryAp = createEntryAp(args, conf, ignoreField, areaReg);
        Map<String, Object> mapEntry = new HashMap<>(16);
        mapEntry.put("id", "entryentity");
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        // The selection-checkbox setting is sent along with the columns, because createEntryAp
        // turns it on only when the form is not in view status.
        mapEntry.put("selchexkbox", entryAp.createControl().get("selchexkbox"));
        args.getItems().add(mapEntry);
    }

    /**
     * 创建列表区域
     *
     * @param args
     * @param conf        区域注册信息动态对象
     * @param ignoreField 需要忽略的字段
     * @param areaReg     区域注册唯一标识
     * @return
     */
    private static EntryAp createEntryAp(LoadCustomControlMetasArgs args, DynamicObject conf, String[] ignoreField, Long areaReg) {
        // The area caption item is added to args as a side effect before the grid is built.
        setAreaNameByConfDynObj(args, conf);

        // Ignored numbers go into a set for quick lookups per row; a null ignoreField array throws
        // NullPointerException here.
        Set<String> notLoadFiled = Arrays.stream(ignoreField).collect(Collectors.toSet());
        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        EntryAp entryAp = new EntryAp();
        // 这里区域注册网格统一放置
        entryAp.setKey("entryentity");
        // 设置显示单据序号
        entryAp.setShowSeq(true);
        // The selection checkbox column appears only outside view status, so read-only forms offer
        // no row selection.
        FormShowParameter param = (FormShowParameter) args.getSource();
        if (param.getStatus() != OperationStatus.VIEW) {
            entryAp.setShowSelChexkbox(true);
        }
        // Multi-row selection is always enabled for this grid.
        entryAp.setMulti(true);

        for (DynamicObject fieldInfo : entryEntity) {
            EntryFieldAp entryFieldAp = new EntryFieldAp();
            String fieldKey = fieldInfo.getString("areafield.number");

            // Ignored fields are dropped before anything is built, so they produce no column and
            // no Field.
            if (notLoadFiled.contains(fieldKey)) {
                continue;
            }

            entryFieldAp.setId(fieldKey);
            entryFieldAp.setKey(fieldKey);

            // 指标名称和关键行动名称显示为超链接
            if (HRStringUtils.equals(fieldKey, "indctrname") || HRStringUtils.equals(fieldKey, "keyactname")) {
                // Only "indctrname" and "keyactname" columns are rendered as hyperlinks.
                entryFieldAp.setHyperlink(true);
            }

            entryFieldAp.isFireUpdEvt();
            // 设置锁定字符串
            entryFieldAp.setLock(ALL_LOCK_STR);

            // Trailing zeros of the scale stay in the display instead of being trimmed, matching
            // the zero-show setting on the decimal fields.
            entryFieldAp.setNoDisplayScaleZero(false);
            entryFieldAp.setName(new LocaleString(fieldInfo.getString("fieldcustname")));
            // The Field takes its must-input flag from the area field, since this variant has no
            // permission DTOs.
            entryFieldAp.setField(assembleField(fieldInfo, (FormShowParameter) args.getSource()));
            entryAp.getItems().add(entryFieldAp);
        }

        // 创建普通区域指标扩展字段：调整分上下限....
        if (areaReg.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
            // The normal indicator area gets the adjust-score bound columns (when enabled)
            // followed by the "iseditable" column.
            nomalExtendField(conf, entryAp, (FormShowParameter) args.getSource());
        } else if (areaReg.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)) {
            // The plus-minus area gets only the "iseditable" column; any other area registration
            // gets no extra columns.
            addIsEditableFieldAp(entryAp);
        }

        return entryAp;
    }

    /**
     * 创建列表区域
     *
     * @param args
     * @param conf        区域注册信息动态对象
     * @param ignoreField 需要忽略的字段
     * @param areaReg     区域注册唯一标识
     * @return
     */
    protected static EntryAp createEntryAp(LoadCustomControlMetasArgs args, DynamicObject conf, String[] ignoreField, Long areaReg, List<ContentFieldEntryEvaDto> fieldEntryEvaDtos) {
        // Permission-aware twin of the four-argument createEntryAp: a row is kept only when the
        // DTO list marks it for display, and its must-input flag comes from that DTO.
        setAreaNameByConfDynObj(args, conf);

        Set<String> notLoadFiled = Arrays.stream(ignoreField).collect(Collectors.toSet());
        // DTOs are looked up by the area field id of each row; change2PermMap handles null entries
        // and duplicate ids.
        Map<Long, ContentFieldEntryEvaDto> filePermMap = change2PermMap(fieldEntryEvaDtos);
        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        EntryAp entryAp = new EntryAp();
        // 这里区域注册网格统一放置
        entryAp.setKey("entryentity");
        // 设置显示单据序号
        entryAp.setShowSeq(true);
        FormShowParameter param = (FormShowParameter) args.getSource();
        if (param.getStatus() != OperationStatus.VIEW) {
            entryAp.setShowSelChexkbox(true);
        }
        entryAp.setMulti(true);

        for (DynamicObject fieldInfo : entryEntity) {
            EntryFieldAp entryFieldAp = new EntryFieldAp();
            String fieldKey = fieldInfo.getString("areafield.number");

            if (notLoadFiled.contains(fieldKey)) {
                continue;
            }

            // Matching is by "areafield.id", not by number, so a DTO must carry the same id as the
            // registered area field.
            long areaFieldId = fieldInfo.getLong("areafield.id");
            ContentFieldEntryEvaDto permFileDto = filePermMap.get(areaFieldId);
            // 没有该字段配置  ||  不显示， 就不进行字段创建
            if (permFileDto == null || !permFileDto.getFieldDisplayItem()) {
                // A row with no DTO is hidden just like one whose display flag is off, so a DTO
                // list that covers no row yields a grid with no configured columns.
                continue;
            }

            entryFieldAp.setId(fieldKey);
            entryFieldAp.setKey(fieldKey);

            // 指标名称和关键行动名称显示为超链接
            if (HRStringUtils.equals(fieldKey, "indctrname") || HRStringUtils.equals(fieldKey, "keyactname")) {
                // Same hyperlink rule as the four-argument createEntryAp.
                entryFieldAp.setHyperlink(true);
            }

            entryFieldAp.isFireUpdEvt();
            // 设置锁定字符串
            entryFieldAp.setLock(ALL_LOCK_STR);

            entryFieldAp.setNoDisplayScaleZero(false);
            entryFieldAp.setName(new LocaleString(fieldInfo.getString("fieldcustname")));
            // Must-input comes from the DTO, while the lock stays ALL_LOCK_STR for every column,
            // unlike the panel drawers, where the modify flag picks the lock.
            entryFieldAp.setField(assembleField(fieldInfo, (FormShowParameter) args.getSource(), permFileDto.getFieldMustInputItem()));
            entryAp.getItems().add(entryFieldAp);
        }

        // 创建普通区域指标扩展字段：调整分上下限，不添加是否可编辑字段
        if (areaReg.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
            // The normal indicator area adds only the adjust-score bounds here; no "iseditable"
            // column is added, and the plus-minus area gets nothing extra.
            nomalExtendFieldNoIsEditAble(conf, entryAp, (FormShowParameter) args.getSource());
        }

        return entryAp;
    }

    /**
     * 列表转为以区域字段ID为键的集合
     */
    public static Map<Long, ContentFieldEntryEvaDto> change2PermMap(List<ContentFieldEntryEvaDto> fieldEntryEvaDtos) {
        // A null list gives an empty map, and null elements are skipped; when two DTOs share an
        // area field id, the later one replaces the earlier.
        Map<Long, ContentFieldEntryEvaDto> filePermMap = new HashMap<>(16);
        if (fieldEntryEvaDtos != null) {
            for (ContentFieldEntryEvaDto fieldEntryEvaDto : fieldEntryEvaDtos) {
                if (fieldEntryEvaDto == null) {
                    continue;
                }

                filePermMap.put(fieldEntryEvaDto.getAreaFieldId(), fieldEntryEvaDto);
            }
        }

        return filePermMap;
    }

    /**
     * 区域扩展字段，不需要可编辑
     *
     * @param conf
     * @param entryAp
     * @param formShowParameter
     */
    private static void nomalExtendFieldNoIsEditAble(DynamicObject conf, EntryAp entryAp, FormShowParameter formShowParameter) {
        // "numaccuracy" is parsed even when no column ends up being added.
        int numAccuracy = Integer.parseInt((String) formShowParameter.getCustomParam("numaccuracy"));
        // 普通区域扩展字段，添加调整分上下限
        boolean isAllowEval = conf.getBoolean("reversepoints");

        // The configuration's "reversepoints" flag turns on the "minevalscore" and "maxevalscore"
        // pair, appended after all configured columns.
        if (isAllowEval) {
            entryAp.getItems().add(createDecimalField("minevalscore", ResManager.loadKDString("调整分下限", "DrawAreaUtils_1", "opmc-epa-formplugin", new Object[0]), numAccuracy));
            entryAp.getItems().add(createDecimalField("maxevalscore", ResManager.loadKDString("调整分上限", "DrawAreaUtils_2", "opmc-epa-formplugin", new Object[0]), numAccuracy));
        }
    }

    /**
     * 普通区域扩展字段添加
     *
     * @param conf                区域注册的动态对象
     * @param entryAp             表示的分录
     * @param formShowParameter   表单打开的参数
     */
    private static void nomalExtendField(DynamicObject conf, EntryAp entryAp, FormShowParameter formShowParameter) {
        // Same as nomalExtendFieldNoIsEditAble followed by the "iseditable" column, which is added
        // whether or not "reversepoints" is set.
        int numAccuracy = Integer.parseInt((String) formShowParameter.getCustomParam("numaccuracy"));
        // 普通区域扩展字段，添加调整分上下限
        boolean isAllowEval = conf.getBoolean("reversepoints");

        if (isAllowEval) {
            entryAp.getItems().add(createDecimalField("minevalscore", ResManager.loadKDString("调整分下限", "DrawAreaUtils_1", "opmc-epa-formplugin", new Object[0]), numAccuracy));
            entryAp.getItems().add(createDecimalField("maxevalscore", ResManager.loadKDString("调整分上限", "DrawAreaUtils_2", "opmc-epa-formplugin", new Object[0]), numAccuracy));
        }

        // 添加是否编辑字段
        EntryFieldAp entryFieldAp = createIsEditableFieldAp();
        // Resulting grid order: configured columns, then the optional score bounds, then
        // "iseditable".
        entryAp.getItems().add(entryFieldAp);
    }


    /**
     * 增加是否可以编辑字段 ap
     *
     * @param entryAp
     */
    private static void addIsEditableFieldAp(EntryAp entryAp) {
        // Used on its own for the plus-minus area, where no score bound columns are added.
        entryAp.getItems().add(createIsEditableFieldAp());
    }

    private static EntryFieldAp createIsEditableFieldAp() {
        // The "iseditable" column is a yes/no column with a localized caption, built by
        // crateCheckBoxEntryFieldAp.
        String isEditAble = "iseditable";
        String isEditAbleName = ResManager.loadKDString("允许修改", "DrawAreaUtils_3","opmc-epa-formplugin",new Object[0]);
        return crateCheckBoxEntryFieldAp(isEditAble, isEditAbleName);
    }

    private static EntryFieldAp crateCheckBoxEntryFieldAp(String filedKey, String filedName) {
        // Builds a ComboField with the values "1" for yes and "0" for no, not a CheckBoxField, and
        // the column is locked in every status.
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setId(filedKey);
        entryFieldAp.setKey(filedKey);
        entryFieldAp.setLock(ALL_LOCK_STR);
        entryFieldAp.isFireUpdEvt();
        entryFieldAp.setName(new LocaleString(filedName));

        // 是/否 下拉字段
        ComboField isEditAbleField = new ComboField();
        addItem(isEditAbleField, ResManager.loadKDString("是","DrawAreaUtils_9","opmc-epa-formplugin",new Object[0]), "1");
        addItem(isEditAbleField, ResManager.loadKDString("否","DrawAreaUtils_10","opmc-epa-formplugin",new Object[0]), "0");
        // The combo and its column share key and name, so the column binds to the combo property.
        isEditAbleField.setId(filedKey);
        isEditAbleField.setKey(filedKey);
        isEditAbleField.setName(new LocaleString(filedName));

        entryFieldAp.setField(isEditAbleField);
        return entryFieldAp;
    }

    /**
     * 创建界面分录字段-普通的数字字段：用到地方：
     * 1.普通区域::"调整分上下限"
     */
    private static EntryFieldAp createDecimalField(String key, String name, int numAccuracy) {
        // Standalone decimal column used for the adjust-score bounds; it reads no area field, so
        // it gets no data scope and no must-input setting.
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setId(key);
        entryFieldAp.setKey(key);
        entryFieldAp.isFireUpdEvt();
        entryFieldAp.setNoDisplayScaleZero(false);
        // 设置锁定字符串
        entryFieldAp.setLock(ALL_LOCK_STR);

        entryFieldAp.setName(new LocaleString(name));

        // 调整分上下限
        DecimalField decimalField = new DecimalField();
        // 精度按数值精度设置，零值显示
        decimalField.setPrecision(numAccuracy + 13);
        // Precision follows the same rule as the other decimals: numaccuracy 2 gives precision 15
        // and scale 2.
        decimalField.setScale(numAccuracy);

        decimalField.setId(key);
        decimalField.setKey(key);

        // Zero is shown, so an unset bound displayed as 0 stays visible.
        decimalField.setZeroShow(true);
        decimalField.setName(new LocaleString(name));

        entryFieldAp.setField(decimalField);
        return entryFieldAp;
    }

    /**
     * 绘制指标区域
     *
     * @param conf
     */
    public static void drawIndicatorField(LoadCustomControlMetasArgs args, DynamicObject conf, String[] ignoreField) {
        // Controls go into a field-group panel keyed "fieldofruleap" instead of a grid, with one
        // FieldAp per configuration row.
        FlexPanelAp fieldOfRuleAp = new FieldgroupPanelAp();
        fieldOfRuleAp.setKey("fieldofruleap");
        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        Set<String> notLoadFiled = Arrays.stream(ignoreField).collect(Collectors.toSet());

        for (DynamicObject fieldInfo : entryEntity) {
            String fieldKey = fieldInfo.getString("areafield.number");
            if (notLoadFiled.contains(fieldKey)) {
                continue;
            }
            FieldAp fieldAp = new FieldAp();
            fieldAp.setId(fieldKey);
            fieldAp.setKey(fieldKey);
            fieldAp.setName(new LocaleString(fieldInfo.getString("fieldcustname")));
            // 触发值更新事件
            if (validateNumberFiled.contains(fieldKey)) {
                // The quality keys fire update events; the next check adds four more keys, and
                // because the two checks are independent, a key in either set fires.
                fieldAp.setFireUpdEvt(true);
            }

            if ("evalmode".equals(fieldKey) || "indctrscore".equals(fieldKey) || "subscoremin".equals(fieldKey) || "addscoremax".equals(fieldKey)) {
                fieldAp.setFireUpdEvt(true);
            }

            fieldAp.setNoDisplayScaleZero(false);
            // Built with the area field's own must-input flag and no lock, since this variant has
            // no permission DTOs.
            fieldAp.setField(assembleField(fieldInfo, (FormShowParameter) args.getSource()));
            // Styling runs after the field is attached, so the extension sees the complete
            // FieldAp.
            setStyle(fieldAp, fieldInfo);
            fieldOfRuleAp.getItems().add(fieldAp);
        }

        // 添加评分间隔方案
        addIntervalScoreFiled(conf, fieldOfRuleAp);
        // Only the rendered "items" of the panel go back, addressed to "fieldofruleap", so
        // addIntervalScoreFiled has to run before createControl for its control to be included.
        Map<String, Object> mapEntry = new HashMap<>(16);
        mapEntry.put("id", fieldOfRuleAp.getKey());
        mapEntry.put("items", fieldOfRuleAp.createControl().get("items"));
        args.getItems().add(mapEntry);
    }

    /**
     * 绘制指标区域
     *
     * @param conf
     */
    public static void drawGenIndicatorField(LoadCustomControlMetasArgs args, DynamicObject conf, String[] ignoreField, boolean isOutWeight) {
        // Same as the three-argument drawIndicatorField, except that fields come from
        // assembleGenField, where isOutWeight decides whether "evasumlimit" gets its data scope.
        FlexPanelAp fieldOfRuleAp = new FieldgroupPanelAp();
        fieldOfRuleAp.setKey("fieldofruleap");
        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        Set<String> notLoadFiled = Arrays.stream(ignoreField).collect(Collectors.toSet());

        for (DynamicObject fieldInfo : entryEntity) {
            String fieldKey = fieldInfo.getString("areafield.number");
            if (notLoadFiled.contains(fieldKey)) {
                continue;
            }
            FieldAp fieldAp = new FieldAp();
            fieldAp.setId(fieldKey);
            fieldAp.setKey(fieldKey);
            fieldAp.setName(new LocaleString(fieldInfo.getString("fieldcustname")));
            // 触发值更新事件
            if (validateNumberFiled.contains(fieldKey)) {
                fieldAp.setFireUpdEvt(true);
            }

            if ("evalmode".equals(fieldKey) || "indctrscore".equals(fieldKey) || "subscoremin".equals(fieldKey) || "addscoremax".equals(fieldKey)) {
                fieldAp.setFireUpdEvt(true);
            }

            fieldAp.setNoDisplayScaleZero(false);
            // The isOutWeight flag reaches createGenField through assembleGenField.
            fieldAp.setField(assembleGenField(fieldInfo, (FormShowParameter) args.getSource(), isOutWeight));
            setStyle(fieldAp, fieldInfo);
            fieldOfRuleAp.getItems().add(fieldAp);
        }

        // 添加评分间隔方案
        addIntervalScoreFiled(conf, fieldOfRuleAp);
        Map<String, Object> mapEntry = new HashMap<>(16);
        mapEntry.put("id", fieldOfRuleAp.getKey());
        mapEntry.put("items", fieldOfRuleAp.createControl().get("items"));
        args.getItems().add(mapEntry);
    }

    /**
     * 普通配置和加减配置添加评分间隔方案字段
     *
     * @param conf
     * @param fieldOfRuleAp
     */
    public static void addIntervalScoreFiled(DynamicObject conf, FlexPanelAp fieldOfRuleAp) {
        // 空值处理
        IDataEntityType dataEntityType = conf.getDataEntityType();
        // Only the "epa_normalconf" and "epa_plusminusconf" configurations get the interval-score
        // control; any other entity type, or a configuration with no data entity type, returns
        // unchanged.
        if (dataEntityType != null && ("epa_normalconf".equals(dataEntityType.getName()) || "epa_plusminusconf".equals(dataEntityType.getName()))) {
            if (fieldOfRuleAp == null) {
                return;
            }
            // The configuration's "evalmode" later decides whether the new control is required.
            String evalMode = conf.getString("evalmode");
            List<ControlAp<?>> items = fieldOfRuleAp.getItems();
            if (items != null) {
                // Both indexes start at -1 to mean not found; if a key appears more than once, the
                // loop keeps its last position.
                int scoreIndex = -1;
                int nameIndex = -1;
                for (int i = 0; i < items.size(); i++) {
                    ControlAp<?> controlAp = items.get(i);
                    String key = controlAp.getKey();
                    if ("indctrname".equals(key)) {
                        nameIndex = i;
                    }

                    if ("indctrscore".equals(key)) {
                        scoreIndex = i;
                    }
                }

                // The score position wins over the name position: with items [indctrname, other,
                // indctrscore] it is 2 and the new control goes to position 3, and with only
                // indctrname at 0 it goes to 1.
                int finalIndex = -1;
                if (scoreIndex != -1) {
                    finalIndex = scoreIndex;
                }

                if (finalIndex == -1) {
                    finalIndex = nameIndex;
                }

                // The control fires update events and has quick-add turned off, so users can only
                // pick existing schemes.
                FieldAp fieldAp = new FieldAp();
                fieldAp.setId("intervalscore");
                fieldAp.setKey("intervalscore");
                fieldAp.setName(new LocaleString(ResManager.loadKDString("评分间隔方案", "DrawAreaUtils_13","opmc-epa-formplugin",new Object[0])));
                // 触发值更新事件
                fieldAp.setFireUpdEvt(true);
                fieldAp.setNoDisplayScaleZero(false);
                fieldAp.setQuickAddNew(false);

                // The base data points at "hbss_scoreinterval", is stored in "fintervalscoreid",
                // is searched by "name", and accepts an empty value unless it is made mandatory
                // below.
                BasedataField basedataField = new BasedataField();
                basedataField.setId("intervalscore");
                basedataField.setKey("intervalscore");
                basedataField.setName(new LocaleString(ResManager.loadKDString("评分间隔方案", "DrawAreaUtils_13","opmc-epa-formplugin",new Object[0])));
                basedataField.setBaseEntityNumber("hbss_scoreinterval");
                basedataField.setBaseEntityId("hbss_scoreinterval");
                basedataField.setViewDetail(false);
                basedataField.setFieldName("fintervalscoreid");
                basedataField.setEditSearchProp("name");
                basedataField.setEnableNull(true);
                basedataField.setOpenFuzzyQuery(false);

                // Required only when the configuration's evalmode equals the INTERVAL code of
                // EevalModeEnum; otherwise it stays optional.
                if (EevalModeEnum.INTERVAL.getCode().equals(evalMode)) {
                    basedataField.setMustInput(true);
                }
                fieldAp.setField(basedataField);

                // 放在指标分值之后，没有分值则放在指标名称之后，都没有则追加到末尾
                if (finalIndex != -1) {
                    // Inserting at finalIndex + 1 shifts later controls one place right; when
                    // neither anchor key is present, the control is appended at the end.
                    fieldOfRuleAp.getItems().add(finalIndex + 1, fieldAp);
                } else {
                    fieldOfRuleAp.getItems().add(fieldAp);
                }
            }
        }
    }

    /**
     * 绘制指标区域
     *
     * @param conf
     */
    public static void drawIndicatorField(LoadCustomControlMetasArgs args, DynamicObject conf, String[] ignoreField, Long areaReg, List<ContentFieldEntryEvaDto> fieldEntryEvaDtos) {
        // Permission-aware panel drawing: each row needs a DTO with display on, and that DTO
        // supplies both the lock and the must-input flag.
        FlexPanelAp fieldOfRuleAp = new FieldgroupPanelAp();
        fieldOfRuleAp.setKey("fieldofruleap");
        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        Set<String> notLoadFiled = Arrays.stream(ignoreField).collect(Collectors.toSet());
        Map<Long, ContentFieldEntryEvaDto> filePermMap = change2PermMap(fieldEntryEvaDtos);

        for (DynamicObject fieldInfo : entryEntity) {
            // The key is trimmed before the ignore check and before it becomes the control key, so
            // a stored " indctrname" still matches the ignore set and the update-event keys.
            String fieldKey = HRStringUtils.trim(fieldInfo.getString("areafield.number"));
            if (notLoadFiled.contains(fieldKey)) {
                continue;
            }
            long areaFieldId = fieldInfo.getLong("areafield.id");
            ContentFieldEntryEvaDto permFileDto = filePermMap.get(areaFieldId);
            // 没有该字段配置  ||  不显示， 就不进行字段创建
            if (permFileDto == null || !permFileDto.getFieldDisplayItem()) {
                // Rows without a DTO, or with display off, create no control and leave no gap in
                // the panel.
                continue;
            }
            FieldAp fieldAp = new FieldAp();
            fieldAp.setId(fieldKey);
            fieldAp.setKey(fieldKey);
            fieldAp.setName(new LocaleString(fieldInfo.getString("fieldcustname")));
            // Modify permission picks NORMAL_LOCK_STR, leaving the field editable in new and edit;
            // without it, ALL_LOCK_STR locks the field in every status.
            fieldAp.setLock(permFileDto.getFieldModifyItem() ? NORMAL_LOCK_STR : ALL_LOCK_STR);
            // 触发值更新事件
            if (validateNumberFiled.contains(fieldKey)) {
                fieldAp.setFireUpdEvt(true);
            }

            if ("evalmode".equals(fieldKey) || "indctrscore".equals(fieldKey) || "subscoremin".equals(fieldKey) || "addscoremax".equals(fieldKey)) {
                fieldAp.setFireUpdEvt(true);
            }

            fieldAp.setNoDisplayScaleZero(false);
            // The DTO's must-input flag takes the place of the area field's own flag.
            fieldAp.setField(assembleField(fieldInfo, (FormShowParameter) args.getSource(), permFileDto.getFieldMustInputItem()));
            setStyle(fieldAp, fieldInfo);
            fieldOfRuleAp.getItems().add(fieldAp);
        }
        // 添加评分间隔方案
        addIntervalScoreFiled(conf, fieldOfRuleAp);
        // Hidden rows never reach the panel, so the interval-score control anchors only to visible
        // "indctrscore" or "indctrname" controls and is appended when both are hidden.
        Map<String, Object> mapEntry = new HashMap<>(16);
        mapEntry.put("id", fieldOfRuleAp.getKey());
        mapEntry.put("items", fieldOfRuleAp.createControl().get("items"));
        args.getItems().add(mapEntry);
    }

    /**
     * 绘制指标区域（评估方案追加）
     *
     * @param conf
     */
    public static void drawGenIndicatorField(LoadCustomControlMetasArgs args, DynamicObject conf, String[] ignoreField, Long areaReg, List<ContentFieldEntryEvaDto> fieldEntryEvaDtos, boolean isOutWeight) {
        // Same as the five-argument drawIndicatorField, but the field key is used untrimmed for
        // the ignore check and the control key.
        FlexPanelAp fieldOfRuleAp = new FieldgroupPanelAp();
        fieldOfRuleAp.setKey("fieldofruleap");
        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        Set<String> notLoadFiled = Arrays.stream(ignoreField).collect(Collectors.toSet());
        Map<Long, ContentFieldEntryEvaDto> filePermMap = change2PermMap(fieldEntryEvaDtos);

        for (DynamicObject fieldInfo : entryEntity) {
            String fieldKey = fieldInfo.getString("areafield.number");
            if (notLoadFiled.contains(fieldKey)) {
                continue;
            }
            long areaFieldId = fieldInfo.getLong("areafield.id");
            ContentFieldEntryEvaDto permFileDto = filePermMap.get(areaFieldId);
            // 没有该字段配置  ||  不显示， 就不进行字段创建
            if (permFileDto == null || !permFileDto.getFieldDisplayItem()) {
                continue;
            }
            FieldAp fieldAp = new FieldAp();
            fieldAp.setId(fieldKey);
            fieldAp.setKey(fieldKey);
            fieldAp.setName(new LocaleString(fieldInfo.getString("fieldcustname")));
            // The same modify-permission lock rule as the five-argument drawIndicatorField.
            fieldAp.setLock(permFileDto.getFieldModifyItem() ? NORMAL_LOCK_STR : ALL_LOCK_STR);
            // 触发值更新事件
            if (validateNumberFiled.contains(fieldKey)) {
                fieldAp.setFireUpdEvt(true);
            }

            if ("evalmode".equals(fieldKey) || "indctrscore".equals(fieldKey) || "subscoremin".equals(fieldKey) || "addscoremax".equals(fieldKey)) {
                fieldAp.setFireUpdEvt(true);
            }

            fieldAp.setNoDisplayScaleZero(false);
            // Fields come from assembleGenField with isOutWeight, then take the DTO's must-input flag.
            Field genField = assembleGenField(fieldInfo, (FormShowParameter) args.getSource(), isOutWeight);
            genField.setMustInput(permFileDto.getFieldMustInputItem());
            fieldAp.setField(genField);
            setStyle(fieldAp, fieldInfo);
            fieldOfRuleAp.getItems().add(fieldAp);
        }
        // 添加评分间隔方案
        addIntervalScoreFiled(conf, fieldOfRuleAp);
        Map<String, Object> mapEntry = new HashMap<>(16);
        mapEntry.put("id", fieldOfRuleAp.getKey());
        mapEntry.put("items", fieldOfRuleAp.createControl().get("items"));
        args.getItems().add(mapEntry);
    }


    /**
     * 自定义区域注册控制权限为不可录入字段的列表-指标列表创建
     *
     * @param args
     * @param conf
     * @param ignoreField
     * @param areaReg
     */
    public static void customDrawAreaOfAssignIndicator(LoadCustomControlMetasArgs args, DynamicObject conf, String[] ignoreField, Long areaReg) {
        // Grid from the four-argument createEntryAp, including its area-specific columns, followed
        // by an "ispreinstall" yes/no column placed last.
        EntryAp entryAp = createEntryAp(args, conf, ignoreField, areaReg);

        // Uses the same "1"/"0" combo with a full lock as the "iseditable" column.
        entryAp.getItems().add(crateCheckBoxEntryFieldAp("ispreinstall", ResManager.loadKDString("是否预设指标", "DrawAreaUtils_8", "opmc-epa-formplugin", new Object[0])));
        Map<String, Object> mapEntry = new HashMap<>(16);
        mapEntry.put("id", "entryentity");
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        mapEntry.put("selchexkbox", entryAp.createControl().get("selchexkbox"));
        args.getItems().add(mapEntry);
    }

    /**
     * 自定义区域注册控制权限为允许录入字段的列表-指标列表创建
     *
     * @param args
     * @param conf          配置基础字段
     * @param ignoreField   配置被忽略的字段
     * @param areaReg       区域注册指向的区域注册唯一标识
     *                      没有是否预设指标
     */
    public static void customDrawAreaOfAssignIndicatorNoIsPreAll(LoadCustomControlMetasArgs args, DynamicObject conf, String[] ignoreField, Long areaReg, List<ContentFieldEntryEvaDto> fieldEntryEvaDtos) {
        // With no DTOs, the four-argument path runs and applies ignoreField; with DTOs, the
        // permission path runs with an empty ignore list, so visibility there is decided only by
        // the DTOs.
        EntryAp entryAp = ObjectUtils.isEmpty(fieldEntryEvaDtos) ? createEntryAp(args, conf, ignoreField, areaReg) : createEntryAp(args, conf, new String[0], areaReg, fieldEntryEvaDtos);

        Map<String, Object> mapEntry = new HashMap<>(16);
        mapEntry.put("id", "entryentity");
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        mapEntry.put("selchexkbox", entryAp.createControl().get("selchexkbox"));
        args.getItems().add(mapEntry);
    }


    /**
     * 初始化考核表单的配置信息：主要就是根据区域注册的配置信息，设置需要显示那些字段
     */
    public static void initAssessFormConfigOfEvaluation(IFormView view, DynamicObject conf, Map<String, String> assessFormFieldMap, EvalFieldEnterBo evalFieldEnterBo) {
        // The incoming map, from area field number to control key, is copied so that the removals
        // below leave the caller's map unchanged.
        Map<String, String> filedMap = new HashMap<>(assessFormFieldMap);
        // 从区域注册的基本信息获取需要显示的字段配置
        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        for (DynamicObject fieldInfo : entryEntity) {
            String fieldKey = fieldInfo.getString("areafield.number");

            // 设置可见性
            String fieldAp = filedMap.remove(fieldKey);

            // A configured number missing from the map, or seen a second time after its entry was
            // removed, yields no control key and is skipped.
            if (StringUtils.isEmpty(fieldAp)) {
                continue;
            }
            // Configured fields are shown explicitly, whatever their previous visibility.
            view.setVisible(true, fieldAp);
        }

        // Whatever is left in the copy was not configured, so those controls are hidden: with map
        // {a→ctlA, b→ctlB} and only "a" configured, ctlA is shown and ctlB is hidden.
        String[] notConfField = filedMap.values().toArray(new String[]{});
        for (int i = 0; i < notConfField.length; i++) {
            String fieldAp = notConfField[i];
            view.setVisible(false, fieldAp);
        }

        // 根据精度设置数值控件
        view.updateControlMetadata("soe", getPcScItemMap(view.getFormShowParameter()));
        // The same precision map as the grid decimals is applied to the "soe", "ssr" and "ssrec"
        // controls.
        view.updateControlMetadata("ssr", getPcScItemMap(view.getFormShowParameter()));
        view.updateControlMetadata("ssrec", getPcScItemMap(view.getFormShowParameter()));

        // The panel "conentpanel" gets the area name as its text, and the same name is stored on
        // the EvalFieldEnterBo.
        Map<String, Object> props = new HashMap<>(16);
        props.put("text", new LocaleString(conf.getString("areacustname")));
        evalFieldEnterBo.setAreacustname(conf.getString("areacustname"));
        view.updateControlMetadata("conentpanel", props);
    }

    /**
     * 附件表单-配置区域名称及描述
     */
    public static void setTipsAndAreaTitleOFAttach(IFormView view, DynamicObject conf, EvalFieldEnterBo evalFieldEnterBo) {
        // The "areatitle" control must be a Label; any other control type throws
        // ClassCastException.
        Label titleLable = (Label) view.getControl("areatitle");
        String areCustName = conf.getString("areacustname");
        titleLable.setText(areCustName);

        // The tip shows the area's "description" on hover, to the right of the title, with an icon
        // and no title line.
        Tips tips = new Tips();
        tips.setTitle(null);
        tips.setShowIcon(true);
        tips.setIconClassName("kdfont kdfont-gengduo2");
        tips.setType("text");
        tips.setTriggerType("hover");
        tips.setPlace("right");
        tips.setContent(new LocaleString(conf.getString("description")));

        titleLable.addTips(tips);
        // The area name is also stored on the EvalFieldEnterBo for its later readers.
        evalFieldEnterBo.setAreacustname(areCustName);
    }

    /**
     * 设置考核修改打分区域
     */
    public static void initRuleConfigOfEvaluationNew(IFormView view, DynamicObject conf, Map<String, String> ruleFiledMap, EvalFieldEnterBo evalFieldEnterBo) {
        // 根据精度设置数值控件
        view.updateControlMetadata("soe", getPcScItemMap(view.getFormShowParameter()));
        // The same precision map as in initAssessFormConfigOfEvaluation is applied to the same
        // three controls.
        view.updateControlMetadata("ssr", getPcScItemMap(view.getFormShowParameter()));
        view.updateControlMetadata("ssrec", getPcScItemMap(view.getFormShowParameter()));

        // Title and hover tip are set exactly as in setTipsAndAreaTitleOFAttach.
        Label titleLable = (Label) view.getControl("areatitle");
        String areCustName = conf.getString("areacustname");
        titleLable.setText(areCustName);

        Tips tips = new Tips();
        tips.setTitle(null);
        tips.setShowIcon(true);
        tips.setIconClassName("kdfont kdfont-gengduo2");
        tips.setType("text");
        tips.setTriggerType("hover");
        tips.setPlace("right");
        tips.setContent(new LocaleString(conf.getString("description")));

        titleLable.addTips(tips);
        // The area name is stored on the EvalFieldEnterBo, as in the other initializers.
        evalFieldEnterBo.setAreacustname(areCustName);
    }

    /**
     * 绘制评估结果的附件区域列表
     */
    public static void customDrawAttachAreaOfEvalResult(LoadCustomControlMetasArgs args, DynamicObject conf) {
        // Grid for attachments: like createEntryAp, but with sort and filter turned on, no area
        // caption item, no ignore list and no extra columns.
        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        EntryAp entryAp = new EntryAp();
        // 这里区域注册网格统一放置
        entryAp.setKey("entryentity");
        // 设置显示单据序号
        entryAp.setShowSeq(true);
        // 排序与过滤
        entryAp.setOrderAndFilter(1);
        FormShowParameter param = (FormShowParameter) args.getSource();
        if (param.getStatus() != OperationStatus.VIEW) {
            entryAp.setShowSelChexkbox(true);
        }
        // Multi-row selection is always on; the checkbox column is shown only outside view status.
        entryAp.setMulti(true);
        for (DynamicObject fieldInfo : entryEntity) {
            EntryFieldAp entryFieldAp = new EntryFieldAp();
            String fieldKey = fieldInfo.getString("areafield.number");
            entryFieldAp.setId(fieldKey);
            entryFieldAp.setKey(fieldKey);
            entryFieldAp.isFireUpdEvt();
            // 设置锁定字符串
            entryFieldAp.setLock(ALL_LOCK_STR);
            entryFieldAp.setNoDisplayScaleZero(false);
            entryFieldAp.setName(new LocaleString(fieldInfo.getString("fieldcustname")));
            // "numaccuracy" is parsed again for every row, so a bad value fails at the first row.
            int numAccuracy = Integer.parseInt((String) ((FormShowParameter) args.getSource()).getCustomParam("numaccuracy"));
            DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
            // The field is assembled inline, so no must-input flag is applied, unlike
            // assembleField.
            Field field = createField(areaField, numAccuracy);
            field.setId(fieldKey);
            field.setKey(fieldKey);
            field.setName(new LocaleString(fieldInfo.getString("fieldcustname")));
            entryFieldAp.setField(field);
            entryAp.getItems().add(entryFieldAp);
        }
        Map<String, Object> mapEntry = new HashMap<>(16);
        mapEntry.put("id", "entryentity");
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        // Columns and the selection-checkbox setting are sent to "entryentity", just as the other
        // grid drawers do.
        mapEntry.put("selchexkbox", entryAp.createControl().get("selchexkbox"));
        args.getItems().add(mapEntry);

    }

    /*
     * 校验是数字数值
     */
    public static boolean validateNumber(String value) {
        // 判断是否为数值
        return value.matches("^-?([1-9]\\d*\\.\\d+|0\\.\\d*[1-9]\\d*|0\\.0+|[1-9]\\d*|0)$");
    }

    /*
     * 间隔打分且区域评分方式为评分时展示评分间隔方案
     */
    public static boolean showIntervalScore(String confEvalMode, String genAreaEvalMode) {
        // 间隔打分 && 评分
        if (EevalModeEnum.INTERVAL.getCode().equals(confEvalMode) && "10".equals(genAreaEvalMode)) {
            // True only when the configuration's mode equals the INTERVAL code and the area mode
            // is "10", the value createField gives the first "evalmode" option; the same
            // configuration with area mode "20" returns false.
            return true;
        }
        return false;
    }
}
