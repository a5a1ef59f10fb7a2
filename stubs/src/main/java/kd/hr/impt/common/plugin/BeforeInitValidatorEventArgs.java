/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name
 * (part of the plain stand-in of its import framework).
 */
package kd.hr.impt.common.plugin;

import java.util.EnumMap;
import java.util.Map;

import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;

/** The plug-in puts its own validators in, one per kind. */
public class BeforeInitValidatorEventArgs {

    private final String extParams;

    private final Map<ValidatorEnum, AbstractValidateHandler> validators = new EnumMap<>(ValidatorEnum.class);

    public BeforeInitValidatorEventArgs(String extParams) {
        this.extParams = extParams;
    }

    public String getExtParams() {
        return extParams;
    }

    public void setValidator(ValidatorEnum kind, AbstractValidateHandler validator) {
        validators.put(kind, validator);
    }

    public Map<ValidatorEnum, AbstractValidateHandler> getValidators() {
        return validators;
    }
}
