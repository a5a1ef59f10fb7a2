/*
 * One row of a calibration group's distribution rule: its levels, expression, bounds, planned head
 * counts and the real head count.
 */
package kd.opmc.epa.business.domain.calibration.entity;

import java.util.List;

/**
 * One rule row whose fields no method checks or combines. scoreLevels holds the levels as one
 * string and perfLevelSeqList as integer sequence numbers, and neither is derived from the other.
 * Each bound pairs a number with its operator, numOne with opeOne and numTwo with opeTwo, and
 * expType is stored as given. The planned counts are boxed Integers that stay null until set,
 * unlike realPersonCount, an int that defaults to 0, so a null planned count is not the same as a
 * planned count of zero.
 */
public class CalibNorDisRuleBO {

    private String scoreLevels;
    private List<Integer> perfLevelSeqList;
    private String expType;
    private int numOne;
    private String opeOne;
    private int numTwo;
    private String opeTwo;
    private Integer personCountOne;
    private Integer personCountTwo;
    private int realPersonCount;

    public String getScoreLevels() {
        return scoreLevels;
    }

    public void setScoreLevels(String scoreLevels) {
        this.scoreLevels = scoreLevels;
    }

    public List<Integer> getPerfLevelSeqList() {
        return perfLevelSeqList;
    }

    public void setPerfLevelSeqList(List<Integer> perfLevelSeqList) {
        this.perfLevelSeqList = perfLevelSeqList;
    }

    public String getExpType() {
        return expType;
    }

    public void setExpType(String expType) {
        this.expType = expType;
    }

    public int getNumOne() {
        return numOne;
    }

    public void setNumOne(int numOne) {
        this.numOne = numOne;
    }

    public String getOpeOne() {
        return opeOne;
    }

    public void setOpeOne(String opeOne) {
        this.opeOne = opeOne;
    }

    public int getNumTwo() {
        return numTwo;
    }

    public void setNumTwo(int numTwo) {
        this.numTwo = numTwo;
    }

    public String getOpeTwo() {
        return opeTwo;
    }

    public void setOpeTwo(String opeTwo) {
        this.opeTwo = opeTwo;
    }

    public Integer getPersonCountOne() {
        return personCountOne;
    }

    public void setPersonCountOne(Integer personCountOne) {
        this.personCountOne = personCountOne;
    }

    public Integer getPersonCountTwo() {
        return personCountTwo;
    }

    public void setPersonCountTwo(Integer personCountTwo) {
        this.personCountTwo = personCountTwo;
    }

    public int getRealPersonCount() {
        return realPersonCount;
    }

    public void setRealPersonCount(int realPersonCount) {
        this.realPersonCount = realPersonCount;
    }
}
