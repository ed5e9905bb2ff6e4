/*
 * Runs logins through the authenticator that ServiceLoader finds under the id "http-web-hook",
 * using mocked user, realm and flow context, and checks the HTTP notification it sends. A loopback
 * HttpServer on a port the OS picks records each request's path and JSON body in static lists,
 * which are cleared before every test. Tests check the body fields, that a 204 answer fails the
 * flow with INTERNAL_ERROR, and that each login posts to the endpoint in its own config. A raw
 * socket test checks that the connection is closed after the answer.
 */
package it.eng.digitalenabler.idm.keycloak.auth.webhook;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.authentication.Authenticator;
import org.keycloak.authentication.AuthenticatorFactory;
import org.keycloak.models.AuthenticatorConfigModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

/**
 * Logins through the authenticator that Keycloak finds, notifying a sink on 127.0.0.1
 */
class KeykloackWebHookTest {

	/**
	 * The sink: answers 204 on paths ending with "/refuse", 200 elsewhere
	 */
	private static HttpServer sink;

	/**
	 * Path and JSON body of each notification the sink received
	 */
	private static final List<String> paths = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Synchronized because the sink's handler adds entries on a server thread while the test
	 * thread reads them.
	 */
	private static final List<JsonNode> bodies = Collections.synchronizedList(new ArrayList<>());

	@BeforeAll
	static void startSink() throws Exception {
		// Port 0 lets the OS pick a free port; login(String) later reads the real one through
		// getAddress().getPort().
		sink = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		sink.createContext("/", exchange -> {
			paths.add(exchange.getRequestURI().getPath());
			bodies.add(new ObjectMapper().readTree(exchange.getRequestBody()));
			// Length -1 sends no response body. "/refuse" and "/x/refuse" get 204 and "/hook" gets
			// 200, so one sink serves both the success and failure tests.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("/refuse") ? 204 : 200, -1);
			exchange.close();
		});
		sink.start();
	}

	@AfterAll
	static void stopSink() {
		sink.stop(0);
	}

	@BeforeEach
	void clearSink() {
		// The lists are static and shared by every test, so they are emptied here to let each test
		// see only its own requests.
		paths.clear();
		bodies.clear();
	}

	@Test
	void loginNotifiesTheSinkAndSucceeds() {
		AuthenticationFlowContext context = login("/hook");

		// Comparing the whole list checks both the path and that exactly one notification was
		// sent.
		assertEquals(Arrays.asList("/hook"), paths);
		JsonNode body = bodies.get(0);
		assertEquals("user-id", body.get("id").asText());
		assertEquals("bob", body.get("username").asText());
		assertEquals("bob@example.org", body.get("email").asText());
		assertEquals("realm-id", body.get("realm").asText());
		verify(context).success();
	}

	@Test
	void sinkAnsweringOtherThan200FailsTheLogin() {
		AuthenticationFlowContext context = login("/refuse");

		verify(context).failure(AuthenticationFlowError.INTERNAL_ERROR);
		verify(context, never()).success();
	}

	@Test
	void eachLoginNotifiesTheEndpointOfItsOwnConfig() {
		login("/hook-demo");
		login("/hook-demo2");

		// The order matters: each login's request is recorded before that login returns, so the
		// two config endpoints appear in call order.
		assertEquals(Arrays.asList("/hook-demo", "/hook-demo2"), paths);
	}

	@Test
	void loginClosesItsConnectionToTheSink() throws Exception {
		// A plain socket with backlog 1 is used instead of the sink so the test can see whether
		// the client closes the connection after the answer.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Future<Integer> afterAnswer = Executors.newSingleThreadExecutor().submit(() -> {
				try (Socket socket = server.accept()) {
					socket.setSoTimeout(3000);
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
					long length = 0;
					// Reads header lines up to the blank line that ends them.
					for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
						// substring(15) drops the 15 characters of "content-length:", so
						// "Content-Length: 78" gives 78.
						if (line.toLowerCase().startsWith("content-length:")) length = Long.parseLong(line.substring(15).trim());
					}
					// Skipping the body means the later read sees only what the client does after
					// the answer.
					in.skip(length);
					// Content-Length 0 marks the answer as complete without closing, so a client
					// that kept the connection would leave it open.
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					// -1 once the client has closed the connection; a kept connection times out instead
					return in.read();
				}
			});

			verify(login(server.getLocalPort(), "/hook")).success();
			// get() waits for the socket thread; a kept connection hits the 3000 ms timeout there
			// and get() throws instead of returning -1.
			assertEquals(-1, afterAnswer.get());
		}
	}

	private static AuthenticationFlowContext login(String path) {
		return login(sink.getAddress().getPort(), path);
	}

	/**
	 * Runs bob's login in a realm whose step names the given path on 127.0.0.1 as its endpoint
	 */
	private static AuthenticationFlowContext login(int port, String path) {
		AuthenticatorConfigModel config = new AuthenticatorConfigModel();
		// "http-endpoint" carries the full URL, so port and path together choose where the
		// notification goes.
		config.setConfig(Collections.singletonMap("http-endpoint", "http://127.0.0.1:" + port + path));
		UserModel user = mock(UserModel.class);
		when(user.getId()).thenReturn("user-id");
		when(user.getUsername()).thenReturn("bob");
		when(user.getEmail()).thenReturn("bob@example.org");
		RealmModel realm = mock(RealmModel.class);
		when(realm.getId()).thenReturn("realm-id");
		// The realm name is stubbed, but the tests expect the body's realm field to hold the id
		// "realm-id".
		when(realm.getName()).thenReturn("demo");

		AuthenticationFlowContext context = mock(AuthenticationFlowContext.class);
		when(context.getAuthenticatorConfig()).thenReturn(config);
		when(context.getUser()).thenReturn(user);
		when(context.getRealm()).thenReturn(realm);
		// The mocked context is returned so callers can verify whether success or failure was
		// called.
		authenticator().authenticate(context);
		return context;
	}

	private static Authenticator authenticator() {
		// ServiceLoader reads the service registrations on the test classpath, so a missing
		// registration ends in the AssertionError below.
		for (AuthenticatorFactory factory : ServiceLoader.load(AuthenticatorFactory.class)) {
			if ("http-web-hook".equals(factory.getId())) {
				return factory.create(mock(KeycloakSession.class));
			}
		}
		throw new AssertionError("http-web-hook is not registered");
	}
}
