package com.telsaria.studio.backend.licensecommon;

/**
 * Posted on the project's EventEngine when a project needs a subscription it does not have.
 * LicenseViolationEventHandler shows it in an InvalidLicenseWindow.
 */
public class LicenseViolationEvent {

    private final SubscriptionFileError subscriptionFileError;
    private final LicenseViolationType licenseViolationType;
    private final boolean closeProject;

    public LicenseViolationEvent(SubscriptionFileError subscriptionFileError,
                                 LicenseViolationType licenseViolationType, boolean closeProject) {
        this.subscriptionFileError = subscriptionFileError;
        this.licenseViolationType = licenseViolationType;
        this.closeProject = closeProject;
    }

    public SubscriptionFileError getSubscriptionFileError() {
        return subscriptionFileError;
    }

    public LicenseViolationType getLicenseViolationType() {
        return licenseViolationType;
    }

    public boolean isCloseProject() {
        return closeProject;
    }
}
