/*
 * Declaration of the i act add page tab ext service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.outservice;

public interface IActAddPageTabExtService {
}
