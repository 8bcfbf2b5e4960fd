/*
 * Checks the run configuration type that plugin.xml declares, within a project opened from a
 * single build.gradle. The type is found by its id and asked for a template configuration. That
 * configuration's check must fail with the not-parsed message. A clone must not share its
 * environment map with the original. Calling the default-configuration setup twice beside a stale
 * configuration must add exactly one.
 */
package com.telsaria.studio.intellij.runconfiguration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The run configuration type that plugin.xml declares, as the IDE finds it by its id in a project opened by the
 * host: its factory creates a CUBA run configuration, whose check stops a project that Gradle has not parsed yet.
 */
@Tag("ide")
class CubaRunConfigurationTypeTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void theDeclaredTypeCreatesAConfigurationThatAsksForAParsedProject() throws Exception {
        // A minimal Gradle build. The test expects the project not to be parsed by Gradle yet.
        Files.write(projectDir.resolve("build.gradle"), "apply plugin: 'java'\n".getBytes(StandardCharsets.UTF_8));
        PluginHost host = new PluginHost(projectDir, root);

        // Found through the platform's registry by id, so the test fails if plugin.xml drops or
        // renames the type.
        ConfigurationType type = ConfigurationTypeUtil.findConfigurationType("cubaTomcatConfiguration");
        assertNotNull(type);
        // The first factory builds the configuration for the host's project.
        RunConfiguration configuration = type.getConfigurationFactories()[0].createTemplateConfiguration(host.getProject());

        assertInstanceOf(CubaRunConfiguration.class, configuration);
        // checkConfiguration throws, and its message must equal the bundle's text for the
        // not-parsed warning.
        RuntimeConfigurationException error = assertThrows(RuntimeConfigurationException.class, configuration::checkConfiguration);
        assertEquals(AppResourceBundle.message("CubaRunConfiguration.projectNotParsedWarning"), error.getMessage());
    }

    @Test
    void aCloneEditsItsOwnEnvironmentVariables() throws Exception {
        Files.write(projectDir.resolve("build.gradle"), "apply plugin: 'java'\n".getBytes(StandardCharsets.UTF_8));
        PluginHost host = new PluginHost(projectDir, root);
        ConfigurationType type = ConfigurationTypeUtil.findConfigurationType("cubaTomcatConfiguration");
        CubaRunConfiguration configuration = (CubaRunConfiguration)
                type.getConfigurationFactories()[0].createTemplateConfiguration(host.getProject());
        // Puts A in the original before cloning, so the clone starts with it.
        configuration.getEnvironmentVariables().put("A", "1");

        // The clone must own a separate map. If the map were shared, B would also appear in the
        // original and the last assertion would fail.
        CubaRunConfiguration clone = (CubaRunConfiguration) configuration.clone();
        clone.getEnvironmentVariables().put("B", "2");

        assertEquals(Map.of("A", "1", "B", "2"), clone.getEnvironmentVariables());
        assertEquals(Map.of("A", "1"), configuration.getEnvironmentVariables());
    }

    @Test
    void aStaleConfigurationOfTheDefaultNameGetsOneActualBesideItNotOneMoreOnEachOpen() throws Exception {
        Files.write(projectDir.resolve("build.gradle"), "apply plugin: 'java'\n".getBytes(StandardCharsets.UTF_8));
        PluginHost host = new PluginHost(projectDir, root);
        CubaRunConfigurationType type = CubaRunConfigurationType.getInstance();
        RunManager runManager = RunManager.getInstance(host.getProject());
        // an older configuration of the default name, without the before-run steps
        RunnerAndConfigurationSettings stale = runManager.createConfiguration(CubaRunConfigurationType.NAME, type.getConfigurationFactories()[0]);
        // Clearing the before-run tasks makes this configuration differ from a freshly made
        // default one.
        stale.getConfiguration().setBeforeRunTasks(Collections.emptyList());
        runManager.addConfiguration(stale);

        // The first call adds one configuration beside the stale one, and the second call must
        // find it and add nothing.
        CubaRunConfigurationType.createDefaultConfigurationForProjectIfNotExists(host.getProject());
        CubaRunConfigurationType.createDefaultConfigurationForProjectIfNotExists(host.getProject());

        // Two settings of this type: the stale one plus the one added by the first call.
        assertEquals(2, runManager.getConfigurationSettingsList(type).size());
    }
}
