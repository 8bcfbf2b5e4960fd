package com.telsaria.studio.backend.license;

import com.telsaria.studio.backend.licensecommon.SubscriptionFileError;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.Studio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * The studio's subscription as read from the subscription info file in the configuration
 * directory. A subscription is accepted only after its file is verified against the vendor's key,
 * and this build holds no such key: so no file is ever accepted, there is no subscription ID and
 * no premium repository credentials, and online activation always refuses.
 */
public class SubscriptionManager {

    /**
     * System property: "on" makes the license UDP broadcast log its errors.
     */
    public static final String STUDIO_SUBS_LOG = "studio.subs.log";

    public static final String SUBSCRIPTION_INFO_FILE = "subscription.info";

    private final String locationId = UUID.randomUUID().toString();

    protected Path getSubscriptionInfoPath() {
        return Studio.getConfPath().resolve(SUBSCRIPTION_INFO_FILE);
    }

    public SubscriptionFileError checkSubscriptionInfoFile() {
        if (!Files.exists(getSubscriptionInfoPath())) {
            return SubscriptionFileError.FILE_NOT_FOUND;
        }
        // The file cannot be verified without the vendor's key.
        return SubscriptionFileError.INVALID_SUBSCRIPTION;
    }

    /**
     * Returns the ID of a verified subscription, so null in this build.
     */
    @Nullable
    public String getSubscriptionID() {
        return checkSubscriptionInfoFile() == SubscriptionFileError.NO_ERROR ? readSubscriptionID() : null;
    }

    @Nullable
    private String readSubscriptionID() {
        try {
            String id = new String(Files.readAllBytes(getSubscriptionInfoPath())).trim();
            return id.isEmpty() ? null : id;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Identifies this running studio to the other studios that broadcast the same subscription.
     */
    public String getLocationId() {
        return locationId;
    }

    /**
     * The premium repository user and password are the two parts of the subscription ID split on
     * "-". Without a verified subscription there are none.
     */
    @Nullable
    public Pair<String, String> getPremiumRepoCredentials() {
        String subscriptionID = getSubscriptionID();
        if (subscriptionID == null) {
            return null;
        }
        String[] split = subscriptionID.split("-");
        if (split.length != 2) {
            return null;
        }
        return new Pair<>(split[0], split[1]);
    }

    /**
     * Returns null on success, else the error text. The activation server is not reachable from
     * this build, so activation always fails and nothing is written.
     */
    @Nullable
    public String activateOnline(String serialNumber) {
        return "Online activation is not available: the activation server cannot be reached.";
    }

    public void removeSubscription() throws IOException {
        Files.deleteIfExists(getSubscriptionInfoPath());
    }
}
