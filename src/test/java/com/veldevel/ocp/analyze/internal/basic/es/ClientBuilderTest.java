/*
 * Tests ClientBuilder in two ways: connecting to the in-process node with two address forms, and
 * sending Basic credentials. For the credentials check, a JDK HttpServer on a free local port
 * answers in place of OpenSearch.
 */
package com.veldevel.ocp.analyze.internal.basic.es;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.veldevel.ocp.analyze.test.OpenSearchNode;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch.generic.Requests;
import org.opensearch.client.opensearch.generic.Response;

class ClientBuilderTest {

    @Test
    void connectsToEveryAddressForm() throws Exception {
        OpenSearchClient client = new OpenSearchClient(new ClientBuilder()
            .addresses("http://" + OpenSearchNode.address(), OpenSearchNode.address())
            .buildTransport());
        // The expected string must equal the version the in-process node runs.
        assertEquals("2.19.6", client.info().version().number());
    }

    /** Answers 401 with a Basic challenge until the request carries credentials. */
    @Test
    void sendsBasicAuthWhenChallenged() throws Exception {
        // Every request's Authorization header is recorded, including null for a request sent
        // without one.
        List<String> authorizations = new ArrayList<>();
        // Port 0 lets the system pick a free port, read back from server.getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            authorizations.add(authorization);
            if (authorization == null) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
            }
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(authorization == null ? 401 : 200, -1);
            exchange.close();
        });
        server.start();
        try {
            OpenSearchClient client = new OpenSearchClient(new ClientBuilder()
                .addresses("127.0.0.1:" + server.getAddress().getPort())
                .auth("analyst", "secret")
                .buildTransport());
            try (Response response = client.generic().execute(Requests.builder().method("GET").endpoint("/").build())) {
                assertEquals(200, response.getStatus());
            }
            String expected = "Basic " + Base64.getEncoder().encodeToString("analyst:secret".getBytes(StandardCharsets.UTF_8));
            // Only the last request is checked, since earlier ones may have gone out before the
            // challenge was answered. The expected header is "Basic " and the Base64 of
            // user:password.
            assertEquals(expected, authorizations.get(authorizations.size() - 1));
        } finally {
            server.stop(0);
        }
    }

}
