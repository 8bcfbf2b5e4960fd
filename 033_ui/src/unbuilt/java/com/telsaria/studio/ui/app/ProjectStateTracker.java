/*
 * Tracks whether the project's base sources and Gradle properties have finished loading, by
 * listening on the event engine for load events and setting volatile flags. When one load succeeds
 * while the other is already ready and not failed, and no ready event has gone out yet, it posts a
 * ProjectReadyEvent. The tracker receives that event itself, shows a notice and finishes setup.
 * Finishing setup may start a build when the Gradle wrapper is outdated, then clears the project's
 * new flag. Callers query readiness through the two readiness methods, which can also post a
 * warning or error notification.
 */
package com.telsaria.studio.ui.app;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.build.ProjectBuilder;
import com.telsaria.studio.backend.build.VersionComparator;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Notifier;
import com.telsaria.studio.common.event.NotificationType;
import com.telsaria.studio.common.events.ProjectReadyEvent;
import com.telsaria.studio.common.event.PropertiesLoadedEvent;
import com.telsaria.studio.common.event.SourcesLoadedEvent;
import com.telsaria.studio.common.event.StateNotification;
import com.telsaria.studio.common.model.Project;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectStateTracker {

    private Logger log = LoggerFactory.getLogger(ProjectStateTracker.class);

    private EventEngine eventBus;
    private Messages messages;
    private Notifier notifier;
    private final App app;
    private final Project project;
    private final ProjectBuilder projectBuilder;
    /**
     * Group 1 captures the text between "/gradle-" and ".zip", minus an optional "-bin". The lazy
     * quantifier keeps "-bin" out of the group, so ".../gradle-3.3-bin.zip" gives "3.3", while
     * "gradle-3.3-all.zip" gives "3.3-all".
     */
    private final Pattern gradleDistributionPattern = Pattern.compile("/gradle-([\\s\\S]+?)(-bin)?\\.zip");
    private volatile boolean baseSourcesReady = false;
    private volatile boolean baseSourcesFailed = false;
    private volatile boolean gradlePropertiesReady = false;
    private volatile boolean gradlePropertiesFailed = false;
    /**
     * Stays true until the first ProjectReadyEvent is handled, so later load events cannot post
     * the ready event a second time.
     */
    private volatile boolean pendingReady = true;

    public ProjectStateTracker(EventEngine eventBus, Messages messages, Notifier notifier, App app, Project project, ProjectBuilder projectBuilder) {
        this.eventBus = eventBus;
        this.messages = messages;
        this.notifier = notifier;
        this.app = app;
        this.project = project;
        this.projectBuilder = projectBuilder;

        // Registering here means events are delivered as soon as the tracker is constructed.
        // dispose undoes the registration.
        eventBus.register(this);
    }

    @PreDestroy
    public void dispose() {
        eventBus.unregister(this);
    }

    /**
     * Returns false only while sources have not loaded. A failed load still returns true, but with
     * notify it posts an error notification instead of the not-ready warning.
     */
    public boolean isBaseSourcesReady(boolean notify) {
        if (!baseSourcesReady) {
            if (notify)
                eventBus.post(new StateNotification(messages.getMessage("ProjectState.notReady"), messages.getMessage("ProjectState.wait"), NotificationType.WARNING));
            return false;
        } else if (baseSourcesFailed){
            if (notify)
                eventBus.post(new StateNotification(messages.getMessage("ProjectState.baseSourcesErr"), messages.getMessage("ProjectState.baseSourcesErrExplanation"), NotificationType.ERROR));
            return true;
        } else {
            return true;
        }
    }

    /**
     * Same contract as isBaseSourcesReady, applied to the Gradle properties flags.
     */
    public boolean isGradlePropertiesReady(boolean notify) {
        if (!gradlePropertiesReady) {
            if (notify)
                eventBus.post(new StateNotification(messages.getMessage("ProjectState.notReady"), messages.getMessage("ProjectState.wait"), NotificationType.WARNING));
            return false;
        } else if (gradlePropertiesFailed){
            if (notify)
                eventBus.post(new StateNotification(messages.getMessage("ProjectState.gradleProjectPropertiesErr"), messages.getMessage("ProjectState.gradleProjectPropertiesErrExplanation"), NotificationType.ERROR));
            return true;
        } else {
            return true;
        }
    }

    @Subscribe
    public void onSourcesLoaded(SourcesLoadedEvent event) {
        // Error events leave every flag unchanged. Any other event marks sources loaded, and marks
        // them failed when it is not a success.
        if (!event.isError()) {
            baseSourcesReady = true;
            baseSourcesFailed = !event.isSuccess();
            // In development mode the properties flag is set here, so a successful sources load
            // alone can make the project ready.
            if (app.isDevelopmentMode()) {
                gradlePropertiesReady = true;
            }
            if (pendingReady && event.isSuccess() && gradlePropertiesReady && !gradlePropertiesFailed) {
                eventBus.post(new ProjectReadyEvent());
            }
        }
    }

    @Subscribe
    public void onPropertiesLoaded(PropertiesLoadedEvent event) {
        // Only events whose module list includes "properties" affect the properties flags.
        if (!event.isError() && Arrays.asList(event.getModules()).contains("properties")) {
            gradlePropertiesReady = true;
            gradlePropertiesFailed = !event.isSuccess();
            if (pendingReady && event.isSuccess() && baseSourcesReady && !baseSourcesFailed) {
                eventBus.post(new ProjectReadyEvent());
            }
        }
    }

    @Subscribe
    public void onProjectReady(ProjectReadyEvent event) {
        notifier.show(messages.getMessage("ProjectState.ready"));
        pendingReady = false;
        finishSetup();
    }

    private void finishSetup() {
        // Outside development mode, an outdated wrapper triggers a build.
        if (!app.isDevelopmentMode() && isGradleWrapperOutdated()) {
            projectBuilder.build();
        }
        // The new flag is cleared only after the wrapper check, because a new project counts as
        // outdated there. Clearing it first would skip the build for new projects.
        project.setNew(false);
    }

    // True for a new project or when the wrapper's Gradle version is older than 3.4
    private boolean isGradleWrapperOutdated() {
        if (project.isNew())
            return true;

        Path wrapperPropertiesPath = Paths.get(project.getPath(), "gradle/wrapper/gradle-wrapper.properties");
        // A missing file, a read failure, a blank distributionUrl and a URL the pattern does not
        // match all count as not outdated.
        if (!Files.exists(wrapperPropertiesPath))
            return false;

        Properties properties = new Properties();
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(wrapperPropertiesPath.toFile()), "UTF-8")) {
            properties.load(reader);
        } catch (IOException e) {
            log.error("Unable load properties from " + wrapperPropertiesPath.toAbsolutePath(), e);
            return false;
        }

        String distributionUrl = properties.getProperty("distributionUrl");
        if (StringUtils.isBlank(distributionUrl))
            return false;

        Matcher matcher = gradleDistributionPattern.matcher(distributionUrl);
        if (matcher.find()) {
            String version = matcher.group(1);
            // A positive result means "3.4" orders after the wrapper version. For example, a
            // version of "3.3" returns true.
            int comparison = new VersionComparator().compare("3.4", version);
            if (comparison > 0) {
                return true;
            }
        }
        return false;
    }
}
