/*
 * Declaration of the end inter result bo; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.interview.entity;

public class EndInterResultBo {
}
