package com.telsaria.studio.backend.licenseutils;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.licensecommon.LicenseViolationEvent;
import com.telsaria.studio.backend.licensecommon.LicenseViolationType;
import com.telsaria.studio.backend.licensecommon.SubscriptionFileError;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProject;

import java.util.Collection;

import javax.annotation.Nullable;

/**
 * Subscription checks of the open project. A check that fails posts a LicenseViolationEvent, which
 * shows the license window, and returns false so that the caller stops. Without a valid
 * subscription a project may have at most the free number of entities and no premium add-ons.
 */
public class SubscriptionUtils {

    private final Project project;
    private final EventEngine eventEngine;
    private final AppSubscriptionUtils appSubscriptionUtils;

    public SubscriptionUtils(Project project, EventEngine eventEngine, AppSubscriptionUtils appSubscriptionUtils) {
        this.project = project;
        this.eventEngine = eventEngine;
        this.appSubscriptionUtils = appSubscriptionUtils;
    }

    @Nullable
    public String getSubscriptionID() {
        return appSubscriptionUtils.getSubscriptionID();
    }

    public boolean isEntitiesNumberExceeded() {
        return appSubscriptionUtils.getEntitiesNumberValidator().isExceeded(project.getEntities().size());
    }

    public boolean isProjectContainsAdditionalCubaBaseProjects() {
        return appSubscriptionUtils.isProjectContainsAdditionalCubaBaseProjects(project.allBaseProjects());
    }

    /**
     * Checks the entities the project has now. With closeProject the license window also closes
     * the project.
     */
    public boolean checkEntitiesNumber(boolean closeProject) {
        if (!isEntitiesNumberExceeded()) {
            return true;
        }
        return checkSubscription(LicenseViolationType.ENTITIES_NUMBER_EXCEEDED, closeProject);
    }

    public boolean checkEntitiesNumberOnEntityCreation() {
        return canAddNewEntities(1);
    }

    public boolean canAddNewEntities(int newEntitiesNumber) {
        if (appSubscriptionUtils.getEntitiesNumberValidator().canAdd(project.getEntities().size(), newEntitiesNumber)) {
            return true;
        }
        return checkSubscription(LicenseViolationType.ENTITIES_NUMBER_EXCEEDED, false);
    }

    public boolean checkBaseProjects(Collection<BaseProject> baseProjects, boolean closeProject) {
        if (!appSubscriptionUtils.isProjectContainsAdditionalCubaBaseProjects(baseProjects)) {
            return true;
        }
        return checkSubscription(LicenseViolationType.BASE_PROJECTS_FOUND, closeProject);
    }

    private boolean checkSubscription(LicenseViolationType violationType, boolean closeProject) {
        SubscriptionFileError subscriptionFileError = appSubscriptionUtils.checkSubscriptionInfoFile();
        if (subscriptionFileError == SubscriptionFileError.NO_ERROR) {
            return true;
        }
        eventEngine.post(new LicenseViolationEvent(subscriptionFileError, violationType, closeProject));
        return false;
    }
}
