/*
 * Keeps the core module's full-text-search XML configuration in step with the project. After a
 * project import, it reads the files listed under the cuba.ftsConfig property into the module's
 * config holder. When the base projects change so that the FTS one appears, it generates fts.xml
 * from a template, lists the suitable entities in it and points the property at it. When an entity
 * is added, it appends that entity to the held config, and does so only once a config is in the
 * holder.
 */
package com.telsaria.studio.backend.fts;

import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.dom.fts.FtsEntitiesItem;
import com.telsaria.studio.backend.dom.fts.FtsEntityItem;
import com.telsaria.studio.backend.events.Changes;
import com.telsaria.studio.backend.events.EntityAddedEvent;
import com.telsaria.studio.backend.events.EntityAddedListener;
import com.telsaria.studio.backend.events.ProjectChangeEvent;
import com.telsaria.studio.backend.events.ProjectChangeListener;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.FtsConfig;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.pm.BaseProjectsRepo;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.StudioXml;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.ide.highlighter.XmlFileType;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.xml.XmlFile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FtsConfigLoader implements EntityAddedListener, ProjectChangeListener,
        ProjectDataImportedListener, ProjectComponent {

    private static Logger log = Logger.getInstance(FtsConfigLoader.class);

    private Project project;
    private StudioProject studioProject;
    private AppPropertiesFacade appPropertiesFacade;
    private CubaModuleManager cubaModuleManager;
    private SearchHelper searchHelper;
    private TemplateEngine templateEngine;
    private CodeStyleManager codeStyleManager;
    private PsiFileFactory psiFileFactory;

    /**
     * Because subscription happens in the constructor, the listeners are active as soon as the
     * component is created for the project.
     */
    public FtsConfigLoader(Project project) {
        this.project = project;
        this.studioProject = StudioProject.getInstance(project);
        this.appPropertiesFacade = AppPropertiesFacade.getInstance(project);
        this.cubaModuleManager = CubaModuleManager.getInstance(project);
        this.searchHelper = SearchHelper.getInstance(project);
        this.templateEngine = TemplateEngine.getInstance();
        this.codeStyleManager = CodeStyleManager.getInstance(project);
        this.psiFileFactory = PsiFileFactory.getInstance(project);

        ProjectDataImportedListener.subscribe(project, this);
        ProjectChangeListener.subscribe(project, this);
        EntityAddedListener.subscribe(project, this);
    }

    @Override
    public void projectImported() {
        ReadAction.run(this::loadFtsConfigs);
    }

    private void loadFtsConfigs() {
        Module coreModule = cubaModuleManager.getModuleMain(CubaModule.CORE);
        // Finds the XML files referenced by the cuba.ftsConfig property for the core module.
        List<XmlFile> xmlFiles = searchHelper.findXmlConfigFiles(coreModule, "cuba.ftsConfig", false);
        List<FtsConfig> configs = xmlFiles.stream()
                .map(FtsConfig::new)
                .collect(Collectors.toList());
        // With no files found, the holder is left untouched, so configs from an earlier load stay
        // in place.
        if (configs.isEmpty()) {
            log.debug("cuba.ftsConfig is empty");
            return;
        }
        FtsConfigHolder holder = FtsConfigHolder.getInstance(coreModule);
        // Clearing before re-adding keeps a reload from duplicating configs already held.
        holder.getConfigs().clear();
        for (FtsConfig config : configs) {
            holder.addConfig(config);
        }
    }

    @Override
    public void onProjectChanged(ProjectChangeEvent event) {
        Changes changes = event.getChanges();
        Module coreModule = cubaModuleManager.getModuleMain(CubaModule.CORE);
        if (coreModule == null) {
            return;
        }
        // Only a change to the ownBaseProjects property matters here; other project changes are
        // ignored.
        if (!changes.isChanged("ownBaseProjects")) {
            return;
        }

        WriteCommandAction.runWriteCommandAction(project, "FTS Config update", null,
                () -> {
                    // The previous and current values are cast to base-project lists. Detection
                    // compares artifact groups with the FTS platform project's group.
                    List<BaseProject> old = (List<BaseProject>) changes.getPrev("ownBaseProjects");
                    List<BaseProject> current = (List<BaseProject>) changes.getCurr("ownBaseProjects");
                    boolean prevFts = old.stream()
                            .anyMatch(baseProject ->
                                    BaseProjectsRepo.PlatformProject.FTS.getArtifactGroup().equals(baseProject.getArtifactGroup()));

                    boolean isFtsAdded = current.stream()
                            .anyMatch(baseProject ->
                                    BaseProjectsRepo.PlatformProject.FTS.getArtifactGroup().equals(baseProject.getArtifactGroup()));

                    // Acts only on the transition from absent to present. Prev [A] and curr [A,
                    // FTS] creates the file, while removing FTS, or any change with FTS already
                    // present, does nothing.
                    if (isFtsAdded && !prevFts) {
                        List<XmlFile> xmlFiles = searchHelper.findXmlConfigFiles(coreModule, "cuba.ftsConfig", false);
                        if (!xmlFiles.isEmpty()) { // do not create fts if it exists
                            return;
                        }
                        createFtsConfigFile(coreModule);
                    }
                });
    }

    /**
     * Builds and registers a new fts.xml. It must run inside a write command, because it adds a
     * file to a directory and edits its XML.
     */
    private void createFtsConfigFile(Module module) {
        Map<String, Object> model = new HashMap<>();
        model.put("xmlNamespace_fts", StudioXml.getCubaNamespace(studioProject, "fts"));

        String text = templateEngine.processFile("fts/fts.xml", model);
        // The template output is parsed into an in-memory XML file and reformatted before being
        // copied into the project.
        XmlFile xmlFile = (XmlFile) psiFileFactory.createFileFromText("fts.xml", XmlFileType.INSTANCE, text);

        codeStyleManager.reformat(xmlFile);

        PsiDirectory psiDirectory = searchHelper.findDirectory(studioProject.getRootPath(), module.getModuleScope());
        // Without the target directory nothing is written, nothing is added to the holder and the
        // property is not set.
        if (psiDirectory == null) {
            log.warn("Core module root directory not found");
            return;
        }

        // The returned file is the one placed in the directory, so later edits through FtsConfig
        // go to the project copy, not the in-memory one.
        XmlFile addedFile = (XmlFile) psiDirectory.add(xmlFile);
        FtsConfig config = new FtsConfig(addedFile);

        FtsEntitiesItem entitiesItem = config.getEntities();
        // Each existing suitable entity gets an entry with the include pattern .*, a regular
        // expression that matches any name.
        for (Entity entity : studioProject.getEntities()) {
            if (isSuitable(entity)) {
                FtsEntityItem ftsEntity = entitiesItem.addEntity();

                ftsEntity.getEntityClass().setValue(entity.getFqn());
                ftsEntity.addInclude().getRe().setValue(".*");
            }
        }

        FtsConfigHolder.getInstance(module).addConfig(config);

        // The value is the root path plus /fts.xml with a leading plus. For a root path org/demo
        // it is +org/demo/fts.xml, and it is written even if the property already has a value.
        String propertyValue = "+" + studioProject.getRootPath() + "/fts.xml";
        appPropertiesFacade.setPropertyForce(module, "cuba.ftsConfig", propertyValue);
    }

    /**
     * Creation and entity-added handling share this check, so both include the same kinds of
     * entities: embeddables, non-persistent entities and mapped superclasses are excluded.
     */
    private boolean isSuitable(Entity entity) {
        return !entity.isEmbeddable()
                && !entity.isNonPersistent()
                && !entity.isMappedSuperclass();
    }

    @Override
    public void onEntityAdded(EntityAddedEvent event) {
        Entity entity = event.getEntity();

        Module coreModule = cubaModuleManager.getModuleMain(CubaModule.CORE);
        if (coreModule == null || !isSuitable(entity)) {
            return;
        }

        // Editing the XML needs a write action, and the command wrapper makes the change one
        // undoable step.
        WriteCommandAction.runWriteCommandAction(project, "FTS Config update", null,
                () -> {
                    FtsConfigHolder holder = FtsConfigHolder.getInstance(coreModule);
                    FtsConfig config = holder.getConfig();
                    // If the holder has no config, the new entity is not recorded anywhere.
                    // Entities that already exist when the file is created are listed by
                    // createFtsConfigFile instead.
                    if (config == null) {
                        return;
                    }
                    FtsEntityItem ftsEntity = config.getEntities().addEntity();

                    ftsEntity.getEntityClass().setValue(entity.getFqn());
                    ftsEntity.addInclude().getRe().setValue(".*");
                });
    }
}
