// Stand-in for IntelliJ's com.intellij.util.io.HttpRequests (IDE platform, not in kotlin-compiler):
// the request forms the callers use (GET through request(url), POST through post(url, contentType)),
// done over java.net's HttpURLConnection: the builder (RequestBuilder) sets timeouts, headers and the
// connection tuner, connect hands the open request (Request) to the caller's processor, and an HTTP
// error status throws HttpStatusException unless the caller turned that off.
package com.intellij.util.io;

import com.intellij.openapi.progress.ProgressIndicator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HttpRequests {

    private HttpRequests() {
    }

    /** An open request: its connection, the response to read, the body to write (POST). */
    public interface Request {
        @NotNull
        String getURL();

        @NotNull
        URLConnection getConnection() throws IOException;

        @NotNull
        InputStream getInputStream() throws IOException;

        @NotNull
        Reader getReader() throws IOException;

        @NotNull
        Reader getReader(@Nullable ProgressIndicator indicator) throws IOException;

        @NotNull
        String readString() throws IOException;

        @NotNull
        String readString(@Nullable ProgressIndicator indicator) throws IOException;

        byte[] readBytes(@Nullable ProgressIndicator indicator) throws IOException;

        @NotNull
        File saveToFile(@NotNull File file, @Nullable ProgressIndicator indicator) throws IOException;

        void write(@NotNull String data) throws IOException;

        void write(byte[] data) throws IOException;
    }

    @FunctionalInterface
    public interface RequestProcessor<T> {
        T process(@NotNull Request request) throws IOException;
    }

    @FunctionalInterface
    public interface ConnectionTuner {
        void tune(@NotNull URLConnection connection) throws IOException;
    }

    /** An HTTP error status of a response. */
    public static class HttpStatusException extends IOException {
        private final int statusCode;
        private final String url;

        public HttpStatusException(@NotNull String message, int statusCode, @NotNull String url) {
            super(message);
            this.statusCode = statusCode;
            this.url = url;
        }

        public int getStatusCode() {
            return statusCode;
        }

        @NotNull
        public String getUrl() {
            return url;
        }
    }

    @NotNull
    public static RequestBuilder request(@NotNull String url) {
        return new Builder(url, null);
    }

    @NotNull
    public static RequestBuilder request(@NotNull com.intellij.util.Url url) {
        return request(url.toExternalForm());
    }

    /** A POST of a body of the given content type (the caller writes it through Request.write). */
    @NotNull
    public static RequestBuilder post(@NotNull String url, @Nullable String contentType) {
        return new Builder(url, contentType == null ? "" : contentType);
    }

    private static final class Builder extends RequestBuilder {
        private String url;
        private final String postContentType;
        private int connectTimeout = 10_000;
        private int readTimeout = 60_000;
        private String userAgent;
        private String accept;
        private boolean gzip = true;
        private boolean throwStatusCodeException = true;
        private ConnectionTuner tuner;

        Builder(String url, String postContentType) {
            this.url = url;
            this.postContentType = postContentType;
        }

        @NotNull
        @Override
        public RequestBuilder connectTimeout(int value) {
            connectTimeout = value;
            return this;
        }

        @NotNull
        @Override
        public RequestBuilder readTimeout(int value) {
            readTimeout = value;
            return this;
        }

        @NotNull
        @Override
        public RequestBuilder userAgent(@Nullable String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        @NotNull
        @Override
        public RequestBuilder productNameAsUserAgent() {
            // Sends a fixed user-agent string, unlike IntelliJ, whose productNameAsUserAgent
            // builds the agent from the running IDE's product information.
            return userAgent("CUBA Studio");
        }

        @NotNull
        @Override
        public RequestBuilder accept(@Nullable String mimeType) {
            accept = mimeType;
            return this;
        }

        @NotNull
        @Override
        public RequestBuilder gzip(boolean value) {
            gzip = value;
            return this;
        }

        @NotNull
        @Override
        public RequestBuilder forceHttps(boolean forceHttps) {
            if (forceHttps && url.startsWith("http:")) {
                url = "https:" + url.substring("http:".length());
            }
            return this;
        }

        @NotNull
        @Override
        public RequestBuilder throwStatusCodeException(boolean shouldThrow) {
            throwStatusCodeException = shouldThrow;
            return this;
        }

        @NotNull
        @Override
        public RequestBuilder tuner(@Nullable ConnectionTuner tuner) {
            this.tuner = tuner;
            return this;
        }

        @Override
        public <T> T connect(@NotNull RequestProcessor<T> processor) throws IOException {
            OpenRequest request = new OpenRequest(this);
            try {
                return processor.process(request);
            } finally {
                request.close();
            }
        }
    }

    private static final class OpenRequest implements Request {
        private final Builder builder;
        private URLConnection connection;

        OpenRequest(Builder builder) {
            this.builder = builder;
        }

        @NotNull
        @Override
        public String getURL() {
            return builder.url;
        }

        @NotNull
        @Override
        public URLConnection getConnection() throws IOException {
            if (connection == null) {
                // Opens through java.net's own handling, with the JVM's default proxy selector and
                // trust store and HttpURLConnection's built-in redirect following; IntelliJ's
                // HttpRequests instead applies the IDE's proxy and certificate settings and
                // follows redirects itself up to a limit.
                URLConnection c = new URL(builder.url).openConnection();
                c.setConnectTimeout(builder.connectTimeout);
                c.setReadTimeout(builder.readTimeout);
                if (builder.userAgent != null) {
                    c.setRequestProperty("User-Agent", builder.userAgent);
                }
                if (builder.accept != null) {
                    c.setRequestProperty("Accept", builder.accept);
                }
                if (builder.gzip) {
                    c.setRequestProperty("Accept-Encoding", "gzip");
                }
                if (builder.postContentType != null && c instanceof HttpURLConnection) {
                    ((HttpURLConnection) c).setRequestMethod("POST");
                    c.setDoOutput(true);
                    if (!builder.postContentType.isEmpty()) {
                        c.setRequestProperty("Content-Type", builder.postContentType);
                    }
                }
                if (builder.tuner != null) {
                    builder.tuner.tune(c);
                }
                connection = c;
            }
            return connection;
        }

        private void checkStatus() throws IOException {
            URLConnection c = getConnection();
            if (builder.throwStatusCodeException && c instanceof HttpURLConnection) {
                int status = ((HttpURLConnection) c).getResponseCode();
                if (status >= 400) {
                    throw new HttpStatusException("Request failed with status " + status + ": " + builder.url, status, builder.url);
                }
            }
        }

        @NotNull
        @Override
        public InputStream getInputStream() throws IOException {
            checkStatus();
            URLConnection c = getConnection();
            InputStream in = c.getInputStream();
            return "gzip".equalsIgnoreCase(c.getContentEncoding()) ? new GZIPInputStream(in) : in;
        }

        @NotNull
        @Override
        public Reader getReader() throws IOException {
            return getReader(null);
        }

        @NotNull
        @Override
        public Reader getReader(@Nullable ProgressIndicator indicator) throws IOException {
            if (indicator != null) {
                indicator.checkCanceled();
            }
            return new InputStreamReader(getInputStream(), charsetOf(getConnection()));
        }

        @NotNull
        @Override
        public String readString() throws IOException {
            return readString(null);
        }

        @NotNull
        @Override
        public String readString(@Nullable ProgressIndicator indicator) throws IOException {
            return new String(readBytes(indicator), charsetOf(getConnection()));
        }

        @Override
        public byte[] readBytes(@Nullable ProgressIndicator indicator) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = getInputStream()) {
                copy(in, out, indicator);
            }
            return out.toByteArray();
        }

        @NotNull
        @Override
        public File saveToFile(@NotNull File file, @Nullable ProgressIndicator indicator) throws IOException {
            File parent = file.getParentFile();
            if (parent != null) {
                Files.createDirectories(parent.toPath());
            }
            try (InputStream in = getInputStream(); OutputStream out = Files.newOutputStream(file.toPath())) {
                copy(in, out, indicator);
            }
            return file;
        }

        @Override
        public void write(@NotNull String data) throws IOException {
            write(data.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void write(byte[] data) throws IOException {
            URLConnection c = getConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(data);
            }
        }

        void close() {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }

        /**
         * This only checks the indicator for cancellation between blocks of up to 8192 bytes and
         * sets no text or fraction on it, unlike IntelliJ, whose copy also reports the transfer's
         * progress.
         */
        private static void copy(InputStream in, OutputStream out, ProgressIndicator indicator) throws IOException {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                if (indicator != null) {
                    indicator.checkCanceled();
                }
                out.write(buffer, 0, n);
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
