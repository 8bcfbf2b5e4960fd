/*
 * Application-level facade over StudioManager for licensing. It decides whether the studio counts
 * as licensed, builds an HTML summary of the subscription, and activates, resets or loads the
 * license. Activation, reset and loading are each followed by ThreadContextCleaner.cleanup in a
 * finally block, whatever the outcome. Caught failures are logged only when the StudioManager
 * debug system property is "on".
 */
package com.telsaria.studio.backend.su;

import com.telsaria.studio.backend.lc.ActivationResult;
import com.telsaria.studio.backend.lc.LicenseStatus;
import com.telsaria.studio.backend.lc.ThreadContextCleaner;
import com.telsaria.studio.backend.lc.LicenseType;
import com.telsaria.studio.backend.msg.UtilResourceBundle;
import com.telsaria.studio.backend.sm.StudioManager;
import com.telsaria.studio.backend.sm.SubscriptionInfo;
import com.telsaria.studio.backend.sm.DefaultStudioException;
import com.telsaria.studio.backend.sm.WrappedStudioException;
import com.telsaria.studio.backend.broadcast.LicenseState;
import com.telsaria.studio.backend.util.license.ConcurrentLicense;
import com.telsaria.studio.backend.util.license.ConcurrentLicenseImpl;
import com.telsaria.studio.backend.util.license.StateChange;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Pair;
import com.intellij.util.io.HttpRequests;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppStudioUtils {

    private final static Logger logger = Logger.getInstance(AppStudioUtils.class);

    private StudioManager studioManager;

    public AppStudioUtils() {
        this.studioManager = StudioManager.getInstance();
    }

    public static AppStudioUtils getInstance() {
        return ServiceManager.getService(AppStudioUtils.class);
    }

    /**
     * Static and using StudioManager.getInstance directly, so it works without the service
     * instance. A NO_ERROR status is licensed outright when not in multiple mode. In multiple mode
     * it first tries to move to the default mode, running the post action only when a real state
     * change is produced; it then counts as licensed unless the resulting state is AUTO_LIMITED or
     * MANUAL_LIMITED. An expired trial triggers handleTrialExpiration, and that case and every
     * other status return false.
     */
    public static boolean isLicensed() {
        StudioManager studioManager = StudioManager.getInstance();
        LicenseStatus licenseStatus = studioManager.getLicenseStatus();
        ConcurrentLicense concurrentLicense = ConcurrentLicenseImpl.getInstance();

        if (licenseStatus == LicenseStatus.NO_ERROR) {
            if (concurrentLicense.isMultipleMode()) {
                StateChange stateChange = concurrentLicense.createStateChangeToDefaultMode();
                if (stateChange.isStateChange()) {
                    stateChange.executePostAction();
                }

                LicenseState licenseState = concurrentLicense.getCurrentState();
                return licenseState != LicenseState.AUTO_LIMITED && licenseState != LicenseState.MANUAL_LIMITED;
            } else {
                return true;
            }
        } else if (licenseStatus == LicenseStatus.TRIAL_SUBSCRIPTION_EXPIRED) {
            studioManager.handleTrialExpiration();
        }

        return false;
    }

    /**
     * Picks the license type and an HTML summary whose lines are joined by "<br/>". No
     * subscription, or an expired or revoked trial, gives FREE with the SI.attr6 message. An
     * active trial gives TRIAL with its expiration date. Anything else is COMMERCIAL, with
     * licensee, expiration date and masked serial. Dates use yyyy-MM-dd in an English locale, so
     * they don't vary with the default locale.
     */
    public Pair<LicenseType, StringBuilder> getSubscriptionInfo() {
        StringBuilder licenseInfo = new StringBuilder();

        SubscriptionInfo subscriptionInfo = studioManager.getSubscriptionInfo();
        LicenseType licenseType;
        if (subscriptionInfo == null) {
            licenseType = LicenseType.FREE;
            licenseInfo.append(UtilResourceBundle.message("SI.attr6"));
        } else if (subscriptionInfo.isTrial()) {
            if (!(subscriptionInfo.isExpired() || subscriptionInfo.isRevoked())) {
                licenseType = LicenseType.TRIAL;
                licenseInfo.append(UtilResourceBundle.message("SI.attr7"))
                        .append("<br/>")
                        .append(UtilResourceBundle.message("SI.attr2"))
                        .append(": ")
                        .append(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(subscriptionInfo.getExpirationDate()));
            } else {
                licenseType = LicenseType.FREE;
                licenseInfo.append(UtilResourceBundle.message("SI.attr6"));
            }
        } else {
            licenseType = LicenseType.COMMERCIAL;
            licenseInfo.append(UtilResourceBundle.message("SI.attr1"))
                    .append(": ")
                    .append(subscriptionInfo.getLicensee())
                    .append("<br/>")
                    .append(UtilResourceBundle.message("SI.attr2"))
                    .append(": ")
                    .append(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(subscriptionInfo.getExpirationDate()))
                    .append("<br/>")
                    .append(UtilResourceBundle.message("SI.attr5"))
                    .append(": ")
                    .append(maskSerialNumber(subscriptionInfo));

            // Expired takes precedence over revoked, so at most one status line is appended.
            if (subscriptionInfo.isExpired()) {
                licenseInfo.append("<br/>")
                        .append(UtilResourceBundle.message("SI.attr4"));
            } else if (subscriptionInfo.isRevoked()) {
                licenseInfo.append("<br/>")
                        .append(UtilResourceBundle.message("SI.attr8"));
            }
        }

        return Pair.create(licenseType, licenseInfo);
    }

    /**
     * Keeps only the text before the first hyphen, so "ABCD-1234-5678" becomes "ABCD&ndash;***".
     * The entity is used because the summary is HTML.
     */
    private String maskSerialNumber(SubscriptionInfo subscriptionInfo) {
        String serialNumber = subscriptionInfo.getSerialNumber();
        if (StringUtils.isBlank(serialNumber)) {
            return "";
        }
        String[] numberParts = serialNumber.split("-");
        // Reached for a serial made only of hyphens such as "--", because split drops trailing
        // empty strings and leaves no parts.
        if (numberParts.length == 0) {
            return "";
        }
        return numberParts[0] + "&ndash;***";
    }

    public ActivationResult activateLicense(String serialKey) {
        // Activation runs on its own thread so the wait can be bounded at 15000 ms. Interruption,
        // an error thrown by activation, or a timeout all yield ACTIVATION_FAILED instead of an
        // exception.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Future<ActivationResult> resultFuture = executorService.submit(() -> studioManager.activate(serialKey));
        try {
            return resultFuture.get(15000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            logError(e);
            return ActivationResult.ACTIVATION_FAILED;
        } finally {
            // Runs on the calling thread once the wait ends, whether activation succeeded, failed
            // or timed out.
            ThreadContextCleaner.cleanup();
        }
    }

    /**
     * An IOException from the reset reaches the caller, but the thread-context cleanup still runs
     * first.
     */
    public void resetLicense() throws IOException {
        try {
            studioManager.resetLicense();
        } finally {
            ThreadContextCleaner.cleanup();
        }
    }

    @Nullable
    public Pair<String, SubscriptionInfo> loadSubscriptionInfo() throws DefaultStudioException, WrappedStudioException {
        try {
            return studioManager.loadSubscriptionInfo();
        } catch (Exception e) {
            if (isForbiddenResponse(e)) {
                throw new DefaultStudioException();
            } else {
                logError(e);
                throw new WrappedStudioException(e);
            }
        } finally {
            ThreadContextCleaner.cleanup();
        }
    }

    /**
     * True only for an HttpRequests.HttpStatusException with status 403; other HTTP errors and
     * non-HTTP exceptions give false.
     */
    private static boolean isForbiddenResponse(Exception e) {
        return e instanceof HttpRequests.HttpStatusException
                && ((HttpRequests.HttpStatusException) e).getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN;
    }

    public @NotNull LicenseStatus getLicenseStatus() {
        return studioManager.getLicenseStatus();
    }

    private void logError(Exception e) {
        // Any value other than "on", including an unset property, means the exception is dropped
        // without a trace.
        if ("on".equals(System.getProperty(StudioManager.DEBUG_PROPERTY))) {
            logger.warn(ExceptionUtils.getStackTrace(e));
        }
    }
}
