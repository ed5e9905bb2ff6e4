/*
 * Runs during a brokered identity-provider login to decide whether a new local account may be
 * created. It reads the configured field name and URL, posts the brokered user's value for that
 * field as JSON, and passes control to one of two callbacks. A 204 reply runs the success
 * callback, which creates the user. Any other status runs the failure callback, which ends the
 * flow. The check runs at most once per authentication session and only when a username could be
 * derived.
 */
package it.eng.digitalenabler.idm.keycloak.validation;

import it.eng.digitalenabler.idm.keycloak.validation.dto.ValidationDTO;
import it.eng.digitalenabler.idm.keycloak.validation.function.Callback;
import it.eng.digitalenabler.idm.keycloak.validation.function.impl.ValidationFailureCallback;
import it.eng.digitalenabler.idm.keycloak.validation.function.impl.ValidationSuccessCallback;

import java.util.Optional;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.jboss.resteasy.client.jaxrs.ResteasyWebTarget;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.authenticators.broker.IdpCreateUserIfUniqueAuthenticator;
import org.keycloak.authentication.authenticators.broker.util.SerializedBrokeredIdentityContext;
import org.keycloak.broker.provider.BrokeredIdentityContext;
import org.keycloak.models.AuthenticatorConfigModel;
import org.keycloak.models.RealmModel;
import org.keycloak.services.ServicesLogger;

public class IdpCreateUserIfValidatedAuthenticator extends IdpCreateUserIfUniqueAuthenticator {

	@Override
	protected void authenticateImpl(AuthenticationFlowContext context, SerializedBrokeredIdentityContext serializedCtx,
			BrokeredIdentityContext brokerContext) {

		RealmModel realm = context.getRealm();

		// Skip this authenticator in case that it was already called before
		if (Optional.ofNullable(context.getAuthenticationSession().getAuthNote(EXISTING_USER_INFO)).isPresent()) {
			// Attempted leaves the outcome to the other executions, so a repeated pass through
			// this step neither creates a user nor blocks the login.
			context.attempted();
			return;
		}

		Optional<String> username = Optional.ofNullable(getUsername(context, serializedCtx, brokerContext));

		if (!username.isPresent()) {
			// With no username no account can be created. The log names the missing value, which
			// is Email when the realm uses email as username, and the flow restarts with the note
			// that forces a profile update.
			ServicesLogger.LOGGER.resetFlow(realm.isRegistrationEmailAsUsername() ? "Email" : "Username");
			context.getAuthenticationSession().setAuthNote(ENFORCE_UPDATE_PROFILE, "true");
			context.resetFlow();
			return;
		}

		AuthenticatorConfigModel authConfig = context.getAuthenticatorConfig();
		// retrieve defined validation field, e.g. "email", "username", "user-attribute"
		String validationField = authConfig.getConfig().get(IdpCreateUserIfValidatedAuthenticatorFactory.VALIDATION_FIELD);

		// Example: with Validation field set to user-attribute and User attribute set to
		// department, the brokered attribute department is looked up. For username or email, the
		// option text itself is the attribute name.
		if (ValidationFields.USER_ATTRIBUTE.value.equalsIgnoreCase(validationField)) {
			// if the validation field is user attribute, we have to get the user attribute name
			validationField = authConfig.getConfig().get(IdpCreateUserIfValidatedAuthenticatorFactory.USER_ATTRIBUTE_FIELD);
		}

		String validationUrl = authConfig.getConfig().get(IdpCreateUserIfValidatedAuthenticatorFactory.VALIDATION_URL);

		String validationValue = brokerContext.getUserAttribute(validationField);

		call(validationUrl, validationField, validationValue, new ValidationSuccessCallback(context, serializedCtx, username.get()),
				new ValidationFailureCallback(context));
	}

	/**
	 * A new client is built for each call. The response body is never read; only the status
	 * decides which callback runs.
	 */
	private void call(String url, String field, String value, Callback success, Callback failure) {
		ResteasyClient httpClient = new ResteasyClientBuilder().build();
		ResteasyWebTarget webTarget = httpClient.target(UriBuilder.fromPath(url));
		
		ValidationDTO validationDto = new ValidationDTO();
		validationDto.setValidationField(field);
		validationDto.setActualValue(value);
		Response response = webTarget.request().post(Entity.entity(validationDto, MediaType.APPLICATION_JSON_TYPE));
		// Release the connection and the client; the status stays readable on the closed response
		response.close();
		httpClient.close();
		// Only 204 No Content counts as validated. A 200 or any other status goes to the failure
		// path.
		if (response.getStatus() == Response.Status.NO_CONTENT.getStatusCode()) {
			success.executeCallback();
		} else {
			failure.executeCallback();
		}
	}

}
