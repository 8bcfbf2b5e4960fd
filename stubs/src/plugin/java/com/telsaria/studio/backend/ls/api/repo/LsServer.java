// Stands in for the licence server (LS) that LsRepo.Remote asks, which cannot be had: every request of
// the licence client goes through request(url) and none is made; connect refuses it as not reachable
// (ConnectException), so each LS call ends as a failure (Either.Left) and nothing is activated or decoded.
package com.telsaria.studio.backend.ls.api.repo;

import com.intellij.util.io.HttpRequests;
import com.intellij.util.io.RequestBuilder;

import java.io.IOException;
import java.net.ConnectException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LsServer {

    private LsServer() {
    }

    @NotNull
    public static RequestBuilder request(@NotNull String url) {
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
            throw new ConnectException("Licence server not reachable: " + url);
        }
    }
}
