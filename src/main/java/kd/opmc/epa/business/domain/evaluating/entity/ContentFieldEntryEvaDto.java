/*
 * Declaration of the content field entry eva dto; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

public class ContentFieldEntryEvaDto {
}
