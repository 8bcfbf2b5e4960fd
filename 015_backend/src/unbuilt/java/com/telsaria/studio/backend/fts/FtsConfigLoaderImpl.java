/*
 * Keeps the core module's full-text search configuration files in step with the project, using
 * FtsConfigsHolder as the shared store. On import, it loads every XML file that the cuba.ftsConfig
 * property points to into the holder. When the base projects change so that the FTS platform
 * project is newly present and no config exists, it creates fts.xml from a template, fills it with
 * all suitable entities, registers it in the holder and sets the property. A newly added entity is
 * appended to the first config in the holder, so that path only has an effect after a load or a
 * creation.
 */
package com.telsaria.studio.backend.fts;

import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.dom.fts.FtsEntitiesItem;
import com.telsaria.studio.backend.dom.fts.FtsEntityItem;
import com.telsaria.studio.backend.events.Changes;
import com.telsaria.studio.backend.events.EntityAddedEvent;
import com.telsaria.studio.backend.events.ProjectChangeEvent;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.FtsConfig;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.pm.BaseProjectsRepoImpl;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.StudioXml;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.ide.highlighter.XmlFileType;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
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

public class FtsConfigLoaderImpl implements FtsConfigLoader {

    private static final Logger log = Logger.getInstance(FtsConfigLoaderImpl.class);

    private final Project project;
    private final StudioProject studioProject;
    private final AppPropertiesFacade appPropertiesFacade;
    private final CubaModuleManager cubaModuleManager;
    private final SearchHelper searchHelper;
    private final TemplateEngine templateEngine;
    private final CodeStyleManager codeStyleManager;
    private final PsiFileFactory psiFileFactory;
    private final FtsConfigsHolder ftsConfigsHolder;

    public FtsConfigLoaderImpl(Project project) {
        this.project = project;
        this.studioProject = StudioProject.getInstance(project);
        this.appPropertiesFacade = AppPropertiesFacade.getInstance(project);
        this.cubaModuleManager = CubaModuleManager.getInstance(project);
        this.searchHelper = SearchHelper.getInstance(project);
        this.templateEngine = TemplateEngine.getInstance();
        this.codeStyleManager = CodeStyleManager.getInstance(project);
        this.psiFileFactory = PsiFileFactory.getInstance(project);
        this.ftsConfigsHolder = FtsConfigsHolder.getInstance(project);
    }

    @Override
    public void projectImported() {
        // The lookup reads the PSI and project model, so it runs inside a read action.
        ReadAction.run(this::loadFtsConfigs);
    }

    private void loadFtsConfigs() {
        Module core = cubaModuleManager.getModuleMain(CubaModule.CORE);

        List<FtsConfig> ftsConfigList = searchHelper.findXmlConfigFiles(core, "cuba.ftsConfig", false)
                .stream()
                .map(FtsConfig::new)
                .collect(Collectors.toList());

        // When no file is found the holder is left untouched, so configs loaded earlier stay in
        // place.
        if (ftsConfigList.isEmpty()) {
            log.debug("cuba.ftsConfig is empty");
            return;
        }

        ftsConfigsHolder.setConfigs(core, ftsConfigList);
    }

