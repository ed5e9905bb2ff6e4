/*
 * Registers the validation authenticator with Keycloak under its provider id and describes the
 * four settings an administrator fills in for it. The setting names are also the keys that the
 * authenticator and the success callback read from the execution's config map. Renaming a constant
 * therefore changes which stored setting is looked up. Every session receives the same
 * authenticator instance.
 */
package it.eng.digitalenabler.idm.keycloak.validation;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.keycloak.Config;
import org.keycloak.authentication.Authenticator;
import org.keycloak.authentication.authenticators.broker.IdpCreateUserIfUniqueAuthenticatorFactory;
import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.provider.ProviderConfigProperty;

public class IdpCreateUserIfValidatedAuthenticatorFactory extends IdpCreateUserIfUniqueAuthenticatorFactory {

    public static final String PROVIDER_ID = "idp-create-user-if-validated";

    /**
     * Shared by every session. It declares no fields, so each login's state travels through method
     * arguments and the callbacks built per call.
     */
    static IdpCreateUserIfValidatedAuthenticator SINGLETON = new IdpCreateUserIfValidatedAuthenticator();

    public static final String REQUIRE_PASSWORD_UPDATE_AFTER_REGISTRATION = "require.password.update.after.registration";

    /**
     * Used as both the config key and its form name. The space is part of the key, so lookups must
     * match it exactly.
     */
    public static final String VALIDATION_FIELD = "Validation field";

    /**
     * Built from the enum in declaration order, so element 0, the default, is username. Adding an
     * enum constant adds an option.
     */
    public static List<String> validationFields = new ArrayList<>(Stream.of(ValidationFields.values())
            .map(field -> field.value)
            .collect(Collectors.toList()));

    public static final String VALIDATION_URL = "Validation url";

	/**
	 * Read only when Validation field is user-attribute. It then gives the name of the brokered
	 * attribute whose value is sent.
	 */
	public static final String USER_ATTRIBUTE_FIELD = "User attribute";

    @Override
    public Authenticator create(KeycloakSession session) {
        return SINGLETON;
    }

    @Override
    public void init(Config.Scope config) {
    }

    @Override
    public void postInit(KeycloakSessionFactory factory) {
    }

    @Override
    public void close() {
    }

    @Override
    public String getId() {
        return PROVIDER_ID;
    }

    @Override
    public String getReferenceCategory() {
        return "createUserIfValidated";
    }

    @Override
    public boolean isConfigurable() {
        return true;
    }

    /**
     * Returns the requirement levels declared by the parent factory, so this execution offers the
     * same choices as the unique-user check.
     */
    public AuthenticationExecutionModel.Requirement[] getRequirementChoices() {
        return REQUIREMENT_CHOICES;
    }

    @Override
    public String getDisplayType() {
        return "Create User If Validated";
    }

    @Override
    public String getHelpText() {
        return "Detect if the user is validated to create account in Keycloak. If yes, create new user";
    }

    /**
     * No required action is offered to set a user up for this step.
     */
    @Override
    public boolean isUserSetupAllowed() {
        return false;
    }

    /**
     * Filled once by the static block below and returned unchanged on every call. The list order
     * follows the add calls.
     */
    private static final List<ProviderConfigProperty> configProperties = new ArrayList<>();

    static {
        ProviderConfigProperty passwordUpdate = new ProviderConfigProperty();
        passwordUpdate.setName(REQUIRE_PASSWORD_UPDATE_AFTER_REGISTRATION);
        passwordUpdate.setLabel("Require Password Update After Registration");
        passwordUpdate.setType(ProviderConfigProperty.BOOLEAN_TYPE);
        passwordUpdate.setHelpText("If this option is true and new user is successfully imported from Identity Provider to Keycloak (there is no duplicated email or username detected in Keycloak DB), then this user is required to update his password");

        ProviderConfigProperty validationField = new ProviderConfigProperty();
        validationField.setName(VALIDATION_FIELD);
        validationField.setOptions(validationFields);
        // Defaults to the first enum value, username.
        validationField.setDefaultValue(validationFields.get(0));
        validationField.setLabel("Validation field");
        validationField.setType(ProviderConfigProperty.LIST_TYPE);
        validationField.setHelpText("Field to validate user against.");

        ProviderConfigProperty validationUrl = new ProviderConfigProperty();
        validationUrl.setName(VALIDATION_URL);
        validationUrl.setDefaultValue("http://<validation_api>/validate");
        validationUrl.setLabel("Validation url");
        validationUrl.setType(ProviderConfigProperty.STRING_TYPE);
        validationUrl.setHelpText("Url used to validate the field.");

		ProviderConfigProperty userAttributeField = new ProviderConfigProperty();
		userAttributeField.setName(USER_ATTRIBUTE_FIELD);
		userAttributeField.setLabel("User attribute");
		userAttributeField.setType(ProviderConfigProperty.STRING_TYPE);
		// Ignored unless Validation field is user-attribute. In that case it replaces the field
		// name in the request.
		userAttributeField
				.setHelpText("User attribute field to validate the user upon. Only used if Validation field is user-attribute");

        configProperties.add(passwordUpdate);
        configProperties.add(validationField);
        configProperties.add(validationUrl);
		configProperties.add(userAttributeField);
    }

    @Override
    public List<ProviderConfigProperty> getConfigProperties() {
        return configProperties;
    }

}
