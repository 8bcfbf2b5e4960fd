// Stands in for the account client's AccountService (026/027 intellij/account/service/AccountService.kt
// and AccountServiceImpl.kt, kept out), the part that logs in to the store server and asks it for
// the marketplace profile and subscriptions. It always refuses: never logged in, no profile, no
// subscription found for any sid (the server cannot be reached). Called members only.
package com.telsaria.studio.intellij.account.service;

import com.telsaria.studio.intellij.account.data.entity.BasicSubscriptionInfo;
import com.telsaria.studio.intellij.account.data.entity.MarketplaceProfile;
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
}
