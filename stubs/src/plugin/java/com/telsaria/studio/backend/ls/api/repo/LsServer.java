// Stands in for the licence server (LS) that LsRepo.Remote asks, which cannot be had: every request of
// the licence client goes through request(url) and none is made; connect refuses it as not reachable
// (ConnectException), so each LS call ends as a failure (Either.Left) and nothing is activated or decoded.
package com.telsaria.studio.backend.ls.api.repo;

import com.intellij.util.io.RequestBuilder;
import com.telsaria.studio.host.HostRefusedRequest;

import org.jetbrains.annotations.NotNull;

public final class LsServer {

    private LsServer() {
    }

    @NotNull
    public static RequestBuilder request(@NotNull String url) {
        return new HostRefusedRequest("Licence server not reachable: " + url);
    }
}
