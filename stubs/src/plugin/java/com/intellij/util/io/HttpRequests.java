// Stand-in for IntelliJ's com.intellij.util.io.HttpRequests (IDE platform, not in kotlin-compiler):
// only what ExternalConfigManager calls to download the studio configuration: request(url), a
// connect timeout and readString(indicator), done as a plain GET over java.net.
package com.intellij.util.io;

import com.intellij.openapi.progress.ProgressIndicator;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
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
        private int connectTimeout;

        private RequestBuilder(String url) {
            this.url = url;
        }

        @NotNull
        public RequestBuilder connectTimeout(int milliseconds) {
            this.connectTimeout = milliseconds;
            return this;
        }

        /**
         * The body as text, in the charset the response names (UTF-8 when none). An HTTP error
         * status throws an IOException; so does a cancelled indicator.
         */
        @NotNull
        public String readString(@Nullable ProgressIndicator indicator) throws IOException {
            if (indicator != null) {
                indicator.checkCanceled();
            }
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(connectTimeout);
            try {
                if (connection instanceof HttpURLConnection) {
                    int status = ((HttpURLConnection) connection).getResponseCode();
                    if (status >= 400) {
                        throw new IOException("Request failed with status " + status + ": " + url);
                    }
                }
                byte[] bytes;
                try (InputStream in = connection.getInputStream()) {
                    bytes = in.readAllBytes();
                }
                if (indicator != null) {
                    indicator.checkCanceled();
                }
                return new String(bytes, charsetOf(connection));
            } finally {
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
            }
        }

        private static Charset charsetOf(URLConnection connection) {
            String contentType = connection.getContentType();
            if (contentType != null) {
                for (String part : contentType.split(";")) {
                    String param = part.trim();
                    if (param.regionMatches(true, 0, "charset=", 0, 8)) {
                        try {
                            return Charset.forName(param.substring(8).replace("\"", "").trim());
                        } catch (IllegalArgumentException ignored) {
                            // an unknown charset name falls back to UTF-8
                        }
                    }
                }
            }
            return StandardCharsets.UTF_8;
        }
    }
}
