/*
 * Warns on the console when the project's platform version differs from the versions declared by
 * its application components. The instance registers itself on the event bus in its constructor
 * and unregisters in stop. On each ProjectReadyEvent it collects mismatches through the static
 * helper and posts one console warning listing them all.
 */
package com.telsaria.studio.backend.pm;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.ConsoleMessageEvent;
import com.telsaria.studio.common.events.ProjectReadyEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.common.model.base.ComponentBaseProject;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectChecker {
    private static Logger log = LoggerFactory.getLogger(ProjectChecker.class);

    private final EventEngine eventEngine;
    private final Project project;
    private final Messages msg;

    public ProjectChecker(EventEngine eventEngine, Project project, Messages msg) {
        this.eventEngine = eventEngine;
        this.project = project;
        this.msg = msg;

        // Registration happens in the constructor, so events can arrive before init is called.
        eventEngine.register(this);
    }

    @PostConstruct
    public void init() {}

    @PreDestroy
    public void stop() {
        eventEngine.unregister(this);
    }

    /**
     * Compares only the major-minor parts of the two versions. A component whose version is null
     * is logged and skipped, not reported. Each component whose comparison result is nonzero adds
     * "group (version)", joined with ", "; for example, two mismatches give "g1 (v1), g2 (v2)". An
     * empty or fully matching list yields an empty string.
     */
    public static String getVersionIncompatibilityErrors(String platformVersion, List<ComponentBaseProject> allComponentBaseProjects) {
        StringBuilder errors = new StringBuilder();
        for (ComponentBaseProject component : allComponentBaseProjects) {
            String cubaVersion = component.getCubaVersion();
            if (cubaVersion == null) {
                log.error("Cuba version is null for application component: " + component.getName());
                continue;
            }

            int result = BaseProjectVersions.compare(
                    BaseProjectVersions.getMajorMinor(platformVersion),
                    BaseProjectVersions.getMajorMinor(cubaVersion)
            );
            if (result != 0) {
                // The separator is added only between entries, so the result has no leading comma.
                if (errors.length() != 0)
                    errors.append(", ");
                errors.append(component.getArtifactGroup())
                        .append(" (").append(cubaVersion).append(")");
            }
        }
        return errors.toString();
    }

    @Subscribe
    public void onProjectReady(ProjectReadyEvent event) {
        List<ComponentBaseProject> allComponentBaseProjects = project.getComponentBaseProjects(false);
        BaseProjectsGroup baseProjectsGroup = project.getBaseProjectsGroup();
        String platformVersion = baseProjectsGroup.getPlatformVersion();

        // The platform version comes from the base projects group, and the component list comes
        // from getComponentBaseProjects with false.
        String versionIncompatibilityErrors = getVersionIncompatibilityErrors(platformVersion, allComponentBaseProjects);

        // The warning is posted only when at least one component mismatched.
        if (StringUtils.isNotBlank(versionIncompatibilityErrors)) {
            eventEngine.post(new ConsoleMessageEvent("WARN: "
                                                             + msg.format("ProjectChecker.incompatibleVersion",
                                                                          platformVersion, versionIncompatibilityErrors)
            ));
        }
    }
}
