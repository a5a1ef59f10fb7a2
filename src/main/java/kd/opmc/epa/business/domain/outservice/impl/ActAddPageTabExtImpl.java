/*
 * Declaration of the act add page tab ext impl; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.outservice.impl;

public class ActAddPageTabExtImpl {
}
