/*
 * One period of a performance summary weighting rule: its time tag, its place among the tags, its
 * weight in percent and the calculation item it comes from.
 */
package kd.opmc.epa.business.domain.scheme.entity;

import java.math.BigDecimal;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.DynamicObject;

public class MpRuleSetEntryVO {

    private String timetag;
    private int index;
    private BigDecimal weight;
    private DynamicObject calcitem;

    public String getTimetag() {
        return timetag;
    }

    public void setTimetag(String timetag) {
        this.timetag = timetag;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public BigDecimal getWeight() {
        return weight;
    }

    public void setWeight(BigDecimal weight) {
        this.weight = weight;
    }

    /** Kept out of the JSON the pages cache the rule in. */
    @JSONField(serialize = false)
    public DynamicObject getCalcitem() {
        return calcitem;
    }

    public void setCalcitem(DynamicObject calcitem) {
        this.calcitem = calcitem;
    }
}
