/*
 * Declaration of the eval field enter bo; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

public class EvalFieldEnterBo {
}
