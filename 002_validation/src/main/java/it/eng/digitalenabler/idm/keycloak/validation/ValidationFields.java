/*
 * Lists the allowed validation fields. Value is the option text that is stored and compared.
 * valueOfLabel maps text back to a constant by exact, case-sensitive match and returns null when
 * none matches.
 */
package it.eng.digitalenabler.idm.keycloak.validation;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum ValidationFields {

    @JsonProperty("username")
    USERNAME("username"),
    @JsonProperty("email")
    EMAIL("email"),
    @JsonProperty("user-attribute")
    USER_ATTRIBUTE("user-attribute");

    public final String value;

    private ValidationFields(String value) {
        this.value = value;
    }

    public static ValidationFields valueOfLabel(String value) {
        for (ValidationFields e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }

}
