/*
 * Turns address strings into HttpHost values and wraps them in an OpenSearch transport over Apache
 * HttpClient 5 with a Jackson JSON mapper. parseHost produces the hosts that createTransport
 * takes. createTransport sets credentials only when a username is given and applies one request
 * config as the client default.
 */
package com.veldevel.ocp.service.integration;

import java.net.URI;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.core5.http.HttpHost;
import org.opensearch.client.json.jackson.JacksonJsonpMapper;
import org.opensearch.client.transport.httpclient5.ApacheHttpClient5Transport;
import org.opensearch.client.transport.httpclient5.ApacheHttpClient5TransportBuilder;

/**
 * Builds OpenSearch transports over Apache HttpClient 5.
 */
public final class OpenSearchClientFactory {

    private static final int DEFAULT_PORT = 9200;

    private OpenSearchClientFactory() {
    }

    /**
     * Parses host:port or scheme://host:port; the scheme defaults to http and the port to 9200.
     */
    public static HttpHost parseHost(String address) {
        URI uri = URI.create(address.contains("://") ? address : "http://" + address);
        return new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort() < 0 ? DEFAULT_PORT : uri.getPort());
    }

    /**
     * Uses basic auth when a username is given, and the request config as the client's default.
     */
    public static ApacheHttpClient5Transport createTransport(HttpHost[] hosts, String username, String password,
            RequestConfig requestConfig) {
        return ApacheHttpClient5TransportBuilder.builder(hosts)
            .setMapper(new JacksonJsonpMapper())
            .setHttpClientConfigCallback(httpClientBuilder -> {
                if (username != null) {
                    BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                    // An AuthScope with a null host and port -1 matches any host and port, so the
                    // same credentials go to every node.
                    credentialsProvider.setCredentials(new AuthScope(null, -1),
                        new UsernamePasswordCredentials(username, password.toCharArray()));
                    httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                }
                return httpClientBuilder.setDefaultRequestConfig(requestConfig);
            })
            .build();
    }

}
