/*
 * Wraps StudioManager for license checks, subscription summaries and activation. checkLicense
 * turns the license status into a yes/no answer and triggers StudioManager's expiry handlers.
 * getSubscriptionDetails renders the subscription as a license type plus an HTML fragment of
 * localized lines. The activation and refresh methods call StudioManager and then release
 * ActivationHelper in a finally block, and activation failures become ACTIVATION_FAILED with the
 * stack trace logged only in debug mode.
 */
package com.telsaria.studio.backend.su;

import com.telsaria.studio.backend.trial.ActivationHelper;
import com.telsaria.studio.backend.trial.ActivationResult;
import com.telsaria.studio.backend.trial.LicenseInfo;
import com.telsaria.studio.backend.trial.LicenseType;
import com.telsaria.studio.backend.msg.UtilResourceBundle;
import com.telsaria.studio.backend.sm.StudioManager;
import com.telsaria.studio.backend.sm.SubscriptionInfo;
import com.telsaria.studio.backend.util.license.newImpl.StudioLicenseStateManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Pair;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppStudioUtils {
    private static final Logger logger = Logger.getInstance(AppStudioUtils.class);

    /**
     * Looked up once when the service instance is created, whereas the static methods below call
     * StudioManager.getInstance() on each use.
     */
    private final StudioManager studioManager = StudioManager.getInstance();

    public static AppStudioUtils getInstance() {
        return ServiceManager.getService(AppStudioUtils.class);
    }

    /**
     * Only NO_ERROR can yield true, and then only when studio features are available. The two
     * expiry statuses first notify StudioManager, and every other status returns false without
     * side effects.
     */
    public static boolean checkLicense() {
        StudioManager sm = StudioManager.getInstance();
        switch (sm.getLicenseStatus()) {
            case NO_ERROR: {
                return StudioLicenseStateManager.getStudioFeaturesAvailable();
            }
            case TRIAL_SUBSCRIPTION_EXPIRED: {
                sm.onTrialSubscriptionExpired();
                break;
            }
            case SUBSCRIPTION_EXPIRED: {
                // This is the last case, so without a break it still leaves the switch and reaches
                // the shared false return.
                sm.onSubscriptionExpired();
            }
        }
        return false;
    }

    /**
     * A missing subscription and an expired or suspended trial both count as FREE, and a valid
     * trial shows its expiry date. Any non-trial subscription is COMMERCIAL whatever its state,
     * with an expired or suspended note appended; lines are joined by <br/>.
     */
    public Pair<LicenseType, StringBuilder> getSubscriptionDetails() {
        StringBuilder sb = new StringBuilder();
        LicenseType licenseType;
        SubscriptionInfo subscriptionInfo = studioManager.getSubscriptionInfo();
        if (subscriptionInfo == null) {
            licenseType = LicenseType.FREE;
            sb.append(UtilResourceBundle.message("SI.attr6"));
        } else if (subscriptionInfo.isTrial()) {
            if (subscriptionInfo.isExpired() || subscriptionInfo.isSuspended()) {
                licenseType = LicenseType.FREE;
                sb.append(UtilResourceBundle.message("SI.attr6"));
            } else {
                licenseType = LicenseType.TRIAL;
                // A fixed pattern and English locale keep the date text the same whatever the
                // user's locale is.
                sb.append(UtilResourceBundle.message("SI.attr7"))
                        .append("<br/>")
                        .append(UtilResourceBundle.message("SI.attr2")).append(": ")
                        .append(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                                .format(subscriptionInfo.getExpirationDate()));
            }
        } else {
            licenseType = LicenseType.COMMERCIAL;
            sb.append(UtilResourceBundle.message("SI.attr1")).append(": ")
                    .append(subscriptionInfo.getName()).append("<br/>")
                    .append(UtilResourceBundle.message("SI.attr2")).append(": ")
                    .append(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                            .format(subscriptionInfo.getExpirationDate())).append("<br/>")
                    .append(UtilResourceBundle.message("SI.attr5")).append(": ")
                    .append(getMaskedLicenseNumber(subscriptionInfo));

            // Expired is checked first, so a subscription that is both expired and suspended shows
            // only the expiry note.
            if (subscriptionInfo.isExpired()) {
                sb.append("<br/>")
                    .append(UtilResourceBundle.message("SI.attr4"));
            } else if (subscriptionInfo.isSuspended()) {
                sb.append("<br/>")
                        .append(UtilResourceBundle.message("SI.attr8"));
            }
        }
        return Pair.create(licenseType, sb);
    }

    /**
     * Keeps only the text before the first hyphen and masks the rest. For example,
     * "AB12-3456-7890" becomes "AB12&ndash;***", where the entity renders as a dash in the HTML
     * fragment.
     */
    private String getMaskedLicenseNumber(SubscriptionInfo subscriptionInfo) {
        String licenseNumber = subscriptionInfo.getLicenseNumber();
        if (StringUtils.isBlank(licenseNumber)) {
            return "";
        }
        String[] licNumberParts = licenseNumber.split("-");
        // Reachable for a non-blank value made only of hyphens: "---".split("-") drops all
        // trailing empty strings and yields an empty array.
        if (licNumberParts.length == 0) {
            return "";
        }

        return licNumberParts[0] + "&ndash;***";
    }

    /**
     * Any exception from activation becomes ACTIVATION_FAILED, and the finally block calls
     * ActivationHelper.release() on success and failure alike.
     */
    public ActivationResult activate(String code) {
        try {
            return studioManager.activate(code);
        } catch (Exception e) {
            logException(e);
            return ActivationResult.ACTIVATION_FAILED;
        } finally {
            ActivationHelper.release();
        }
    }

    /**
     * Unlike the activation methods, this lets the IOException reach the caller, but the helper is
     * still released first.
     */
    public void refreshLicense() throws IOException {
        try {
            studioManager.refresh();
        } finally {
            ActivationHelper.release();
        }
    }

    /**
     * Only IOException is mapped to ACTIVATION_FAILED here; other exceptions propagate after the
     * release in finally.
     */
    public ActivationResult activateOffline(String code) {
        try {
            return studioManager.activateOffline(code);
        } catch (IOException e) {
            logException(e);
            return ActivationResult.ACTIVATION_FAILED;
        } finally {
            ActivationHelper.release();
        }
    }

    @NotNull
    public LicenseInfo getLicenseInfo() {
        LicenseInfo licenseInfo = studioManager.getLicenseStatus();
        if (licenseInfo == null)
            //noinspection ConstantConditions
            return null;
        return licenseInfo;
    }

    /**
     * Outside debug mode exceptions are swallowed: a stack trace is logged at warn level only when
     * the debug system property is exactly "on".
     */
    private void logException(Exception e) {
        if ("on".equals(System.getProperty(StudioManager.DEBUG_PROPERTY))) {
            logger.warn(ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Static shortcut that bypasses the service instance; null means no subscription, which
     * getSubscriptionDetails treats as FREE.
     */
    @Nullable
    public static SubscriptionInfo getSubscriptionInfo() {
        return StudioManager.getInstance().getSubscriptionInfo();
    }
}
