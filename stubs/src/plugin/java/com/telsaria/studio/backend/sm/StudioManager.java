// Stands in for the plug-in's licence-server client, which no file of the tree holds and whose server
// cannot be had. It always refuses: a subscription is accepted only once the licence server has
// verified it, so none is ever held, every activation and check fails, a trial request is refused
// (TrialRequestException), removing one removes nothing, a licence server's answer decodes to no
// subscription, and the licence error is
// FILE_NOT_FOUND without a subscription file in the host's config folder and INVALID_FILE with one.
// It names this installation by this machine's host name and the user who runs the IDE.
package com.telsaria.studio.backend.sm;

import com.telsaria.studio.backend.license.ActivationResult;
import com.telsaria.studio.backend.licensing.LicenseErrorCode;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.util.Pair;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.jetbrains.annotations.Nullable;

public class StudioManager {
    public static final String DEBUG_PROPERTY = "studio.license.debug";
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    public static final String SUBSCRIPTION_FILE = "subscription.info";
    /** The system property that names other licence-server addresses (LsApiSettings). */
    public static final String STUDIO_LS_API = "studio.ls.api";

    public static StudioManager getInstance() {
        return ServiceManager.getService(StudioManager.class);
    }

    @Nullable
    public SubscriptionInfo getSubscriptionInfo() {
        return null;
    }

    public ActivationResult activate(String licenseKey) {
        return ActivationResult.SERVER_NOT_RESPOND;
    }

    public void saveSubscription() {
    }

    public boolean checkSubscription(boolean silent) {
        return false;
    }

    public LicenseErrorCode getLicenseError() {
        return Files.exists(Paths.get(PathManager.getConfigPath(), SUBSCRIPTION_FILE))
                ? LicenseErrorCode.INVALID_FILE : LicenseErrorCode.FILE_NOT_FOUND;
    }

    @Nullable
    public String getActivationKey() {
        return null;
    }

    /** The key that identifies this installation to the licence server: none is made here. */
    public String getSubscriptionKey() {
        return "";
    }

    /** This machine's host name; null where the machine's name cannot be found. */
    @Nullable
    public String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public String getUserName() {
        return System.getProperty("user.name");
    }

    public void onTrialExpired() {
    }

    @Nullable
    public String getCurrentSubscriptionSid() {
        return null;
    }

    @Nullable
    public SubscriptionInfo getCurrentSubscription() {
        return null;
    }

    public ActivationResult activateSubscription(String sid) {
        return ActivationResult.SERVER_NOT_RESPOND;
    }

    public Pair<String, SubscriptionInfo> requestTrialSubscription() throws TrialRequestException {
        throw new TrialRequestException("The licence server cannot be reached");
    }

    public void removeSubscription() {
    }

    /** A licence server's answer is never verified here, so it decodes to no subscription. */
    @Nullable
    public SubscriptionInfo decodeSubscriptionInfo(String content) {
        return null;
    }
}
