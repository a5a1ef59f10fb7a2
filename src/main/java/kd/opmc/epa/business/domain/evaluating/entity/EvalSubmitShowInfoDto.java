/*
 * Declaration of the eval submit show info dto; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

public class EvalSubmitShowInfoDto {
}
