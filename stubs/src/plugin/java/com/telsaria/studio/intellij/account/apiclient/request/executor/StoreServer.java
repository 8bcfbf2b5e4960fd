// Stands in for the store's account server (sign-in tokens, marketplace profile, trial add-ons, subscriptions by
// sid) that RequestExecutor asks, which cannot be had: every request of the account client goes through request(url)
// or post(url, contentType) and none is made; connect refuses it as not reachable (ConnectException), so each store
// call fails and no token, profile, subscription or download link is ever obtained.
package com.telsaria.studio.intellij.account.apiclient.request.executor;

import com.intellij.util.io.HttpRequests;
import com.intellij.util.io.RequestBuilder;

import java.io.IOException;
import java.net.ConnectException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StoreServer {

    private StoreServer() {
    }

    @NotNull
    public static RequestBuilder request(@NotNull String url) {
        return new Refused(url);
    }

    @NotNull
    public static RequestBuilder post(@NotNull String url, @Nullable String contentType) {
        return new Refused(url);
    }

    private static final class Refused extends RequestBuilder {
        private final String url;

        Refused(String url) {
            this.url = url;
        }

        @NotNull
        @Override
        public RequestBuilder connectTimeout(int value) {
            return this;
        }

        @NotNull
        @Override
        public RequestBuilder readTimeout(int value) {
            return this;
        }

        @NotNull
        @Override
        public RequestBuilder userAgent(@Nullable String userAgent) {
            return this;
        }

        @NotNull
        @Override
        public RequestBuilder productNameAsUserAgent() {
            return this;
        }

        @NotNull
        @Override
        public RequestBuilder accept(@Nullable String mimeType) {
            return this;
        }

        @NotNull
        @Override
        public RequestBuilder gzip(boolean value) {
            return this;
        }

        @NotNull
        @Override
        public RequestBuilder forceHttps(boolean forceHttps) {
            return this;
        }

        @NotNull
        @Override
        public RequestBuilder throwStatusCodeException(boolean shouldThrow) {
            return this;
        }

        @NotNull
        @Override
        public RequestBuilder tuner(@Nullable HttpRequests.ConnectionTuner tuner) {
            return this;
        }

        @Override
        public <T> T connect(@NotNull HttpRequests.RequestProcessor<T> processor) throws IOException {
            throw new ConnectException("Connection refused: the store server is not reachable: " + url);
        }
    }
}
