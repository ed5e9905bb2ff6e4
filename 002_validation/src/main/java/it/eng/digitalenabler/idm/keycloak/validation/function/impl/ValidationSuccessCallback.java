/*
 * Runs when the validation service accepts the user. It creates an enabled local account under the
 * derived username, copies the brokered attributes onto it, and can require a password change
 * before marking this step successful with that user. The context, brokered data and username
 * arrive through the constructor, so each instance serves one login.
 */
package it.eng.digitalenabler.idm.keycloak.validation.function.impl;

import it.eng.digitalenabler.idm.keycloak.validation.IdpCreateUserIfValidatedAuthenticatorFactory;
import it.eng.digitalenabler.idm.keycloak.validation.function.Callback;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.authenticators.broker.IdpCreateUserIfUniqueAuthenticator;
import org.keycloak.authentication.authenticators.broker.util.SerializedBrokeredIdentityContext;
import org.keycloak.models.AuthenticatorConfigModel;
import org.keycloak.models.UserModel;

public class ValidationSuccessCallback extends IdpCreateUserIfUniqueAuthenticator implements Callback {
    private AuthenticationFlowContext context;
    private SerializedBrokeredIdentityContext serializedCtx;
    private String username;

    public ValidationSuccessCallback(AuthenticationFlowContext context, SerializedBrokeredIdentityContext serializedCtx,
                                     String username) {
        this.context = context;
        this.serializedCtx = serializedCtx;
        this.username = username;
    }

    @Override
    public void executeCallback() {
        UserModel federatedUser = context.getSession().users().addUser(context.getRealm(), username);
        federatedUser.setEnabled(true);
        for (Map.Entry<String, List<String>> attr : serializedCtx.getAttributes().entrySet()) {
            // Skipped because addUser has already set the account name, matched without regard to
            // case.
            if ("username".equalsIgnoreCase(attr.getKey())) continue;
            federatedUser.setAttribute(attr.getKey(), attr.getValue());
        }
        Optional<AuthenticatorConfigModel> authConfig = Optional.ofNullable(context.getAuthenticatorConfig());
        // If the config is missing, or the setting is absent or anything but true, the password is
        // left alone; parseBoolean returns false for null.
        if (authConfig.isPresent() && Boolean.parseBoolean(authConfig.get().getConfig().
                get(IdpCreateUserIfValidatedAuthenticatorFactory.REQUIRE_PASSWORD_UPDATE_AFTER_REGISTRATION))) {
            federatedUser.addRequiredAction(UserModel.RequiredAction.UPDATE_PASSWORD);
        }

        context.setUser(federatedUser);
        // The note tells later broker steps that this account was just registered.
        context.getAuthenticationSession().setAuthNote(BROKER_REGISTERED_NEW_USER, "true");
        context.success();
    }
}
