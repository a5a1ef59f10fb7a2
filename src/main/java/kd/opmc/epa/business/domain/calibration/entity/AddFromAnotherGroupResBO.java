/*
 * Declaration of the add from another group res bo; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.calibration.entity;

public class AddFromAnotherGroupResBO {
}
