// Stand-in for IntelliJ's com.intellij.util.io.RequestBuilder (IDE platform, not in kotlin-compiler):
// the settings of an HTTP request before it is made (see HttpRequests), then connect hands the open
// request to the caller; readString, readBytes and saveToFile are connect with the usual reading.
package com.intellij.util.io;

import com.intellij.openapi.progress.ProgressIndicator;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RequestBuilder {

    @NotNull
    public abstract RequestBuilder connectTimeout(int value);

    @NotNull
    public abstract RequestBuilder readTimeout(int value);

    @NotNull
    public abstract RequestBuilder userAgent(@Nullable String userAgent);

    @NotNull
    public abstract RequestBuilder productNameAsUserAgent();

    @NotNull
    public abstract RequestBuilder accept(@Nullable String mimeType);

    @NotNull
    public abstract RequestBuilder gzip(boolean value);

    @NotNull
    public abstract RequestBuilder forceHttps(boolean forceHttps);

    @NotNull
    public abstract RequestBuilder throwStatusCodeException(boolean shouldThrow);

    @NotNull
    public abstract RequestBuilder tuner(@Nullable HttpRequests.ConnectionTuner tuner);

    public abstract <T> T connect(@NotNull HttpRequests.RequestProcessor<T> processor) throws IOException;

    /** The body as text, in the charset the response names (UTF-8 when none); a cancelled indicator throws. */
    @NotNull
    public String readString(@Nullable ProgressIndicator indicator) throws IOException {
        return connect(request -> request.readString(indicator));
    }

    public byte[] readBytes(@Nullable ProgressIndicator indicator) throws IOException {
        return connect(request -> request.readBytes(indicator));
    }

    @NotNull
    public File saveToFile(@NotNull File file, @Nullable ProgressIndicator indicator) throws IOException {
        return connect(request -> request.saveToFile(file, indicator));
    }
}
