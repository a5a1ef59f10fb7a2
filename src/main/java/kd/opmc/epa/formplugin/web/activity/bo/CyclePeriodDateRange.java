/*
 * Declaration of the cycle period date range; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.activity.bo;

public class CyclePeriodDateRange {
}
