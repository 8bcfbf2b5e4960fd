package com.telsaria.studio.intellij.appcomponents.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.intellij.mock.MockApplication;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.pico.DefaultPicoContainer;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.appcomponents.FileDescriptorsProvider;
import com.telsaria.studio.intellij.appcomponents.MarketplaceDescriptorsProvider;
import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor;
import com.telsaria.studio.intellij.appcomponents.util.PlatformVersion;

import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The add-on update check that BaseProjectsUpdatesNotifications runs after an import, declared in plugin.xml
 * and looked up through AddonUpdatesChecker.getInstance, on a project holding two add-ons: the marketplace
 * descriptors come from the program's file provider (the test's available_app_components.json) in place of
 * the HTTP one, and only the add-on whose installed version is older than its latest compatible one is found.
 */
@Tag("ide")
class AddonUpdatesCheckerImplTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    private static BaseProject addon(Project project, String group, String artifact, String version) {
        BaseProject addon = new BaseProject(project, artifact, group, version, false);
        addon.setPresentationGav(group + ":" + artifact + ":" + version);
        return addon;
    }

    @Test
    void findsTheAddonWithANewerCompatibleVersion() throws Exception {
        PluginHost host = new PluginHost(projectDir, root);
        Project project = host.getProject();
        // the marketplace read from the file provider rather than over the network
        MockApplication application = host.getApplicationEnvironment().getApplication();
        ((DefaultPicoContainer) application.getPicoContainer()).unregisterComponent(MarketplaceDescriptorsProvider.class.getName());
        application.registerService(MarketplaceDescriptorsProvider.class, new FileDescriptorsProvider());
        // what the Gradle import of the project leaves in StudioProject: its add-ons
        StudioProject studioProject = StudioProject.getInstance(project);
        studioProject.addOwnBaseProject(addon(project, "com.demo.addon", "addon-global", "1.1.0"));
        studioProject.addOwnBaseProject(addon(project, "com.demo.other", "other-global", "2.0.0"));

        AddonUpdatesChecker checker = AddonUpdatesChecker.getInstance(project);
        Set<String> updatable = checker.findUpdatableAddons().stream()
                .map(AppComponentDescriptor::getId)
                .collect(Collectors.toSet());

        assertEquals(Set.of("demo-addon"), updatable);
        assertEquals("1.2.0", checker.addonLatestCompatibleVersion("demo-addon", new PlatformVersion("7.2.5")).toString());
        assertNull(checker.addonLatestCompatibleVersion("missing-addon", new PlatformVersion("7.2.5")));
    }
}
