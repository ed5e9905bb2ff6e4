package it.eng.digitalenabler.idm.keycloak.auth.webhook;

import it.eng.digitalenabler.idm.keycloak.auth.webhook.dto.NotificationMessage;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.jboss.logging.Logger;
import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.jboss.resteasy.client.jaxrs.ResteasyWebTarget;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.authentication.Authenticator;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;

/**
 * Keycloak Webook Authenticator
 */
public class KeykloackWebHook implements Authenticator {

	/**
	 * Logging utility
	 */
	private static final Logger LOG = Logger.getLogger(KeykloackWebHook.class);
	
	@Override
	public void authenticate(AuthenticationFlowContext context) {

		// Retrieve the HTTP endpoint where notify about successful user authentications,
		// from this execution's own config on every call
		String url = context.getAuthenticatorConfig().getConfig().get("http-endpoint");
		
		ResteasyClient httpClient = new ResteasyClientBuilder().build();
		ResteasyWebTarget webTarget = httpClient.target(UriBuilder.fromPath(url));
		
		// Set notification
		NotificationMessage notificationMessage = setNotification(context);
		
		// Prepare the HTTP invocation
		Response response = webTarget
				.request()
				.post(Entity.entity(notificationMessage, MediaType.APPLICATION_JSON_TYPE));
		// Release the connection and the client; the status stays readable on the closed response
		response.close();
		httpClient.close();

		// Return an error to the user if the sink service is not able to receive the notification
		if(response.getStatus() != 200) {
			// Any status other than exactly 200 fails the login, including other 2xx codes such as
			// 204.
			LOG.warn("Failure while notifying the Sink URL ("+url+"): "+response.getStatusInfo());
			// The user is blocked with an internal error and context.success() is never reached.
			context.failure(AuthenticationFlowError.INTERNAL_ERROR);
			return;
		}
		
		// Give a successful response to the user
		context.success();
	}


	/**
	 * Prepare the notification message before to send
	 */
	private NotificationMessage setNotification(AuthenticationFlowContext context) {
		
		// This is the user set by an earlier step in the flow.
		final UserModel user = context.getUser();
		
		// Prepare the notification message
		NotificationMessage notificationMessage = new NotificationMessage();
		notificationMessage.setId(user.getId());
		notificationMessage.setUsername(user.getUsername());
		notificationMessage.setEmail(user.getEmail());
		// This is the realm's id, which Keycloak keeps separate from its name.
		notificationMessage.setRealm(context.getRealm().getId());
		return notificationMessage;
	}

	@Override
	public void action(AuthenticationFlowContext context) {
		
	}

	@Override
	public boolean requiresUser() {
		return true;
	}

	@Override
	public boolean configuredFor(KeycloakSession session, RealmModel realm, UserModel user) {
		// This step always counts as set up for every user, so it never asks for per-user setup.
		return true;
	}

	@Override
	public void setRequiredActions(KeycloakSession session, RealmModel realm, UserModel user) {
		
	}

	@Override
	public void close() {
		
	}

}
