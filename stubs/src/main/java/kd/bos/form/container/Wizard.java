/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: a wizard
 * of steps; it keeps the step listeners added to it.
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.WizardStepsListener;

public class Wizard extends Container {
    private final List<WizardStepsListener> stepsListeners = new ArrayList<>();

    public void addWizardStepsListener(WizardStepsListener listener) {
        addOnce(stepsListeners, listener);
    }
}
