/*
 * Opens URL connections and builds Apache HttpClient credential providers from the JVM proxy
 * system properties for http and https (proxyHost, proxyPort, proxyUser, proxyPassword). Both
 * paths use a proxy only when the host, a numeric port and a user are all set. Otherwise
 * openConnection makes a plain connection and the credential methods return a
 * SystemDefaultCredentialsProvider.
 */
package com.telsaria.studio.common;

import com.google.common.primitives.Ints;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.SystemDefaultCredentialsProvider;

public class HttpRequestHelper {

    public static URLConnection openConnection(@Nonnull String url) throws IOException {
        return openConnection(new URL(url));
    }

    public static URLConnection openConnection(@Nonnull URL url) throws IOException {
        final String urlProtocol = url.getProtocol();
        URLConnection conn;
        // Only http and https look up proxy settings; a "file" or "ftp" URL opens directly.
        if (!StringUtils.isBlank(urlProtocol) && Arrays.asList("http", "https").contains(urlProtocol)) {
            final String host = System.getProperty(urlProtocol + ".proxyHost");
            final String portStr = System.getProperty(urlProtocol + ".proxyPort");
            // A port value that is not a number, such as "80a", parses to null, and that disables
            // the proxy.
            final Integer port = StringUtils.isBlank(portStr) ? null : Ints.tryParse(portStr);
            final String user = System.getProperty(urlProtocol + ".proxyUser");
            final String pass = System.getProperty(urlProtocol + ".proxyPassword");

            if (StringUtils.isNotBlank(host) && port != null && StringUtils.isNotBlank(user)) {
                // The default Authenticator is set for the whole JVM. It replaces any earlier one
                // and also answers authentication prompts for other connections. A null password
                // is sent as an empty one.
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(user, pass == null ? new char[0] : pass.toCharArray());
                    }
                });
                conn = url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port)));
            } else {
                conn = url.openConnection();
            }
        } else {
            conn = url.openConnection();
        }
        return conn;
    }

    public static CredentialsProvider createCredentialProvider(String url) {
        if (StringUtils.isBlank(url)) {
            return new SystemDefaultCredentialsProvider();
        }
        String urlHost = url.trim();
        String urlProtocol = null;
        if (urlHost.startsWith("http:")) {
            urlProtocol = "http";
        } else if (urlHost.startsWith("https:")) {
            urlProtocol = "https";
        }

        return urlProtocol == null ? new SystemDefaultCredentialsProvider() : createCredentialProviderByUrlProtocol(urlProtocol);
    }

    public static CredentialsProvider createCredentialProviderByUrlProtocol(String urlProtocol) {
        // Credentials are scoped to the proxy host and port only, so they are offered to the proxy
        // and not to the target server.
        BasicCredentialsProvider cp = new BasicCredentialsProvider();
        final String host = System.getProperty(urlProtocol + ".proxyHost");
        final String portStr = System.getProperty(urlProtocol + ".proxyPort");
        final Integer port = StringUtils.isBlank(portStr) ? null : Ints.tryParse(portStr);
        final String user = System.getProperty(urlProtocol + ".proxyUser");
        final String pass = System.getProperty(urlProtocol + ".proxyPassword");

        if (StringUtils.isNotBlank(host) && port != null && StringUtils.isNotBlank(user)) {
            cp.setCredentials(new AuthScope(host, port), new UsernamePasswordCredentials(user, StringUtils.defaultString(pass)));
        } else {
            return new SystemDefaultCredentialsProvider();
        }

        return cp;
    }
 }
