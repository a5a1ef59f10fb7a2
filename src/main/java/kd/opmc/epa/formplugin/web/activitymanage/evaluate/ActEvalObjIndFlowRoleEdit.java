/*
 * Fills one role card from the JSON role map passed as the "role" custom parameter: role name,
 * avatar, assessor name, final score, optional scoring item and evaluation comment. Whether the
 * final-score panel shows depends on the isHideSoePanel page-cache flags of the views two and
 * three levels up and on the role's isShowSoe flag. A long or multi-line comment gets a hover
 * tooltip, and its length threshold depends on the entity of the view two levels up.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @Descroption:流程角色打分卡片编辑页表单插件
 */
public class ActEvalObjIndFlowRoleEdit extends HRDataBaseEdit {
    /**
     * 默认头像
     */
    private final static String DEFAULT_AVATAR = "/images/pc/emotion/default_person_82_82.png";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 默认隐藏打分项信息
        this.getView().setVisible(Boolean.FALSE, new String[]{"oleap"});

        String roleStr = (String) this.getView().getFormShowParameter().getCustomParam("role");
        // 是否需要显示角色的最终得分
        boolean isShowSoe = true;

        // With no role parameter, or a null parse result, no field on the card is filled.
        if (roleStr != null) {
            Map<String, Object> roleMap = JSON.parseObject(roleStr, Map.class);

            if (roleMap != null) {
                //角色名称
                String flowruroleName = (String) roleMap.get("flowruroleName");
                Label roleAp = this.getView().getControl("roleap");
                roleAp.setText(flowruroleName);

                // 角色得分是否可见，未设置时默认可见
                isShowSoe = roleMap.get("isShowSoe") == null ? true : (Boolean) roleMap.get("isShowSoe");


                //角色头像
                String modifierPicturefield = (String) roleMap.get("modifierPicturefield");
                // A blank picture field falls back to the bundled default avatar path; otherwise
                // the stored value is expanded to a full image URL.
                String avatar = HRStringUtils.isNotEmpty(modifierPicturefield) ? HRImageUrlUtil.getImageFullUrl(modifierPicturefield) : DEFAULT_AVATAR;
                Image modiierPic = this.getView().getControl("imageap");
                modiierPic.setUrl(avatar);

                //角色人员名称
                String modifierName = (String) roleMap.get("modifierName");
                Label nameAp = this.getView().getControl("nameap");
                nameAp.setText(modifierName);

                //角色最终得分
                String soe = (String) roleMap.get("soe");
                Label soeAp = this.getView().getControl("soeap");
                soeAp.setText(soe);

                // 通过pageCache和isShowSoe共同控制最终得分是否要显示
                String isHideSoePanel = this.getView().getParentView().getParentView().getPageCache().get("isHideSoePanel");
                this.getView().setVisible(Boolean.TRUE, new String[]{"soepanel"});
                if(!HRStringUtils.equals(isHideSoePanel, "true") && soe != null){
                    // 再通过上一层页面的缓存校验是否需要隐藏最终得分
                    if(HRStringUtils.equals(this.getView().getParentView().getParentView().getParentView().getPageCache().get("isHideSoePanel"), "true")){
                        this.getView().setVisible(Boolean.FALSE, new String[]{"soepanel"});
                    }
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"soepanel"});
                }
                // 设置当前层级最终总得分的可见性结果
                if (!isShowSoe) this.getView().setVisible(Boolean.FALSE, new String[]{"soepanel"});

                if(roleMap.get("ole") != null){
                    //存在打分项时展示此项
                    this.getView().setVisible(Boolean.TRUE, new String[]{"oleap"});
                    //角色打分项名称
                    String ole = (String) roleMap.get("ole");
                    Label olelab = this.getView().getControl("olelab");
                    olelab.setText(ole);
                }

                //评语处理
                String evaldesc = (String) roleMap.get("evaldesc");
                Label descAp = this.getView().getControl("descap");
                // A null or empty comment hides the comment label; otherwise the full text is set
                // and the tooltip check runs.
                if(evaldesc == null || evaldesc.equals("")){
                    this.getView().setVisible(Boolean.FALSE, new String[]{"descap"});
                }else {
                    //如果有评语，正常显示
                    descAp.setText(evaldesc);

                    // 评语过长时添加悬浮提示
                    showEvaldescTips(evaldesc, descAp);
                }
            }
        }
    }

    /**
     * 给Label控件添加Tips:如果文字超过了界面上显示的长度，则鼠标悬停时，显示完整的tips
     */
    private void showEvaldescTips(String evaldesc, Label descAp) {
        // 默认长度阈值为20个字
        int maxEvaldescLenght = 20;
        String placePosition = "left";

        // 不同的页面长度阈值不同，需要区分出来
        String entityId = this.getView().getParentView().getParentView().getEntityId();
        // Two pages, recognized by the entity id of the view two levels up, use a 30-character
        // threshold; for example, a 25-character single-line comment gets a tooltip elsewhere (25
        // ≥ 20) but not on epa_evaloverall_view (25 < 30).
        if(HRStringUtils.equals(entityId, "epa_actevalobj_viewdetail") || HRStringUtils.equals(entityId, "epa_evaloverall_view")){
            //这些页面使用更长的阈值
            maxEvaldescLenght = 30;
        }
        // 对超过指定长度或包含换行的评语，鼠标悬停显示完整的tips
        if (evaldesc.length() >= maxEvaldescLenght || evaldesc.split("\n").length >= 2){
            // 动态创建tips提示框的属性
            Tips tips = new Tips();

            // 指定标题
            tips.setTitle(null);
            // 设置触发类型为悬浮触发
            tips.setTriggerType("hover");
            // 是否显示帮助图标
            tips.setShowIcon(false);
            // 提示框的位置
            tips.setPlace(placePosition);
            tips.setType("text");
            // 指定 Tips 的内容
            tips.setContent(new LocaleString(evaldesc));

            // The tooltip is added only when the comment reaches the threshold or contains an
            // inner line break; a lone trailing newline does not count, because split drops
            // trailing empty strings.
            descAp.addTips(tips);
        }
    }
}
