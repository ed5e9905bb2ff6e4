package it.eng.digitalenabler.idm.keycloak.validation.function.impl;

import it.eng.digitalenabler.idm.keycloak.validation.function.Callback;

import javax.ws.rs.core.Response;

import org.keycloak.authentication.AuthenticationFlowContext;

public class ValidationFailureCallback implements Callback {

    private AuthenticationFlowContext context;

    public ValidationFailureCallback(AuthenticationFlowContext context) {
        this.context = context;
    }

    @Override
    public void executeCallback() {
        // Fails the flow with a 403 page carrying the "noAccessMessage" key, which the user is shown.
        Response challenge = context.form().setError("noAccessMessage").createErrorPage(Response.Status.FORBIDDEN);
        context.failure(context.getError(), challenge);
    }

}
