/*
 * Declaration of the area score ctrl enum; its members come with the part that writes it.
 */
package kd.opmc.epa.common.enums.assessrule;

public enum AreaScoreCtrlEnum {
}
