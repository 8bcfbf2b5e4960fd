package com.telsaria.studio.backend.i;

import com.telsaria.studio.common.Pair;

import javax.annotation.Nullable;

/**
 * Gives the user and password for the premium repository, which come with a subscription.
 */
public interface CredentialsProvider {

    /**
     * @return user and password, or null without a valid subscription
     */
    @Nullable
    Pair<String, String> getRepositoryCredentials();
}
