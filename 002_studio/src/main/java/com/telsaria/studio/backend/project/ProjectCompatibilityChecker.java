/*
 * Warns on the console when a project's component artifacts target a different platform
 * major-minor version than the project itself. The constructor registers the instance on the
 * EventEngine and unregister removes it, so checkCompatibility runs on every ProjectReadyEvent in
 * between. The check builds a comma-separated list of mismatching artifacts and, if that list is
 * not blank, posts a ConsoleMessageEvent prefixed with WARN.
 */
package com.telsaria.studio.backend.project;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.ConsoleMessageEvent;
import com.telsaria.studio.common.events.ProjectReadyEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.ComponentBaseProject;

public class ProjectCompatibilityChecker {

    private final EventEngine eventBus;

    private final Project project;

    private final Messages messages;

    public ProjectCompatibilityChecker(EventEngine eventBus, Project project, Messages messages) {
        this.eventBus = eventBus;
        this.project = project;
        this.messages = messages;

        // Registering here means events are delivered from construction on; unregister must run to
        // stop them.
        eventBus.register(this);
    }

    @PostConstruct
    public void init() {
    }

    @PreDestroy
    public void unregister() {
        eventBus.unregister(this);
    }

    public static String findIncompatibleArtifacts(String platformVersion, List<ComponentBaseProject> artifacts) {
        StringBuilder incompatibleArtifactsSb = new StringBuilder();
        for (ComponentBaseProject artifact : artifacts) {
            String artefactCubaVersion = artifact.getCubaVersion();
            // Only major and minor count: platform 6.2.1 against an artifact at 6.2.7 compares 6.2
            // with 6.2 and passes, while an artifact at 6.1.3 is listed. A version with fewer than
            // two segments makes toMajorMinor throw.
            if (VersionUtils.compareVersions(VersionUtils.toMajorMinor(platformVersion), VersionUtils.toMajorMinor(artefactCubaVersion)) != 0) {
                if (incompatibleArtifactsSb.length() != 0) {
                    incompatibleArtifactsSb.append(", ");
                }
                // Each entry reads group (version), for example g (6.1.3), with entries joined by
                // commas.
                incompatibleArtifactsSb.append(artifact.getArtifactGroup()).append(" (").append(artefactCubaVersion).append(")");
            }
        }
        return incompatibleArtifactsSb.toString();
    }

    @Subscribe
    public void checkCompatibility(ProjectReadyEvent projectOpenedEvent) {
        List<ComponentBaseProject> artifacts = project.getComponentBaseProjects(false);

        String platformVersion = project.getBaseProjectsGroup().getPlatformVersion();
        String incompatibleArtifacts = findIncompatibleArtifacts(platformVersion, artifacts);

        if (StringUtils.isNotBlank(incompatibleArtifacts)) {
            eventBus.post(new ConsoleMessageEvent(
                    "WARN: " + messages.format("ProjectChecker.incompatibleVersion", platformVersion, incompatibleArtifacts)));
        }
    }
}
