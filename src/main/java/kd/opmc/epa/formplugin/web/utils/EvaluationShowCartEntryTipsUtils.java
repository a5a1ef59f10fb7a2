/*
 * Declaration of the evaluation show cart entry tips utils; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.utils;

public class EvaluationShowCartEntryTipsUtils {
}
