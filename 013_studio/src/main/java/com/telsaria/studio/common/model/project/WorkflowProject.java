/*
 * Defines the workflow base project. It depends on the given platform project, sets its name and
 * artifact group, fills the core, web and portal property maps, and leaves the desktop map empty.
 * It registers four modules, requires the wf_proc table and narrows which entities it accepts. As
 * in the reports project, assigning a group adds the version-dependent properties.
 */
package com.telsaria.studio.common.model.project;

import com.telsaria.studio.backend.project.VersionUtils;

import java.util.Arrays;
import java.util.List;

public class WorkflowProject extends BaseProject {
    /**
     * Entity names that acceptsEntity refuses even when they are system-level.
     */
    private static final List<String> excludedEntities = Arrays.asList("wf$Assignment", "wf$Attachment",
            "wf$AttachmentType", "wf$Card", "wf$CardAttachment", "wf$CardComment", "wf$CardRole", "wf$UserGroup");

    public WorkflowProject(CubaProject cubaProject) {
        dependsOn.add(cubaProject);

        name = "workflow";
        artifactGroup = "com.telsaria.workflow";

        coreAppProperties.put("cuba.springContextConfig", "workflow-spring.xml");
        coreAppProperties.put("cuba.persistenceConfig", "workflow-persistence.xml");
        coreAppProperties.put("cuba.metadataConfig", "workflow-metadata.xml");
        coreAppProperties.put("cuba.viewsConfig", "workflow-views.xml");

        webAppProperties.put("cuba.springContextConfig", "workflow-web-spring.xml");
        webAppProperties.put("cuba.dispatcherSpringContextConfig", "workflow-dispatcher-spring.xml");
        webAppProperties.put("cuba.metadataConfig", "workflow-metadata.xml");
        webAppProperties.put("cuba.windowConfig", "workflow-web-screens.xml");
        webAppProperties.put("cuba.menuConfig", "workflow-web-menu.xml");
        webAppProperties.put("cuba.permissionConfig", "workflow-web-permissions.xml");
        webAppProperties.put("cuba.mainMessagePack", "com.telsaria.workflow.web");
        webAppProperties.put("cuba.creditsConfig", "workflow-credits.xml");

        portalAppProperties.put("cuba.metadataConfig", "workflow-metadata.xml");

        modules.add(new WorkflowGlobalModule(this));
        modules.add(new WorkflowCoreModule(this));
        modules.add(new WorkflowGuiModule(this));
        modules.add(new WorkflowWebModule(this));

        requiredTables.add("wf_proc");
    }

    /**
     * An entity must pass the base system-level check first, and its name must not be in
     * excludedEntities.
     */
    @Override
    public boolean acceptsEntity(NamedItem entity) {
        return super.acceptsEntity(entity) && !excludedEntities.contains(entity.getName());
    }

    @Override
    public void setGroup(ProjectGroup group) {
        super.setGroup(group);
        applyConditionalConfigs();
    }

    /**
     * Like the reports project, but only the web and portal maps get the persistence and views
     * config entries; the desktop map is never filled.
     */
    private void applyConditionalConfigs() {
        if (VersionUtils.isPlatformAboveFive0(group)) {
            webAppProperties.put("cuba.persistenceConfig", "workflow-persistence.xml");
            portalAppProperties.put("cuba.persistenceConfig", "workflow-persistence.xml");
        }

        if (VersionUtils.isPlatformAboveFive1(group)) {
            webAppProperties.put("cuba.viewsConfig", "workflow-views.xml");
            portalAppProperties.put("cuba.viewsConfig", "workflow-views.xml");
        }
    }
}
