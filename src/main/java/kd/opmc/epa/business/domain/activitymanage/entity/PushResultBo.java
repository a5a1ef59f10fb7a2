/*
 * Declaration of the push result bo; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

public class PushResultBo {
}
