// Stand-in for IntelliJ's com.intellij.util.net.HttpConfigurable (not in kotlin-compiler): the IDE's
// HTTP proxy settings. The host has none of its own: a URL goes through a proxy when the JVM's
// default ProxySelector names one for it, and connections are opened through that selector.
package com.intellij.util.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class HttpConfigurable {
    private static final HttpConfigurable INSTANCE = new HttpConfigurable();

    public static HttpConfigurable getInstance() {
        return INSTANCE;
    }

    public boolean isHttpProxyEnabledForUrl(@NotNull String url) {
        ProxySelector selector = ProxySelector.getDefault();
        if (selector == null) {
            return false;
        }
        try {
            List<Proxy> proxies = selector.select(URI.create(url));
            return proxies.stream().anyMatch(p -> p.type() != Proxy.Type.DIRECT);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @NotNull
    public HttpURLConnection openHttpConnection(@NotNull String location) throws IOException {
        return (HttpURLConnection) new URL(location).openConnection();
    }
}
