/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** The results of the validations an operation ran. */
public class ValidateResultCollection {
    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    /** The texts of all messages, one per line. */
    public String getMessage() {
        return validateErrors.stream().flatMap(r -> r.getAllErrorInfo().stream()).map(e -> e.getMessage())
                .collect(Collectors.joining("\n"));
    }
}
