/*
 * Wraps StudioManager for subscription handling: it decides whether the product may be used,
 * builds an HTML summary of the current subscription, and runs activation and subscription refresh
 * on a background thread with a 15 second limit. activate, deactivate and validateSubscription
 * each call SubscriptionListener.fireStateChanged in a finally block, so listeners are notified
 * whether the call succeeds, fails or times out. Errors are reduced to result codes or message
 * strings, with stack traces logged only in debug mode.
 */
package com.telsaria.studio.backend.su;

import com.telsaria.studio.backend.license.ActivationResult;
import com.telsaria.studio.backend.license.LicenseErrorCode;
import com.telsaria.studio.backend.license.SubscriptionListener;
import com.telsaria.studio.backend.license.LicenseType;
import com.telsaria.studio.backend.msg.UtilResourceBundle;
import com.telsaria.studio.backend.sm.StudioManager;
import com.telsaria.studio.backend.sm.SubscriptionInfo;
import com.telsaria.studio.backend.um.TransportState;
import com.telsaria.studio.backend.util.license.ConcurrentLicense;
import com.telsaria.studio.backend.util.license.ConcurrentLicenseImpl;
import com.telsaria.studio.backend.util.license.StateChange;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Pair;
import com.intellij.util.io.HttpRequests;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppStudioUtils {

    public static final String UNKNOWN_ERROR = "Unknown error";

    private static final com.intellij.openapi.diagnostic.Logger LOG = Logger.getInstance(AppStudioUtils.class);

    private StudioManager studioManager;

    public AppStudioUtils(StudioManager studioManager) {
        this.studioManager = studioManager;
    }

    public static AppStudioUtils getInstance() {
        return ServiceManager.getService(AppStudioUtils.class);
    }

    /**
     * Licensed only when StudioManager reports NO_ERROR; in multiple mode the concurrent license
     * may first switch back to default mode, and the instance then counts as licensed unless its
     * state is AUTO_LIMITED or MANUAL_LIMITED.
     */
    public static boolean isLicensed() {
        StudioManager manager = StudioManager.getInstance();
        LicenseErrorCode licenseErrorCode = manager.getLicenseErrorCode();
        ConcurrentLicense concurrentLicense = ConcurrentLicenseImpl.getInstance();
        if (licenseErrorCode == LicenseErrorCode.NO_ERROR) {
            if (!concurrentLicense.isMultipleMode()) {
                return true;
            }
            // The post action runs only when a state change was actually produced, before the
            // current state is read below, so that read reflects any switch just made.
            StateChange stateChange = concurrentLicense.createStateChangeToDefaultMode();
            if (stateChange.isStateChange()) {
                stateChange.executePostAction();
            }
            TransportState currentState = concurrentLicense.getCurrentState();
            return currentState != TransportState.AUTO_LIMITED && currentState != TransportState.MANUAL_LIMITED;
        }
        // Every other error code returns false; only an expired trial also triggers the manager's
        // trial handling.
        if (licenseErrorCode == LicenseErrorCode.TRIAL_SUBSCRIPTION_EXPIRED) {
            manager.handleTrialExpired();
        }
        return false;
    }

    /**
     * Returns the license type with an HTML fragment built from resource messages joined by <br/>;
     * no subscription and expired or blocked trials all show as FREE, and a commercial
     * subscription adds a note for expired, or otherwise blocked.
     */
    public Pair<LicenseType, StringBuilder> getSubscriptionDescription() {
        SubscriptionInfo info = SubscriptionInfo.getCurrent();
        StringBuilder sb = new StringBuilder();
        LicenseType type;

        if (info == null) {
            type = LicenseType.FREE;
            sb.append(UtilResourceBundle.message("SI.attr6"));
        } else if (info.isTrial()) {
            if (info.isExpired() || info.isBlocked()) {
                type = LicenseType.FREE;
                sb.append(UtilResourceBundle.message("SI.attr6"));
            } else {
                type = LicenseType.TRIAL;
                sb.append(UtilResourceBundle.message("SI.attr7"))
                        .append("<br/>").append(UtilResourceBundle.message("SI.attr2")).append(": ")
                        .append(StudioManager.DATE_FORMAT.format(info.getExpirationDate()));
            }
        } else {
            type = LicenseType.COMMERCIAL;
            sb
                    .append(UtilResourceBundle.message("SI.attr1")).append(": ").append(info.getLicensee())
                    .append("<br/>").append(UtilResourceBundle.message("SI.attr2")).append(": ")
                    .append(StudioManager.DATE_FORMAT.format(info.getExpirationDate()))
                    .append("<br/>").append(UtilResourceBundle.message("SI.attr5")).append(": ").append(maskLicenseNumber(info));

            if (info.isExpired()) {
                sb.append("<br/>").
                        append(UtilResourceBundle.message("SI.attr4"));
            } else if (info.isBlocked()) {
                sb.append("<br/>").
                        append(UtilResourceBundle.message("SI.attr8"));
            }
        }
        return Pair.create(type, sb);
    }

    private String maskLicenseNumber(SubscriptionInfo info) {
        String s = info.getLicenseKey();
        if (StringUtils.isBlank(s))
            return "";
        String[] parts = s.split("-");
        if (parts.length == 0)
            return "";
        // Keeps only the text before the first hyphen, so "AB12-CD34-EF56" becomes
        // "AB12&ndash;***"; a key made only of hyphens splits to an empty array and yields "".
        return parts[0] + "&ndash;***";
    }

    public ActivationResult activate(String code) {
        Callable<ActivationResult> activateTask = () -> studioManager.activate(code);
        // Each call creates a new single-thread executor; the wait is bounded at 15 seconds, and a
        // timeout, an interrupt or an exception thrown by the activation all map to
        // ACTIVATION_FAILED.
        Future<ActivationResult> futureResult = Executors.newSingleThreadExecutor().submit(activateTask);
        try {
            return futureResult.get(15, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            logError(e);
            return ActivationResult.ACTIVATION_FAILED;
        } finally {
            SubscriptionListener.fireStateChanged();
        }
    }

    /**
     * Exceptions from deactivate propagate to the caller, and listeners are still notified.
     */
    public void deactivate() throws IOException {
        try {
            studioManager.deactivate();
        } finally {
            SubscriptionListener.fireStateChanged();
        }
    }

    @Nullable
    public String validateSubscription() {
        // Only whether the refresh completes matters here; the pair it returns is discarded.
        Callable<Pair<Boolean, SubscriptionInfo>> activateTask = () -> studioManager.refreshSubscription(false);
        Future<Pair<Boolean, SubscriptionInfo>> futureResult = Executors.newSingleThreadExecutor().submit(activateTask);
        try {
            futureResult.get(15, TimeUnit.SECONDS);
            return null;
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            // A 403 HTTP status thrown inside the task arrives as the ExecutionException cause and
            // gets its own message; a timeout has no such cause and falls through to
            // UNKNOWN_ERROR.
            if (e.getCause() instanceof HttpRequests.HttpStatusException && ((HttpRequests.HttpStatusException) e.getCause()).getStatusCode() == 403) {
                return UtilResourceBundle.message("SI.attr9");
            } else {
                logError(e);
                return UNKNOWN_ERROR;
            }
        } finally {
            SubscriptionListener.fireStateChanged();
        }
    }

    /**
     * Only returns StudioManager's current license error code.
     */
    public @NotNull LicenseErrorCode checkSubscriptionInfoFile() {
        LicenseErrorCode result = studioManager.getLicenseErrorCode();

        return result;
    }

    public @Nullable
    String getLastError() {
        return studioManager.getLastError();
    }

    // Stack traces are logged only when the debug system property is set to "on"
    public void logError(Exception e) {
        if ("on".equals(System.getProperty(StudioManager.DEBUG_PROPERTY))) {
            LOG.warn(ExceptionUtils.getStackTrace(e));
        }
    }
}