    @Override
    public void onProjectChanged(ProjectChangeEvent event) {
        Changes changes = event.getChanges();
        Module core = cubaModuleManager.getModuleMain(CubaModule.CORE);
        if (core == null) {
            return;
        }

        if (changes.isChanged("ownBaseProjects")) {
            // The file creation and DOM edits that may follow change PSI, so the work runs inside
            // a write command action.
            WriteCommandAction.runWriteCommandAction(project, "FTS Config Update", null, () -> {
                List<BaseProject> prevProjects = (List<BaseProject>) changes.getPrev("ownBaseProjects");
                List<BaseProject> currProjects = (List<BaseProject>) changes.getCurr("ownBaseProjects");

                // Detects a transition by checking the FTS artifact group in the previous and
                // current base project lists; only absent-before and present-after triggers
                // creation, so removing FTS does nothing.
                boolean ftsBeforeChanged = prevProjects.stream()
                        .anyMatch(p -> BaseProjectsRepoImpl.PlatformProject.FTS.getArtifactGroup().equals(p.getArtifactGroup()));
                boolean ftsAfterChanged = currProjects.stream()
                        .anyMatch(p -> BaseProjectsRepoImpl.PlatformProject.FTS.getArtifactGroup().equals(p.getArtifactGroup()));

                if (ftsAfterChanged && !ftsBeforeChanged) {
                    List<XmlFile> ftsConfigs = searchHelper.findXmlConfigFiles(core, "cuba.ftsConfig", false);
                    if (!ftsConfigs.isEmpty()) {
                        // cannot correctly handle such situation
                        return;
                    }

                    //create new ftsConfig
                    createFtsConfigFile(core);
                }
            });
        }
    }

    /**
     * Renders the fts/fts.xml template with the FTS namespace, builds an in-memory file and
     * reformats it before it is added to the directory. If the root directory is not found, the
     * method returns before anything is added, registered or set.
     */
    private void createFtsConfigFile(Module module) {
        Map<String, String> data = new HashMap<>();
        data.put("xmlNamespace_fts", StudioXml.getCubaNamespace(studioProject, "fts"));
        String textContent = templateEngine.processFile("fts/fts.xml", data);
        XmlFile file = (XmlFile) psiFileFactory.createFileFromText("fts.xml", XmlFileType.INSTANCE, textContent);
        codeStyleManager.reformat(file);

        // The directory is looked up by the project root path, limited to the module's scope.
        PsiDirectory psiDirectory = searchHelper.findDirectory(studioProject.getRootPath(), module.getModuleScope());
        if (psiDirectory == null) {
            log.warn("Core module root directory not found");
            return;
        }
        // The added copy is used from here on, because edits must reach the file that is in the
        // directory and not the in-memory one.
        XmlFile xmlFile = (XmlFile) psiDirectory.add(file);
        FtsConfig config = new FtsConfig(xmlFile);
        FtsEntitiesItem entitiesItem = config.getEntities();

        for (Entity entity : studioProject.getProjectEntities()) {
            if (isSuitable(entity)) {
                FtsEntityItem entityItem = entitiesItem.addEntity();
                entityItem.getEntityClass().setValue(entity.getFqn());
                // Each entity entry gets an include whose pattern .* matches any name.
                entityItem.addInclude().getRe().setValue(".*");
            }
        }

        ftsConfigsHolder.addConfig(module, config);

        //set property for app.properties
        String configUrl = "+" + studioProject.getRootPath() + "/" + "fts.xml";
        // The property is written with setPropertyForce, so the new file is recorded in
        // app.properties.
        appPropertiesFacade.setPropertyForce(module, "cuba.ftsConfig", configUrl);
    }

    /**
     * Embeddable, non-persistent and mapped-superclass entities are never listed in a config.
     */
    private boolean isSuitable(Entity entity) {
        return !entity.isEmbeddable() && !entity.isNonPersistent() && !entity.isMappedSuperclass();
    }

    @Override
    public void onEntityAdded(EntityAddedEvent event) {
        Entity entity = event.getEntity();
        Module module = cubaModuleManager.getModuleMain(CubaModule.CORE);
        if (module == null || !isSuitable(entity)) {
            return;
        }

        WriteCommandAction.runWriteCommandAction(project, "FTS Config Update", null, () -> {
            // Only the first config of the module receives the entity, and without any config
            // nothing is written.
            FtsConfig config = ftsConfigsHolder.getFirstConfig(module);
            if (config == null) {
                return;
            }

            FtsEntityItem ftsEntityItem = config.getEntities().addEntity();
            ftsEntityItem.getEntityClass().setValue(entity.getFqn());
            ftsEntityItem.addInclude().getRe().setValue(".*");
        });
    }
}
