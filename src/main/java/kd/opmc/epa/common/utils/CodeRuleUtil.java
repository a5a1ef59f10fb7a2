/*
 * Declaration of the code rule util; its members come with the part that writes it.
 */
package kd.opmc.epa.common.utils;

public class CodeRuleUtil {
}
