package com.telsaria.studio.backend.licenseutils;

import com.telsaria.studio.backend.licensecommon.SubscriptionEntitiesNumberValidator;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.common.model.base.CubaGradlePlugin;
import com.telsaria.studio.common.model.base.CubaProject;
import com.telsaria.studio.common.model.base.ReportsProject;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The subscription check of Create new: a group is refused when a project created from it gets an add-on that needs
 * a subscription, which the platform's optional add-ons are not until the project takes them.
 */
class AppSubscriptionUtilsTest {

    @Test
    void aNewProjectNeedsASubscriptionOnlyForTheAddOnsItGets() {
        AppSubscriptionUtils utils = new AppSubscriptionUtils(new SubscriptionEntitiesNumberValidator());
        CubaProject cuba = new CubaProject("6.8.5");
        List<CubaGradlePlugin> gradlePlugins = List.of(new CubaGradlePlugin("6.8.5"));

        BaseProjectsGroup platform = new BaseProjectsGroup("platform", "6.8.5", "6.8.5",
                List.of(cuba, new ReportsProject(cuba)), gradlePlugins, null);
        assertFalse(utils.isBaseProjectDependsOnPremiumAddons(platform));

        BaseProject requiredReports = BaseProject.newBuilder().setName("reports").setArtifactGroup("com.telsaria.reports")
                .setRequired(true).build();
        BaseProjectsGroup reports = new BaseProjectsGroup("reports", "6.8.5", "6.8.5",
                List.of(cuba, requiredReports), gradlePlugins, null);
        assertTrue(utils.isBaseProjectDependsOnPremiumAddons(reports));
    }
}
