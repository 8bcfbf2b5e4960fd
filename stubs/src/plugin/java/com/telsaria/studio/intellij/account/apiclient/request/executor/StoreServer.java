// Stands in for the store's account server (sign-in tokens, marketplace profile, trial add-ons, subscriptions by
// sid) that RequestExecutor asks, which cannot be had: every request of the account client goes through request(url)
// or post(url, contentType) and none is made; connect refuses it as not reachable (ConnectException), so each store
// call fails and no token, profile, subscription or download link is ever obtained.
package com.telsaria.studio.intellij.account.apiclient.request.executor;

import com.intellij.util.io.RequestBuilder;
import com.telsaria.studio.host.HostRefusedRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StoreServer {

    private StoreServer() {
    }

    @NotNull
    public static RequestBuilder request(@NotNull String url) {
        return new HostRefusedRequest("Connection refused: the store server is not reachable: " + url);
    }

    @NotNull
    public static RequestBuilder post(@NotNull String url, @Nullable String contentType) {
        return new HostRefusedRequest("Connection refused: the store server is not reachable: " + url);
    }
}
