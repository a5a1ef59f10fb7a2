/*
 * Declaration of the import file util; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.indicator.imp.util;

public class ImportFileUtil {
}
