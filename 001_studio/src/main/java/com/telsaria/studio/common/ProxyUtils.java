/*
 * Opens URL connections and builds Apache HttpClient credential providers from the JVM's
 * per-scheme proxy system properties, such as http.proxyHost or https.proxyHost. Both paths read
 * the same four properties for the scheme: proxyHost, proxyPort, proxyUser and proxyPassword. They
 * use the proxy only when the host, a numeric port and a user are all set; otherwise they fall
 * back to plain JVM or system defaults. openProxiedConnection also installs a JVM-wide default
 * Authenticator, so the proxy credentials stay in force after the call returns.
 */
package com.telsaria.studio.common;

import com.google.common.primitives.Ints;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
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

public class ProxyUtils {

    public static URLConnection openConnection(@Nonnull String urlString) throws MalformedURLException {
        URL url = new URL(urlString);
        return openProxiedConnection(url);
    }

    public static URLConnection openProxiedConnection(@Nonnull URL url) {
        try {
            String protocol = url.getProtocol();
            // Other schemes, such as file or jar, skip all proxy handling.
            if (StringUtils.isBlank(protocol) || !Arrays.asList("http", "https").contains(protocol)) {
                return url.openConnection();
            }
            String proxyHost = System.getProperty(protocol + ".proxyHost");
            String proxyPortStr = System.getProperty(protocol + ".proxyPort");
            // Ints.tryParse yields null for text like "80a", which turns proxying off instead of
            // failing.
            Integer proxyPort = StringUtils.isBlank(proxyPortStr) ? null : Ints.tryParse(proxyPortStr);
            String proxyUsername = System.getProperty(protocol + ".proxyUser");
            String proxyPassword = System.getProperty(protocol + ".proxyPassword");
            if (StringUtils.isNotBlank(proxyHost) && proxyPort != null && StringUtils.isNotBlank(proxyUsername)) {
                // Authenticator.setDefault replaces the default for the whole JVM, so the last
                // call wins.
                Authenticator.setDefault(new ProxyAuthenticator(proxyHost, proxyUsername, proxyPassword));
                Proxy proxy = new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress(proxyHost, proxyPort));
                return url.openConnection(proxy);
            } else {
                // Without a full proxy setup, the JVM's default proxy selection still applies to
                // this connection.
                return url.openConnection();
            }
        } catch (Throwable t) {
            // Any failure, including an IOException from openConnection, reaches the caller
            // unwrapped even though no checked exception is declared.
            throw rethrowUnchecked(t);
        }
    }

    public static CredentialsProvider getCredentialsFor(String url) {
        if (StringUtils.isBlank(url)) {
            return new SystemDefaultCredentialsProvider();
        }
        String trimUrl = url.trim();

        String protocol = null;
        if (trimUrl.startsWith("http:")) {
            protocol = "http";
        } else if (trimUrl.startsWith("https:")) {
            protocol = "https";
        }

        return protocol == null ? new SystemDefaultCredentialsProvider() : getProxyCredentials(protocol);
    }

    public static CredentialsProvider getProxyCredentials(String protocol) {
        CredentialsProvider credsProvider = new BasicCredentialsProvider();

        String proxyHost = System.getProperty(protocol + ".proxyHost");
        String proxyPortStr = System.getProperty(protocol + ".proxyPort");
        Integer port = StringUtils.isBlank(proxyPortStr) ? null : Ints.tryParse(proxyPortStr);
        String proxyUser = System.getProperty(protocol + ".proxyUser");
        String proxyPassword = System.getProperty(protocol + ".proxyPassword");
        if (StringUtils.isNotBlank(proxyHost) && port != null && StringUtils.isNotBlank(proxyUser)) {
            // AuthScope limits the credentials to that proxy host and port; a null password is
            // sent as "".
            credsProvider.setCredentials(new AuthScope(proxyHost, port),
                    new UsernamePasswordCredentials(proxyUser, StringUtils.defaultString(proxyPassword)));
        } else {
            credsProvider = new SystemDefaultCredentialsProvider();
        }

        return credsProvider;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write throw, and the method never
        // returns.
        throw (T) thrown;
    }
}
