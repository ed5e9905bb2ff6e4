package it.eng.digitalenabler.idm.keycloak.auth.webhook;

import java.util.Arrays;
import java.util.List;

import org.keycloak.Config;
import org.keycloak.authentication.Authenticator;
import org.keycloak.authentication.AuthenticatorFactory;
import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.provider.ProviderConfigProperty;

/**
 * Keycloak WebHook Authenticator factory
 */
public class KeykloackWebHookFactory implements AuthenticatorFactory {

	/**
	 * The WebHook Provide Name
	 */
	private static final String  SPI_PROVIDER_NAME        = "http-web-hook";
	
	/**
	 * The type of the provider
	 */
	private static final String  SPI_PROVIDER_TYPE        = "HTTP Webhook";
	
	/**
	 * The description of the provider
	 */
	private static final String  SPI_PROVIDER_DESCRIPTION = "Send HTTP notification to a third party service";
	
	/**
	 * The configuration property name for setting the WebHook Sink URL
	 */
	private static final String SINK_PROPERTY_NAME        = "http-endpoint";
	
	/**
	 * The configuration property label for setting the WebHook Sink URL
	 */
	private static final String SINK_PROPERTY_LABEL       = "HTTP Endpoint";
	
	/**
	 * The configuration property description for setting the WebHook Sink URL
	 */
	private static final String SINK_PROPERTY_DESCRIPTION = "The HTTP endpoint where send the notification to";
	
	/**
	 * The Authenticator
	 */
	public static final KeykloackWebHook WEB_HOOK_AUTHENTICATOR = new KeykloackWebHook();
	
	/**
	 * The requirement choices
	 */
	private static final AuthenticationExecutionModel.Requirement[] REQUIREMENT_CHOICES = {
	        AuthenticationExecutionModel.Requirement.REQUIRED,
	        AuthenticationExecutionModel.Requirement.DISABLED
	    };
	
	@Override
	public String getId() {
		return SPI_PROVIDER_NAME;
	}

	@Override
	public String getDisplayType() {
		return SPI_PROVIDER_TYPE;
	}

	@Override
	public String getHelpText() {
		return SPI_PROVIDER_DESCRIPTION;
	}

	@Override
	public String getReferenceCategory() {
		return null;
	}

	@Override
	public boolean isConfigurable() {
		// This must return true, or the admin console offers no config and the endpoint property
		// can never be set.
		return true;
	}

	@Override
	public AuthenticationExecutionModel.Requirement[] getRequirementChoices() {
		// Only REQUIRED and DISABLED can be chosen, so the step either runs on every login or not
		// at all.
		return REQUIREMENT_CHOICES;
	}

	@Override
	public boolean isUserSetupAllowed() {
		// This returns false, so users cannot set up this step themselves.
		return false;
	}

	@Override
	public List<ProviderConfigProperty> getConfigProperties() {
		
		// Register a configuration property for the WebHook URL
		ProviderConfigProperty sinkurl = new ProviderConfigProperty();
	    sinkurl.setType("String");
	    // This key must match the "http-endpoint" key that KeykloackWebHook.authenticate reads
	    // from the config.
	    sinkurl.setName(SINK_PROPERTY_NAME);
	    sinkurl.setLabel(SINK_PROPERTY_LABEL);
	    sinkurl.setHelpText(SINK_PROPERTY_DESCRIPTION);
	    
	    // Return the Webhook Sink URL property
		return Arrays.asList(sinkurl);
	}

	@Override
	public void close() {
		
	}

	@Override
	public Authenticator create(KeycloakSession session) {
		// Every session receives this same static instance; it keeps no state between logins.
		return WEB_HOOK_AUTHENTICATOR;
	}

	@Override
	public void init(Config.Scope config) {
		
	}

	@Override
	public void postInit(KeycloakSessionFactory factory) {
		
	}

}
