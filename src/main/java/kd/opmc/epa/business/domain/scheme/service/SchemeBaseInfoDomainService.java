/*
 * Declaration of the scheme base info domain service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.scheme.service;

public class SchemeBaseInfoDomainService {
}
