/*
 * Keeps the core module's full-text-search XML config in step with the project. On import it loads
 * every file named by the cuba.ftsConfig property into FtsConfigsHolder. When the FTS base project
 * is newly added, it creates fts.xml from a template, lists the suitable entities in it and points
 * the property at the file. When a suitable entity is added later, it appends that entity to the
 * first stored config. Edits run in write command actions, and both change handlers return early
 * when there is no core module.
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
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.ide.highlighter.XmlFileType;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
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

    /**
     * Shared store of configs: loadFtsConfigs and createFtsConfigFile write to it, and
     * onEntityAdded reads the first config from it.
     */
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
        // Loading reads PSI files, so it runs under a read action.
        ApplicationManager.getApplication().runReadAction(this::loadFtsConfigs);
    }

    private void loadFtsConfigs() {
        Module coreModule = cubaModuleManager.getModuleMain(CubaModule.CORE);
        // Each XML file that cuba.ftsConfig names in the core module is wrapped in an FtsConfig.
        List<FtsConfig> ftsConfigs = searchHelper.findXmlConfigFiles(coreModule, "cuba.ftsConfig", false)
                .stream()
                .map(FtsConfig::new)
                .collect(Collectors.toList());

        // When no file is found, the holder is not touched, so any configs already stored for the
        // module stay.
        if (ftsConfigs.isEmpty()) {
            log.debug("cuba.ftsConfig is empty");
            return;
        }

        this.ftsConfigsHolder.setConfigs(coreModule, ftsConfigs);
    }

    @Override
    public void onProjectChanged(ProjectChangeEvent event) {
        Changes changes = event.getChanges();
        Module coreModule = cubaModuleManager.getModuleMain(CubaModule.CORE);
        if (coreModule == null) {
            return;
        }

        // own base projects has changed
        if (changes.isChanged("ownBaseProjects")) {

            // The check and the file creation share one write command action, because creation
            // adds a file and changes an app property.
            WriteCommandAction.runWriteCommandAction(project, "FTS Config Update", null, () -> {
                // Both the previous and the current value are cast to base-project lists without a
                // check. Both must be non-null, because both are streamed.
                List<BaseProject> oldProjects = (List<BaseProject>) changes.getPrev("ownBaseProjects");
                List<BaseProject> newProjects = (List<BaseProject>) changes.getCurr("ownBaseProjects");

                // FTS counts as enabled when any base project has the artifact group of the FTS
                // platform project.
                boolean wasFtsEnabled = oldProjects.stream().anyMatch(
                        p -> BaseProjectsRepoImpl.PlatformProject.FTS.getArtifactGroup().equals(p.getArtifactGroup()));

                boolean ftsEnabled = newProjects.stream().anyMatch(
                        p -> BaseProjectsRepoImpl.PlatformProject.FTS.getArtifactGroup().equals(p.getArtifactGroup()));

                // Only a change from disabled to enabled does anything. An fts config file that
                // already exists is never replaced.
                if (ftsEnabled && !wasFtsEnabled) {
                    List<?> ftsConfigFiles = searchHelper.findXmlConfigFiles(
                            coreModule, "cuba.ftsConfig", false);

                    if (!ftsConfigFiles.isEmpty()) {
                        return;
                    }

                    createFtsConfigFile(coreModule);
                }
            }, new PsiFile[0]);
            return;
        }
    }

    private void createFtsConfigFile(Module coreModule) {
        Map<String, Object> context = new HashMap<>();
        // The template receives the project's XML namespace for fts.
        context.put("xmlNamespace_fts", StudioXml.getCubaNamespace(studioProject, "fts"));

        String content = templateEngine.processFile("fts/fts.xml", context);

        // The file is built and reformatted in memory, then copied into the directory.
        XmlFile psiXmlFile = (XmlFile) psiFileFactory.createFileFromText("fts.xml", XmlFileType.INSTANCE, content);
        codeStyleManager.reformat(psiXmlFile);

        // The target is the directory at the project root path within the core module's scope. If
        // it is not found, nothing is written and neither the holder nor the property changes.
        PsiDirectory coreModuleRootDir = searchHelper.findDirectory(
                studioProject.getRootPath(), coreModule.getModuleScope());
        if (coreModuleRootDir == null) {
            log.warn("Core module root directory not found");
            return;
        }

        // add returns the copy placed in the directory, so the FtsConfig edits the stored file
        // rather than the in-memory one.
        psiXmlFile = (XmlFile) coreModuleRootDir.add(psiXmlFile);
        FtsConfig ftsConfig = new FtsConfig(psiXmlFile);
        FtsEntitiesItem entitiesElement = ftsConfig.getEntities();

        List<Entity> entities = studioProject.getProjectEntities();
        // Each suitable entity gets an entry with its FQN and an include whose pattern .* matches
        // any value.
        for (Entity entity : entities) {
            if (!isSuitable(entity)) {
                continue;
            }
            FtsEntityItem entityItemElement = entitiesElement.addEntity();
            entityItemElement.getEntityClass().setValue(entity.getFqn());
            entityItemElement.addInclude().getRe().setValue(".*");
        }

        this.ftsConfigsHolder.addConfig(coreModule, ftsConfig);

        // The value is a plus sign followed by the root path and /fts.xml. For example, root
        // /work/app gives +/work/app/fts.xml.
        String prefix = "+";
        String val = prefix + studioProject.getRootPath() + "/fts.xml";
        appPropertiesFacade.setPropertyForce(coreModule, "cuba.ftsConfig", val);
    }

    /**
     * Leaves out embeddable, non-persistent and mapped-superclass entities. Creation and entity
     * addition share this filter.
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

        WriteCommandAction.runWriteCommandAction(project, "FTS Config Update", null, () -> {
            // Only the first config held for the core module is updated. If none was loaded or
            // created, the new entity is recorded nowhere.
            FtsConfig ftsConfig = ftsConfigsHolder.getFirstConfig(coreModule);
            if (ftsConfig == null) {
                return;
            }

            FtsEntitiesItem entitiesElement = ftsConfig.getEntities();
            // No check is made for an entry with the same FQN, so adding one entity twice produces
            // two entries.
            FtsEntityItem entityItemElement = entitiesElement.addEntity();
            entityItemElement.getEntityClass().setValue(entity.getFqn());
            entityItemElement.addInclude().getRe().setValue(".*");
        }, new PsiFile[0]);
    }
}
