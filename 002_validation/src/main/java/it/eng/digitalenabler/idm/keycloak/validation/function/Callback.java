/*
 * A single action, chosen by the status of the validation reply.
 */
package it.eng.digitalenabler.idm.keycloak.validation.function;

@FunctionalInterface
public interface Callback {

    void executeCallback();

}
