/*
 * Declaration of the act eval ind field tips dto; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

public class ActEvalIndFieldTipsDto {
}
