/*
 * Runs Dave's first broker login through the authenticator that ServiceLoader finds under
 * "idp-create-user-if-validated", calling authenticateImpl directly with a mocked flow context,
 * user provider and brokered identity. A loopback validation API records each JSON request body.
 * It answers 204 only on the exact path "/approve" and 200 elsewhere, so the tests treat only 204
 * as approval. @BeforeEach wires the shared mocks and hands the config map to the authenticator
 * config; each test then adds its own entries before calling. Tests cover the request fields, user
 * creation with copied attributes, the forbidden page, skipping for an existing user, and closing
 * the connection.
 */
package it.eng.digitalenabler.idm.keycloak.validation;

import static it.eng.digitalenabler.idm.keycloak.validation.IdpCreateUserIfValidatedAuthenticatorFactory.REQUIRE_PASSWORD_UPDATE_AFTER_REGISTRATION;
import static it.eng.digitalenabler.idm.keycloak.validation.IdpCreateUserIfValidatedAuthenticatorFactory.USER_ATTRIBUTE_FIELD;
import static it.eng.digitalenabler.idm.keycloak.validation.IdpCreateUserIfValidatedAuthenticatorFactory.VALIDATION_FIELD;
import static it.eng.digitalenabler.idm.keycloak.validation.IdpCreateUserIfValidatedAuthenticatorFactory.VALIDATION_URL;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.keycloak.authentication.authenticators.broker.AbstractIdpAuthenticator.BROKER_REGISTERED_NEW_USER;
import static org.keycloak.authentication.authenticators.broker.AbstractIdpAuthenticator.EXISTING_USER_INFO;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticatorFactory;
import org.keycloak.authentication.authenticators.broker.util.SerializedBrokeredIdentityContext;
import org.keycloak.broker.provider.BrokeredIdentityContext;
import org.keycloak.forms.login.LoginFormsProvider;
import org.keycloak.models.AuthenticatorConfigModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.UserProvider;
import org.keycloak.sessions.AuthenticationSessionModel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

/**
 * Dave's first broker login through the authenticator that Keycloak finds, asking a validation API on 127.0.0.1
 */
class IdpCreateUserIfValidatedAuthenticatorTest {

    /**
     * The validation API: answers 204 on "/approve" and 200 elsewhere
     */
    private static HttpServer api;

    /**
     * Synchronized because the API handler adds bodies on a server thread while the test thread
     * reads them.
     */
    private static final List<JsonNode> requests = Collections.synchronizedList(new ArrayList<>());

    /**
     * JUnit creates a new test instance for each test method by default, so these mocks and the
     * config map start fresh every time.
     */
    private final AuthenticationFlowContext context = mock(AuthenticationFlowContext.class);
    private final AuthenticationSessionModel authSession = mock(AuthenticationSessionModel.class);
    private final RealmModel realm = mock(RealmModel.class);
    private final UserProvider users = mock(UserProvider.class);
    private final UserModel user = mock(UserModel.class);
    private final SerializedBrokeredIdentityContext serializedCtx = mock(SerializedBrokeredIdentityContext.class);
    private final BrokeredIdentityContext brokerContext = mock(BrokeredIdentityContext.class);
    private final Map<String, String> config = new HashMap<>();

