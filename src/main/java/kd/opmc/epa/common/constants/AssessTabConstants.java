/*
 * Tabs of the assessment form wizard: the fields the base page ("basepageap") must have before
 * Next moves on.
 */
package kd.opmc.epa.common.constants;

public interface AssessTabConstants {

    String[] BASE_PAGE_AP_MUST_INPUT = {"number", "name", "evalway", "scorecalcway"};
}
