/*
 * Edit plug-in of an assessment activity as the activity configuration list opens it: the
 * activity edit page, EvaluationActivityEdit, under the name the list's pages use.
 */
package kd.opmc.epa.formplugin.web.activity;

public class AssessActivityConfEdit extends EvaluationActivityEdit {
}