    @BeforeAll
    static void startApi() throws Exception {
        api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/", exchange -> {
            requests.add(new ObjectMapper().readTree(exchange.getRequestBody()));
            // "/reject" gets 200 here, and the rejection test expects denial, so a 200 answer is
            // expected to count as a refusal.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/approve") ? 204 : 200, -1);
            exchange.close();
        });
        api.start();
    }

    @AfterAll
    static void stopApi() {
        api.stop(0);
    }

    @BeforeEach
    void firstBrokerLogin() {
        requests.clear();
        KeycloakSession session = mock(KeycloakSession.class);
        when(context.getSession()).thenReturn(session);
        when(session.users()).thenReturn(users);
        // Stubbed only for this realm and "dave", the model username below; any other username
        // would get null from the mock.
        when(users.addUser(realm, "dave")).thenReturn(user);
        when(context.getRealm()).thenReturn(realm);
        when(context.getAuthenticationSession()).thenReturn(authSession);
        AuthenticatorConfigModel authConfig = new AuthenticatorConfigModel();
        authConfig.setConfig(config);
        when(context.getAuthenticatorConfig()).thenReturn(authConfig);

        when(brokerContext.getModelUsername()).thenReturn("dave");
        when(brokerContext.getUserAttribute("email")).thenReturn("dave@example.org");
        when(brokerContext.getUserAttribute("lastName")).thenReturn("Doe");
        // Includes "username", which the approval test expects not to be copied as a user
        // attribute.
        Map<String, List<String>> attributes = new HashMap<>();
        attributes.put("username", singletonList("dave"));
        attributes.put("email", singletonList("dave@example.org"));
        attributes.put("lastName", singletonList("Doe"));
        when(serializedCtx.getAttributes()).thenReturn(attributes);
    }

    @Test
    void approvedIdentityIsCreatedAndLoggedIn() {
        config.put(VALIDATION_FIELD, "email");
        config.put(VALIDATION_URL, url("/approve"));
        config.put(REQUIRE_PASSWORD_UPDATE_AFTER_REGISTRATION, "true");

        authenticator().authenticateImpl(context, serializedCtx, brokerContext);

        // With VALIDATION_FIELD "email", the request should name the field "email" and send Dave's
        // email as actualValue.
        assertEquals("email", requests.get(0).get("validationField").asText());
        assertEquals("dave@example.org", requests.get(0).get("actualValue").asText());
        verify(users).addUser(realm, "dave");
        verify(user).setAttribute("email", singletonList("dave@example.org"));
        verify(user).setAttribute("lastName", singletonList("Doe"));
        verify(user, never()).setAttribute(eq("username"), any());
        // Expected because REQUIRE_PASSWORD_UPDATE_AFTER_REGISTRATION is "true".
        verify(user).addRequiredAction(UserModel.RequiredAction.UPDATE_PASSWORD);
        verify(context).setUser(user);
        // The auth note marks the user as newly registered by the broker flow, and the context
        // must hold the new user before success.
        verify(authSession).setAuthNote(BROKER_REGISTERED_NEW_USER, "true");
        verify(context).success();
    }

    @Test
    void rejectedIdentityGetsTheNoAccessPage() {
        config.put(VALIDATION_FIELD, "email");
        config.put(VALIDATION_URL, url("/reject"));
        LoginFormsProvider form = mock(LoginFormsProvider.class);
        Response page = mock(Response.class);
        when(context.form()).thenReturn(form);
        // setError returns the same form so the call chain reaches createErrorPage, and failure is
        // then checked against that exact FORBIDDEN page.
        when(form.setError("noAccessMessage")).thenReturn(form);
        when(form.createErrorPage(Response.Status.FORBIDDEN)).thenReturn(page);

        authenticator().authenticateImpl(context, serializedCtx, brokerContext);

        // A refused identity must not create any user at all.
        verify(users, never()).addUser(any(), any());
        verify(context).failure(any(), eq(page));
        verify(context, never()).success();
    }

    @Test
    void userAttributeSendsTheConfiguredAttribute() {
        // In "user-attribute" mode, the field name comes from USER_ATTRIBUTE_FIELD, so the request
        // carries "lastName" and the value "Doe".
        config.put(VALIDATION_FIELD, "user-attribute");
        config.put(USER_ATTRIBUTE_FIELD, "lastName");
        config.put(VALIDATION_URL, url("/approve"));
        config.put(REQUIRE_PASSWORD_UPDATE_AFTER_REGISTRATION, "false");

        authenticator().authenticateImpl(context, serializedCtx, brokerContext);

        assertEquals("lastName", requests.get(0).get("validationField").asText());
        assertEquals("Doe", requests.get(0).get("actualValue").asText());
        // With the flag set to "false", no required action may be added.
        verify(user, never()).addRequiredAction(any(UserModel.RequiredAction.class));
        verify(context).success();
    }

    @Test
    void existingUserSkipsValidation() {
        config.put(VALIDATION_URL, url("/approve"));
        // When the EXISTING_USER_INFO note is present, the flow is expected to call attempted()
        // and skip the API, even though no VALIDATION_FIELD is set.
        when(authSession.getAuthNote(EXISTING_USER_INFO)).thenReturn("{\"existingUserId\":\"1\"}");

        authenticator().authenticateImpl(context, serializedCtx, brokerContext);

        verify(context).attempted();
        assertTrue(requests.isEmpty());
    }

    @Test
    void validationClosesItsConnectionToTheApi() throws Exception {
        // A plain socket with backlog 1 is used instead of the API server so the test can see
        // whether the client closes the connection after the answer.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Future<Integer> afterAnswer = Executors.newSingleThreadExecutor().submit(() -> {
                try (Socket socket = server.accept()) {
                    socket.setSoTimeout(3000);
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                    long length = 0;
                    // Reads header lines up to the blank line that ends them; substring(15) drops
                    // the 15 characters of "content-length:".
                    for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                        if (line.toLowerCase().startsWith("content-length:")) length = Long.parseLong(line.substring(15).trim());
                    }
                    // Skipping the body means the later read sees only what the client does after
                    // the answer.
                    in.skip(length);
                    // 204 carries no body by HTTP rules, so the client can finish the response
                    // without a Content-Length header.
                    socket.getOutputStream().write("HTTP/1.1 204 No Content\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    // -1 once the client has closed the connection; a kept connection times out instead
                    return in.read();
                }
            });
            config.put(VALIDATION_FIELD, "email");
            // This socket approves whatever it receives; the "/approve" path only keeps the URL in
            // the same form as the other tests.
            config.put(VALIDATION_URL, "http://127.0.0.1:" + server.getLocalPort() + "/approve");

            authenticator().authenticateImpl(context, serializedCtx, brokerContext);

            verify(context).success();
            // get() waits for the socket thread; a kept connection hits the 3000 ms timeout there
            // and get() throws instead of returning -1.
            assertEquals(-1, afterAnswer.get());
        }
    }

    private static String url(String path) {
        // Reads the port the OS assigned when the API was bound to port 0.
        return "http://127.0.0.1:" + api.getAddress().getPort() + path;
    }

    private static IdpCreateUserIfValidatedAuthenticator authenticator() {
        for (AuthenticatorFactory factory : ServiceLoader.load(AuthenticatorFactory.class)) {
            if ("idp-create-user-if-validated".equals(factory.getId())) {
                // The cast exposes authenticateImpl, which takes the serialized and brokered
                // contexts directly; a factory returning another type would throw
                // ClassCastException here.
                return (IdpCreateUserIfValidatedAuthenticator) factory.create(mock(KeycloakSession.class));
            }
        }
        throw new AssertionError("idp-create-user-if-validated is not registered");
    }
}
