package com.telsaria.studio.intellij.account.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.account.auth.OAuthDataStoreService;
import com.telsaria.studio.intellij.account.data.entity.OAuthData;
import com.telsaria.studio.intellij.account.data.service.AccountDataRepository;
import com.telsaria.studio.intellij.account.data.service.StoreDataRepository;
import com.telsaria.studio.intellij.account.util.StoreAuthenticationException;

import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The account client that plugin.xml declares: a store request by a subscription key goes through its store API
 * and executor to the store server, which is not reachable, so the account finds no subscription; nobody is signed in.
 * A sign-in kept from an earlier run counts as signed in, but its token cannot be refreshed without the store's
 * client credentials, which are not held, so no profile is had; logging out forgets it. A sign-in through the browser
 * is refused and its local redirect server (the OAuth callback's Jetty) is stopped again.
 */
@Tag("ide")
class AccountServiceTest {
    private static final String SID = "0a1b2c3d-4e5f-6071-8293-a4b5c6d7e8f9";

    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void theStoreServerIsNotReached() throws Exception {
        Files.write(projectDir.resolve("settings.gradle"), "rootProject.name = 'demo'\n".getBytes(StandardCharsets.UTF_8));
        new PluginHost(projectDir, root);

        ConnectException refused = assertThrows(ConnectException.class,
                () -> StoreDataRepository.Companion.getInstance().getLicenseSubscriptionInfo(SID));
        assertTrue(refused.getMessage().contains("store server is not reachable"), refused.getMessage());

        AccountService account = AccountService.getInstance();
        assertNull(account.getSubscriptionInfoBySid(SID));
        assertFalse(account.isLoggedIn());
    }

    @Test
    void aKeptSignInGetsNoProfileAndIsForgottenOnLogout() throws Exception {
        Files.write(projectDir.resolve("settings.gradle"), "rootProject.name = 'demo'\n".getBytes(StandardCharsets.UTF_8));
        new PluginHost(projectDir, root);
        // the refresh token that an earlier sign-in left in the IDE's password safe
        OAuthDataStoreService.Companion.getInstance().saveOAuthData(new OAuthData(null, "kept-refresh-token", 0L, Set.of()));

        AccountService account = AccountService.getInstance();
        try {
            assertTrue(account.isLoggedIn());
            StoreAuthenticationException refused = assertThrows(StoreAuthenticationException.class,
                    () -> AccountDataRepository.Companion.getInstance().getMarketplaceProfile());
            assertTrue(refused.getMessage().contains("client credentials are not held"), refused.getMessage());
            assertNull(account.getMarketplaceProfile());
        } finally {
            account.logOut();
        }
        assertFalse(account.isLoggedIn());
        assertNull(OAuthDataStoreService.Companion.getInstance().loadOAuthData().getRefreshToken());
    }

    @Test
    void aRefusedSignInStopsItsRedirectServer() throws Exception {
        Files.write(projectDir.resolve("settings.gradle"), "rootProject.name = 'demo'\n".getBytes(StandardCharsets.UTF_8));
        PluginHost host = new PluginHost(projectDir, root);
        Set<Thread> before = Thread.getAllStackTraces().keySet();

        AccountService account = AccountService.getInstance();
        // on the Swing thread, as the IDE runs the sign-in action
        SwingUtilities.invokeAndWait(() -> account.logInViaBrowser(host.getProject(), null));

        assertFalse(account.isLoggedIn());
        // the redirect server's threads (Jetty's pool, named qtp...) end once it is stopped
        Set<Thread> left = Set.of();
        for (int i = 0; i < 50; i++) {
            left = Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> t.getName().startsWith("qtp") && !before.contains(t)).collect(Collectors.toSet());
            if (left.isEmpty()) {
                break;
            }
            Thread.sleep(100);
        }
        assertTrue(left.isEmpty(), "the redirect server still runs: " + left);
    }
}
