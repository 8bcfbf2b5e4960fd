// A request to a server that cannot be had, which the stand-ins of the licence server (LsServer) and the store's
// account server (StoreServer) hand out: its settings are taken and ignored, and connect refuses it as not
// reachable (ConnectException) with the stand-in's message, so no request is ever made.
package com.telsaria.studio.host;

import com.intellij.util.io.HttpRequests;
import com.intellij.util.io.RequestBuilder;

import java.io.IOException;
import java.net.ConnectException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HostRefusedRequest extends RequestBuilder {
    private final String refusal;

    /** A request that connect refuses with the given message. */
    public HostRefusedRequest(@NotNull String refusal) {
        this.refusal = refusal;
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
        throw new ConnectException(refusal);
    }
}
