/*
 * Declaration of the import cache key type; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.indicator.imp.constant;

public class ImportCacheKeyType {
}
