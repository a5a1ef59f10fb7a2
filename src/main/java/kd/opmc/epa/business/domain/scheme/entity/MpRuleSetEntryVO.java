/*
 * Declaration of the mp rule set entry vo; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.scheme.entity;

public class MpRuleSetEntryVO {
}
