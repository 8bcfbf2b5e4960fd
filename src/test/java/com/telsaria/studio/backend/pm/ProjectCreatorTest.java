/*
 * Calls TemplateEngine.getTemplatePaths against the real templates under Studio.getTemplatesPath
 * to see which by-version folder serves a platform version. It also checks ProjectCreator's name,
 * namespace and root-package helpers on a creator whose ten constructor arguments are all null.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.common.BeanProvider;
import com.telsaria.studio.common.Studio;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * ProjectCreator's rules for a new project: the template folder chosen by platform version, and the checks of its
 * name, namespace and root package.
 */
class ProjectCreatorTest {

    /**
     * The build script of a new project comes from the by-version folder whose range holds the platform version:
     * the two that ProjectWriter.recreateBuildGradle names cover the versions before and from 6.4.
     */
    @Test
    void theNewProjectBuildScriptFolderIsChosenByThePlatformVersion() {
        // A BeanProvider whose lookups all return null and whose dispose does nothing, given to
        // TemplateEngine in place of an open project's beans.
        BeanProvider noProject = new BeanProvider() {
            public <T> T getBean(Class<T> type) { return null; }
            public <T> T getBeanOrNull(Class<T> type) { return null; }
            public void dispose() { }
        };
        TemplateEngine templateEngine = new TemplateEngine(null, noProject);
        Path byVersion = Studio.getTemplatesPath().resolve("pm/newProjectByVersion/");

        // The folder names read as version ranges. 6.4.0-unbounded takes 6.4.0 and 6.8.5, and
        // unbounded-6.3.S takes 6.3.5 and 6.3-SNAPSHOT, so each version maps to exactly one
        // folder.
        assertEquals(Set.of(byVersion.resolve("6.4.0-unbounded")), templateEngine.getTemplatePaths("pm/newProjectByVersion/", "6.8.5"));
        assertEquals(Set.of(byVersion.resolve("6.4.0-unbounded")), templateEngine.getTemplatePaths("pm/newProjectByVersion/", "6.4.0"));
        assertEquals(Set.of(byVersion.resolve("unbounded-6.3.S")), templateEngine.getTemplatePaths("pm/newProjectByVersion/", "6.3.5"));
        assertEquals(Set.of(byVersion.resolve("unbounded-6.3.S")), templateEngine.getTemplatePaths("pm/newProjectByVersion/", "6.3-SNAPSHOT"));
        // Both chosen folders actually hold a build.gradle.
        assertTrue(Files.exists(byVersion.resolve("6.4.0-unbounded/build.gradle")));
        assertTrue(Files.exists(byVersion.resolve("unbounded-6.3.S/build.gradle")));
    }

    @Test
    void nameNamespaceAndPackageRules() {
        ProjectCreator creator = new ProjectCreator(null, null, null, null, null, null, null, null, null, null);
        // The ! is dropped while letters, digits, hyphen and underscore stay. Input with none of
        // those left becomes myproject.
        assertEquals("My-App_2", creator.transformProjectName("My-App_2!"));
        assertEquals("myproject", creator.transformProjectName("!?"));
        // The namespace is lowercased and the hyphen removed.
        assertEquals("myapp2", creator.transformProjectNamespace("My-App2"));
        // The validate methods return true on an error. "sales app" is rejected because of its
        // space.
        assertFalse(creator.validateProjectName("sales-app_2"), "false means accepted");
        assertTrue(creator.validateProjectName("sales app"));

        // A namespace must start with a letter and be lowercase.
        assertTrue(creator.isProjectNamespaceValid("sales2"));
        assertFalse(creator.isProjectNamespaceValid("2sales"));
        assertFalse(creator.isProjectNamespaceValid("Sales"));

        // validateRootPackage follows the same inverted sense: false for a valid package, true for
        // a reserved word or an uppercase segment.
        assertFalse(creator.validateRootPackage("com.company.sales"));
        assertTrue(creator.validateRootPackage("com.company.new"), "a reserved word is rejected");
        assertTrue(creator.validateRootPackage("com.company.Sales"));
    }

    @Test
    void rootPackageWithUppercaseEarlySegmentIsRejected() {
        ProjectCreator creator = new ProjectCreator(null, null, null, null, null, null, null, null, null, null);
        // An uppercase letter in a middle segment is rejected as well, not only in the last one.
        assertTrue(creator.validateRootPackage("com.Company.sales"));
    }
}
