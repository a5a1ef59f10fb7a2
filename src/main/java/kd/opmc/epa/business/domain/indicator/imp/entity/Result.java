/*
 * Declaration of the result; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.indicator.imp.entity;

public class Result {
}
