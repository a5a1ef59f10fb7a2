/*
 * Declaration of the perffile f7 service impl; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.activitymanage.extpoint.impl;

public class PerffileF7ServiceImpl {
}
