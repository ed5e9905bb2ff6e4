/*
 * Holds the JSON body posted to the validation service: the name of the checked field and the
 * brokered user's value for it.
 */
package it.eng.digitalenabler.idm.keycloak.validation.dto;

public class ValidationDTO {
    private String validationField;
    private String actualValue;

    public String getValidationField() {
        return validationField;
    }

    public void setValidationField(String validationField) {
        this.validationField = validationField;
    }

    public String getActualValue() {
        return actualValue;
    }

    public void setActualValue(String actualValue) {
        this.actualValue = actualValue;
    }
}
