/*
 * Sets the http proxy properties and opens a connection through ProxyUtils. It then asks the
 * default Authenticator for credentials twice: as the proxy, expecting the configured user and
 * password, and as the target server, expecting null.
 */
package com.telsaria.studio.common;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * A connection opened through the proxy that the http.proxy* properties name: the proxy's user and
 * password answer the proxy's own challenge, and no other server's.
 */
class ProxyUtilsTest {

    @AfterEach
    void clear() {
        // Clears all four properties and the default Authenticator after each test, so no later
        // test connects through this proxy or is handed its credentials.
        for (String key : new String[]{"proxyHost", "proxyPort", "proxyUser", "proxyPassword"}) {
            System.clearProperty("http." + key);
        }
        Authenticator.setDefault(null);
    }

    @Test
    void proxyCredentialsGoToTheProxyOnly() throws Exception {
        System.setProperty("http.proxyHost", "proxy.example");
        System.setProperty("http.proxyPort", "3128");
        System.setProperty("http.proxyUser", "joe");
        System.setProperty("http.proxyPassword", "secret");
        URL url = new URL("http://repo.example/artifact.jar");
        ProxyUtils.openProxiedConnection(url);

        // Asks with requestor type PROXY for the proxy's own host and port, as the proxy's
        // challenge would.
        PasswordAuthentication proxy = Authenticator.requestPasswordAuthentication("proxy.example", null, 3128,
                "http", "", "basic", url, Authenticator.RequestorType.PROXY);
        assertEquals("joe", proxy.getUserName());
        assertEquals("secret", new String(proxy.getPassword()));
        // The same credentials must not go to the repository host on port 80, which asks as
        // SERVER.
        assertNull(Authenticator.requestPasswordAuthentication("repo.example", null, 80,
                "http", "", "basic", url, Authenticator.RequestorType.SERVER));
    }
}
