/*
 * Builds the description of the workflow add-on. It depends on the given CUBA project, fills the
 * core, web and portal property maps, registers global, core, GUI and web modules, and requires
 * the wf_proc table. It sets no desktop properties and adds no desktop module. Persistence and
 * view configs reach web and portal once setGroup assigns a group. Eight entity names listed here
 * never count as system level.
 */
package com.telsaria.studio.common.model.module;

import com.telsaria.studio.common.model.base.BaseEntity;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.CubaProject;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import java.util.Arrays;
import java.util.List;

public class WorkflowProject extends BaseProject implements ProjectMarker {
    /**
     * Names are matched exactly and case-sensitively. Arrays.asList gives a fixed-size list, so
     * the list cannot grow at runtime.
     */
    private static final List<String> excludedEntities = Arrays.asList(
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

    @Override
    public boolean isSystemLevelEntity(BaseEntity entity) {
        // Can only narrow the superclass answer. For example, "wf$Card" yields false even when the
        // superclass returns true, while any unlisted name keeps the superclass result.
        return super.isSystemLevelEntity(entity) && !excludedEntities.contains(entity.getName());
    }

    @Override
    public void setGroup(BaseProjectsGroup projectGroup) {
        super.setGroup(projectGroup);

        // Runs after the superclass has stored the group.
        addPersistenceAndViews();
    }

    /**
     * The desktop scope is left out here, as it is everywhere in this class.
     */
    private void addPersistenceAndViews() {
        webAppProperties.put("cuba.persistenceConfig", "workflow-persistence.xml");
        portalAppProperties.put("cuba.persistenceConfig", "workflow-persistence.xml");
        webAppProperties.put("cuba.viewsConfig", "workflow-views.xml");
        portalAppProperties.put("cuba.viewsConfig", "workflow-views.xml");
    }
}
