/*
 * Declaration of the interview obj base list; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.interview.interviewobj;

public class InterviewObjBaseList {
}
