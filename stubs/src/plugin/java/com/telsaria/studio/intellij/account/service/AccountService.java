// Stands in for the account client's AccountService (026/027 intellij/account/service/AccountService.kt
// and AccountServiceImpl.kt, kept out), the part that logs in to the store server and asks it for
// the marketplace profile and subscriptions. It always refuses: never logged in, no profile, no
// subscription found for any sid (the server cannot be reached). Called members only.
package com.telsaria.studio.intellij.account.service;

import com.telsaria.studio.intellij.account.data.entity.BasicSubscriptionInfo;
import com.telsaria.studio.intellij.account.data.entity.MarketplaceProfile;
import com.telsaria.studio.intellij.account.util.ServerUnavailableException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AccountService {
    private static final AccountService INSTANCE = new AccountService();

    @NotNull
    public static AccountService getInstance() {
        return INSTANCE;
    }

    public boolean isLoggedIn() {
        return false;
    }

    @Nullable
    public MarketplaceProfile getMarketplaceProfile() {
        return null;
    }

    @Nullable
    public String getSubscriptionIdBySid(@NotNull String sid) {
        return null;
    }

    @Nullable
    public BasicSubscriptionInfo getSubscriptionInfoBySid(@NotNull String sid) {
        return null;
    }

    /**
     * The login fails: the server cannot be reached. Told to the callback, else shown.
     */
    public void logInViaBrowser(@Nullable Project project, @Nullable LoginCallback callback) {
        ServerUnavailableException error = new ServerUnavailableException();
        if (callback != null) {
            callback.onError(error);
        } else {
            Messages.showErrorDialog(project, error.getMessage(), "Sign In Failed");
        }
    }

    public void logInViaBrowser(@Nullable Project project) {
        logInViaBrowser(project, null);
    }

    /**
     * No one is logged in, so there is no profile to show: says so.
     */
    public void showUserInfoDialog(@Nullable Project project) {
        Messages.showInfoMessage(project, "You are not signed in.", "User Profile");
    }

    @Nullable
    public String getTrialAddonDownloadLink(@NotNull String addonId) {
        return null;
    }

    /**
     * No one is logged in, so there is nothing to log out of.
     */
    public void logOut() {
    }
}
