/*
 * Models the workflow add-on project for the generator. The constructor links it to the given CUBA
 * project, names it and fills the core, web and portal property maps with workflow config files.
 * It then registers four modules, with no desktop module, and the wf_proc required table. setGroup
 * adds persistence and views configs to web and portal only. isSystemLevelEntity narrows the base
 * rule so that a fixed list of workflow entities counts as non-system. Core and Web modules extend
 * their dependency lists with zipped db scripts and web content.
 */
package com.telsaria.studio.common.model.base;

import java.util.Arrays;
import java.util.List;

/**
 * Workflow project model
 */
public class WorkflowProject
        extends BaseProject
        implements ReloadAppProperties {

    /**
     * Exact, case-sensitive entity names that isSystemLevelEntity always reports as non-system,
     * whatever the base rule says.
     */
    private static final List<String> NON_SYSTEM_ENTITIES = Arrays.asList("wf$Assignment", "wf$Attachment",
            "wf$AttachmentType", "wf$Card", "wf$CardAttachment", "wf$CardComment", "wf$CardRole", "wf$UserGroup");

    public WorkflowProject(CubaProject cubaProject) {
        dependsOn.add(cubaProject);

        name = "workflow";
        artifactGroup = "com.telsaria.workflow";

        coreAppProperties.put("cuba.springContextConfig", "workflow-spring.xml");
        coreAppProperties.put("cuba.persistenceConfig", "workflow-persistence.xml");
        coreAppProperties.put("cuba.metadataConfig", "workflow-metadata.xml");
        coreAppProperties.put("cuba.viewsConfig", "workflow-views.xml");

        // Web tier also gets a dispatcher Spring context and a permission config, which the core
        // and portal maps do not receive.
        webAppProperties.put("cuba.springContextConfig", "workflow-web-spring.xml");
        webAppProperties.put("cuba.dispatcherSpringContextConfig", "workflow-dispatcher-spring.xml");
        webAppProperties.put("cuba.metadataConfig", "workflow-metadata.xml");
        webAppProperties.put("cuba.windowConfig", "workflow-web-screens.xml");
        webAppProperties.put("cuba.menuConfig", "workflow-web-menu.xml");
        webAppProperties.put("cuba.permissionConfig", "workflow-web-permissions.xml");
        webAppProperties.put("cuba.mainMessagePack", "com.telsaria.workflow.web");

        webAppProperties.put("cuba.creditsConfig", "workflow-credits.xml");

        portalAppProperties.put("cuba.metadataConfig", "workflow-metadata.xml");

        // Only four modules are added, so nothing for a desktop tier is generated for this
        // project.
        modules.add(new Global(this));
        modules.add(new Core(this));
        modules.add(new Gui(this));
        modules.add(new Web(this));

        requiredTables.add("wf_proc");
    }

    @Override
    public boolean isSystemLevelEntity(BaseEntity entity) {
        // True only when the base rule says system-level and the name is not listed; e.g. an
        // entity named "wf$Card" gives false even if super returns true.
        return super.isSystemLevelEntity(entity) && !NON_SYSTEM_ENTITIES.contains(entity.getName());
    }

    @Override
    public void setGroup(BaseProjectsGroup group) {
        super.setGroup(group);

        initGroupDependantProperties();
    }

    /**
     * Unlike the reports project, no desktop map is touched here; only web and portal get the
     * group-dependent configs.
     */
    private void initGroupDependantProperties() {
        webAppProperties.put("cuba.persistenceConfig", "workflow-persistence.xml");
        portalAppProperties.put("cuba.persistenceConfig", "workflow-persistence.xml");

        webAppProperties.put("cuba.viewsConfig", "workflow-views.xml");
        portalAppProperties.put("cuba.viewsConfig", "workflow-views.xml");
    }

    public static class Global extends BaseModule.Global {

        public Global(BaseProject project) {
            super(project, "workflow-global");
        }
    }

    public static class Core extends BaseModule.Core {

        public Core(BaseProject project) {
            super(project, "workflow-core");
        }

        @Override
        public List<String> getDependencies() {
            List<String> strings = super.getDependencies();
            // Adds the zipped db scripts of this module's artifact to the base dependency list.
            strings.add("dbscripts(\"" + getGAV() + ":db@zip\")");
            return strings;
        }
    }

    public static class Gui extends BaseModule.Gui {

        public Gui(BaseProject project) {
            super(project, "workflow-gui");
        }
    }

    public static class Web extends BaseModule.Web {

        public Web(BaseProject project) {
            super(project, "workflow-web");
        }

        @Override
        public List<String> getDependencies() {
            List<String> strings = super.getDependencies();
            // Adds the zipped web content of this module's artifact; with getGAV() "g:a:v" the
            // entry is webcontent("g:a:v:web@zip").
            strings.add("webcontent(\"" + getGAV() + ":web@zip\")");
            return strings;
        }
    }
}
