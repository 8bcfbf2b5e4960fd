/*
 * Wraps the injected StudioManager with helpers for the plugin's licence code.
 * getSubscriptionDescription turns the current subscription into a licence type and an HTML
 * summary, and getLicenseType reuses it. activate and checkSubscription each run their
 * StudioManager call on a new single-thread executor and wait at most 15 seconds. The remaining
 * instance methods pass straight through to the field. The static helpers use
 * StudioManager.getInstance() instead of the injected field. Failures caught here are logged only
 * when the StudioManager debug system property is "on".
 */
package com.telsaria.studio.backend.su;

import com.telsaria.studio.backend.license.ActivationResult;
import com.telsaria.studio.backend.licensing.LicenseErrorCode;
import com.telsaria.studio.backend.licensing.LicenseType;
import com.telsaria.studio.backend.msg.UtilResourceBundle;
import com.telsaria.studio.backend.sm.StudioManager;
import com.telsaria.studio.backend.sm.SubscriptionInfo;
import com.telsaria.studio.backend.sm.TrialRequestException;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.util.Pair;

import java.io.IOException;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppStudioUtils {
    private static final Logger log = LoggerFactory.getLogger(AppStudioUtils.class);

    /**
     * Every instance method calls this object; the static methods below never touch it.
     */
    private StudioManager studioManager;

    public AppStudioUtils(StudioManager studioManager) {
        this.studioManager = studioManager;
    }

    /**
     * Returns the instance that the IntelliJ service manager holds for this class.
     */
    public static AppStudioUtils getInstance() {
        return ServiceManager.getService(AppStudioUtils.class);
    }

    /**
     * Chooses the licence type and builds the matching HTML text in one pass. No subscription
     * gives FREE with message SI.attr6. An expired or disabled trial also gives FREE with
     * SI.attr6. An active trial gives TRIAL with SI.attr7 and the expiry date. Any non-trial
     * subscription gives COMMERCIAL with licensee, expiry and masked key. Lines are joined with
     * "<br/>". The caller gets the live StringBuilder and may append more to it.
     */
    public Pair<LicenseType, StringBuilder> getSubscriptionDescription() {
        StringBuilder sb = new StringBuilder();
        LicenseType licenseType;

        SubscriptionInfo subscriptionInfo = studioManager.getSubscriptionInfo();
        if (subscriptionInfo == null) {
            licenseType = LicenseType.FREE;
            sb.append(UtilResourceBundle.message("SI.attr6"));
        } else if (subscriptionInfo.isTrial()) {
            // Expiry is tested before the disabled flag, so an expired trial is FREE whether or
            // not it is also disabled.
            if (subscriptionInfo.isExpired()) {
                licenseType = LicenseType.FREE;
                sb.append(UtilResourceBundle.message("SI.attr6"));
            } else {
                if (subscriptionInfo.isDisabled()) {
                    licenseType = LicenseType.FREE;
                    sb.append(UtilResourceBundle.message("SI.attr6"));
                } else {
                    licenseType = LicenseType.TRIAL;
                    sb.append(UtilResourceBundle.message("SI.attr7"))
                            .append("<br/>")
                            .append(UtilResourceBundle.message("SI.attr2")).append(": ").append(StudioManager.DATE_FORMAT.format(subscriptionInfo.getExpirationDate()));
                }
            }
        } else {
            licenseType = LicenseType.COMMERCIAL;
            sb.append(UtilResourceBundle.message("SI.attr1")).append(": ").append(subscriptionInfo.getLicensee())
                    .append("<br/>")
                    .append(UtilResourceBundle.message("SI.attr2")).append(": ").append(StudioManager.DATE_FORMAT.format(subscriptionInfo.getExpirationDate()))
                    .append("<br/>")
                    .append(UtilResourceBundle.message("SI.attr5")).append(": ").append(getMaskedKey(subscriptionInfo));
            // Expired takes precedence over disabled: an expired and disabled commercial
            // subscription gets only the SI.attr4 line, not SI.attr8.
            if (subscriptionInfo.isExpired()) {
                sb.append("<br/>").append(UtilResourceBundle.message("SI.attr4"));
            } else {
                if (subscriptionInfo.isDisabled()) {
                    sb.append("<br/>").append(UtilResourceBundle.message("SI.attr8"));
                }
            }
        }
        return Pair.create(licenseType, sb);
    }

    /**
     * Shows only the first dash-separated segment of the key. For example "ABCD-EFGH-IJKL" gives
     * "ABCD&ndash;***". A blank key gives an empty string.
     */
    private String getMaskedKey(SubscriptionInfo subscriptionInfo) {
        String activationKey = subscriptionInfo.getActivationKey();
        if (StringUtils.isBlank(activationKey)) {
            return "";
        } else {
            String[] parts = activationKey.split("-");
            // Reached for a non-blank key made only of dashes: "---".split("-") drops every
            // trailing empty string and returns a zero-length array.
            if (parts.length == 0) {
                return "";
            } else {
                return parts[0] + "&ndash;***";
            }
        }
    }

    /**
     * Runs studioManager.activate on a fresh single-thread executor so that the wait can be
     * bounded.
     */
    public ActivationResult activate(String licenseKey) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Future<ActivationResult> future = executorService.submit(() -> studioManager.activate(licenseKey));

        try {
            // Waits at most 15 seconds. An interrupt, an exception thrown by
            // studioManager.activate, or a timeout all become ACTIVATION_FAILED, and the cause is
            // logged only in debug mode.
            return future.get(15000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            logException(e);
            return ActivationResult.ACTIVATION_FAILED;
        }
    }

    /**
     * Checks a licence server's answer: one that decodes to no subscription is invalid.
     */
    public ActivationResult checkLicense(String content) {
        return studioManager.decodeSubscriptionInfo(content) != null
                ? ActivationResult.SUCCESS : ActivationResult.INVALID_SUBSCRIPTION;
    }

    @NotNull
    public LicenseType getLicenseType() {
        // Builds the whole description text only to read the licence type from it, so both always
        // agree.
        return getSubscriptionDescription().first;
    }

    /**
     * Asks the licence server for a trial subscription: its key and the subscription.
     */
    public Pair<String, SubscriptionInfo> requestTrialSubscription() throws TrialRequestException {
        return studioManager.requestTrialSubscription();
    }

    public void removeSubscription() {
        studioManager.removeSubscription();
    }

    public void saveSubscription() throws IOException {
        studioManager.saveSubscription();
    }

    /**
     * Runs the subscription check, waiting at most 15 seconds for the result.
     *
     * @return the result of the check, or false if it failed or timed out
     */
    public boolean checkSubscription() {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Future<Boolean> future = executorService.submit(() -> studioManager.checkSubscription(false));

        try {
            // Same 15-second bound as activate. Any interrupt, exception or timeout is reported as
            // false, which callers cannot tell apart from a failed check.
            return future.get(15000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            logException(e);
            return false;
        }
    }

    @NotNull
    public LicenseErrorCode getLicenseError() {
        LicenseErrorCode licenseError = studioManager.getLicenseError();
        return licenseError;
    }

    @Nullable
    public String getActivationKey() {
        return studioManager.getActivationKey();
    }

    /**
     * The subscription that the licence client holds, or null when it holds none.
     */
    @Nullable
    public static SubscriptionInfo getLicenseInfo() {
        return StudioManager.getInstance().getSubscriptionInfo();
    }

    /**
     * Delegates to isLicenseValid, so it gives the same answer and has the same side effect.
     */
    public static boolean b() {
        return isLicenseValid();
    }

    /**
     * True only for NO_ERROR. Any other error code gives false. For TRIAL_SUBSCRIPTION_EXPIRED it
     * also calls onTrialExpired first, so every call that meets an expired trial triggers that
     * call again.
     */
    public static boolean isLicenseValid() {
        StudioManager sm = StudioManager.getInstance();
        LicenseErrorCode licenseError = sm.getLicenseError();
        if (licenseError == LicenseErrorCode.NO_ERROR) {
            return true;
        } else if (licenseError == LicenseErrorCode.TRIAL_SUBSCRIPTION_EXPIRED) {
            sm.onTrialExpired();
        }
        return false;
    }

    public void logException(Exception e){
        // Logs the full stack trace only when the debug property equals "on" exactly. Otherwise
        // the exception is dropped without a trace.
        if ("on".equals(System.getProperty(StudioManager.DEBUG_PROPERTY))) {
            log.error(ExceptionUtils.getStackTrace(e));
        }
    }
}
