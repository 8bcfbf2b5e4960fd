// Stand-in for IntelliJ's com.intellij.util.io.HttpRequests (IDE platform, not in kotlin-compiler):
// written from the callers, which build a GET request for a URL, set its connect timeout and read
// the answer as a string.
package com.intellij.util.io;

import com.intellij.openapi.progress.ProgressIndicator;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HttpRequests {

    private HttpRequests() {
    }

    @NotNull
    public static RequestBuilder request(@NotNull String url) {
        return new RequestBuilder(url);
    }

    public static final class RequestBuilder {
        private final String url;
        private int connectTimeout = -1;

        private RequestBuilder(String url) {
            this.url = url;
        }

        @NotNull
        public RequestBuilder connectTimeout(int value) {
            this.connectTimeout = value;
            return this;
        }

        @NotNull
        public String readString(@Nullable ProgressIndicator indicator) throws IOException {
            URLConnection connection = new URL(url).openConnection();
            if (connectTimeout >= 0) {
                connection.setConnectTimeout(connectTimeout);
            }
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code >= 400) {
                    throw new IOException("Request failed with status " + code + ": " + url);
                }
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
    }
}
