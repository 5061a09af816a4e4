/*
 * Collects OpenSearch host addresses and credentials through chained setters, then hands them with
 * fixed short timeouts to OpenSearchClientFactory to create an Apache HttpClient 5 transport. Call
 * addresses and auth before buildTransport, since it reads whatever the fields hold at that
 * moment.
 */
package com.veldevel.ocp.analyze.internal.basic.es;

import com.veldevel.ocp.service.integration.OpenSearchClientFactory;

import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.util.Timeout;
import org.opensearch.client.transport.httpclient5.ApacheHttpClient5Transport;

public class ClientBuilder {
	/**
	 * Limits connecting and waiting for a pooled connection to 2 seconds each, and waiting for a
	 * response to 5 seconds.
	 */
	private static final RequestConfig ANALYZE_REQUEST_CONFIG = RequestConfig.custom()
		.setConnectTimeout(Timeout.ofSeconds(2))
		.setConnectionRequestTimeout(Timeout.ofSeconds(2))
		.setResponseTimeout(Timeout.ofSeconds(5))
		.build();

	private HttpHost[] addresses;
	private String username;
	private String password;

	public ClientBuilder addresses(String... addresses) {
		this.addresses = toHosts(addresses);
		return this;
	}

	public ClientBuilder auth(String username, String password) {
		this.username = username;
		this.password = password;
		return this;
	}

	/**
	 * Keeps input order, so ret[i] is the parsed form of addresses[i].
	 */
	static HttpHost[] toHosts(String[] addresses) {
		HttpHost[] ret = new HttpHost[addresses.length];
		for (int i = 0; i < addresses.length; i++) {
			ret[i] = OpenSearchClientFactory.parseHost(addresses[i]);
		}
		return ret;
	}

	public ApacheHttpClient5Transport buildTransport() {
		return OpenSearchClientFactory.createTransport(addresses, username, password, ANALYZE_REQUEST_CONFIG);
	}

}
