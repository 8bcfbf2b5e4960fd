/*
 * Describes the "workflow" base project, which depends on the platform project passed in: core and
 * web app properties, a portal metadata file, four modules and one required table. No desktop
 * properties or desktop module are set. setGroup copies the persistence and views files to the web
 * and portal apps, and isSystemEntity exempts a fixed list of workflow entity names.
 */
package com.telsaria.studio.common.model.base;

import java.util.Arrays;
import java.util.List;

public class WorkflowProject extends BaseProject implements ProjectExtension {

    /**
     * Exact entity names that isSystemEntity never reports as system entities, whatever the base
     * rule says.
     */
    private static final List<String> EXCLUDED_WORKFLOW_ENTITIES = Arrays.asList(
            "wf$Assignment",
            "wf$Attachment",
            "wf$AttachmentType",
            "wf$Card",
            "wf$CardAttachment",
            "wf$CardComment",
            "wf$CardRole",
            "wf$UserGroup"
    );

    public WorkflowProject(CubaProject cubaProject) {
        // The platform project is recorded as a dependency; the constructor does not otherwise
        // read it.
        this.dependsOn.add(cubaProject);
        this.name = "workflow";
        this.artifactGroup = "com.telsaria.workflow";

        coreAppProperties.put("cuba.springContextConfig", "workflow-spring.xml");
        coreAppProperties.put("cuba.persistenceConfig", "workflow-persistence.xml");
        coreAppProperties.put("cuba.metadataConfig", "workflow-metadata.xml");
        coreAppProperties.put("cuba.viewsConfig", "workflow-views.xml");

        webAppProperties.put("cuba.springContextConfig", "workflow-web-spring.xml");
        // Web also gets a dispatcher spring config file.
        webAppProperties.put("cuba.dispatcherSpringContextConfig", "workflow-dispatcher-spring.xml");
        webAppProperties.put("cuba.metadataConfig", "workflow-metadata.xml");
        webAppProperties.put("cuba.windowConfig", "workflow-web-screens.xml");
        webAppProperties.put("cuba.menuConfig", "workflow-web-menu.xml");
        webAppProperties.put("cuba.permissionConfig", "workflow-web-permissions.xml");
        webAppProperties.put("cuba.mainMessagePack", "com.telsaria.workflow.web");
        webAppProperties.put("cuba.creditsConfig", "workflow-credits.xml");

        // The portal gets only a metadata file here; its persistence and views values arrive in
        // setGroup.
        portalAppProperties.put("cuba.metadataConfig", "workflow-metadata.xml");

        modules.add(new WorkflowGlobalModule(this));
        modules.add(new WorkflowCoreModule(this));
        modules.add(new WorkflowGuiModule(this));
        modules.add(new WorkflowWebModule(this));

        // wf_proc is the one table this project lists as required.
        requiredTables.add("wf_proc");
    }

    @Override
    public boolean isSystemEntity(BaseProjectEntity entity) {
        // An entity counts only if the base rule calls it a system entity and its name is not
        // listed; for example "wf$Card" always gets false.
        return super.isSystemEntity(entity) && !EXCLUDED_WORKFLOW_ENTITIES.contains(entity.getName());
    }

    @Override
    public void setGroup(ProjectGroup group) {
        // Group-dependent keys are put after the superclass call, replacing any value already
        // stored under the same key.
        super.setGroup(group);
        applyWorkflowGroupConfig();
    }

    /**
     * Like the constructor, this leaves the desktop app untouched.
     */
    private void applyWorkflowGroupConfig() {
        // Web and portal receive the persistence and views files that core got in the constructor.
        webAppProperties.put("cuba.persistenceConfig", "workflow-persistence.xml");
        portalAppProperties.put("cuba.persistenceConfig", "workflow-persistence.xml");

        webAppProperties.put("cuba.viewsConfig", "workflow-views.xml");
        portalAppProperties.put("cuba.viewsConfig", "workflow-views.xml");
    }

}
