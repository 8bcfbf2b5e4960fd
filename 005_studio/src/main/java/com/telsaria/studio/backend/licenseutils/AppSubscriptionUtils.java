package com.telsaria.studio.backend.licenseutils;

import com.telsaria.studio.backend.license.SubscriptionManager;
import com.telsaria.studio.backend.licensecommon.SubscriptionEntitiesNumberValidator;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Application-wide subscription checks, used before a project is created or opened and by the
 * registration windows. Being a SubscriptionManager, it is the one the application container
 * gives to the beans that ask for a SubscriptionManager.
 */
public class AppSubscriptionUtils extends SubscriptionManager {

    /**
     * The add-ons that need a subscription, as in Project.isPremiumBaseProjectsAdded.
     */
    public static final List<String> PREMIUM_BASE_PROJECTS = Arrays.asList("reports", "fts", "charts", "bpm",
            "ccpayments", "workflow");

    private final SubscriptionEntitiesNumberValidator entitiesNumberValidator;

    public AppSubscriptionUtils(SubscriptionEntitiesNumberValidator entitiesNumberValidator) {
        this.entitiesNumberValidator = entitiesNumberValidator;
    }

    /**
     * What is known of the valid subscription, its ID, or null when the studio is not registered.
     */
    @Nullable
    public String getSubscriptionInfoString() {
        return getSubscriptionID();
    }

    /**
     * A project created from the group gets the group's required base projects (ProjectCreator), so
     * only those are checked.
     */
    public boolean isBaseProjectDependsOnPremiumAddons(BaseProjectsGroup group) {
        return isProjectContainsAdditionalCubaBaseProjects(group.getBaseProjects().stream()
                .filter(BaseProject::isRequired).collect(Collectors.toList()));
    }

    public boolean isProjectContainsAdditionalCubaBaseProjects(Collection<BaseProject> baseProjects) {
        for (BaseProject baseProject : baseProjects) {
            if (PREMIUM_BASE_PROJECTS.contains(baseProject.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A project created from a group starts without entities of its own.
     */
    public boolean isEntitiesNumberExceededOnProjectCreate(BaseProjectsGroup group) {
        return entitiesNumberValidator.isExceeded(0);
    }

    public boolean isEntitiesNumberExceededOnProjectOpen(Project project) {
        return entitiesNumberValidator.isExceeded(project.getEntities().size());
    }

    public SubscriptionEntitiesNumberValidator getEntitiesNumberValidator() {
        return entitiesNumberValidator;
    }
}
