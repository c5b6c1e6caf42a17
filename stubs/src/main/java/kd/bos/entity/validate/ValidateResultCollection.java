/*
 * Stand-in for the host platform API (not the platform itself): the validation errors added.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {

    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public void addValidateError(String key, ValidateResult validateResult) {
        validateErrors.add(validateResult);
    }

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }
}
