/*
 * Declaration of the act eval ind field item tips dto; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

public class ActEvalIndFieldItemTipsDto {
}
