/*
 * Keeps the core module's full-text-search configuration in step with project events. On project
 * import it rebuilds the FtsConfigHolder from the XML files named by the cuba.ftsConfig property.
 * When the FTS base project newly appears among the project's own base projects and no such file
 * exists, it renders fts.xml from a template into the core module root, lists every suitable
 * entity in it, registers it with the holder and points the property at it. Each entity added
 * later is appended to the holder's config, so the creation step must have run, or a config must
 * have been loaded, before additions are recorded.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtsConfigLoader implements EntityAddedListener, ProjectChangeListener, ProjectDataImportedListener, ProjectComponent {
    private static Logger log = LoggerFactory.getLogger(FtsConfigLoader.class);

    private Project project;
    private StudioProject studioProject;
    private AppPropertiesFacade appPropertiesFacade;
    private CubaModuleManager cubaModuleManager;
    private SearchHelper searchHelper;
    private TemplateEngine templateEngine;
    private CodeStyleManager codeStyleManager;
    private PsiFileFactory psiFileFactory;

    public FtsConfigLoader(Project project,
                           StudioProject studioProject,
                           AppPropertiesFacade appPropertiesFacade,
                           CubaModuleManager cubaModuleManager,
                           SearchHelper searchHelper,
                           TemplateEngine templateEngine,
                           CodeStyleManager codeStyleManager,
                           PsiFileFactory psiFileFactory) {
        this.project = project;
        this.studioProject = studioProject;
        this.appPropertiesFacade = appPropertiesFacade;
        this.cubaModuleManager = cubaModuleManager;
        this.searchHelper = searchHelper;
        this.templateEngine = templateEngine;
        this.codeStyleManager = codeStyleManager;
        this.psiFileFactory = psiFileFactory;

        // Registering here means the component receives all three event kinds from construction
        // on; the handlers read the core module afresh each time and hold no other state.
        ProjectDataImportedListener.subscribe(project, this);
        ProjectChangeListener.subscribe(project, this);
        EntityAddedListener.subscribe(project, this);
    }

    @Override
    public void projectImported() {
        // Loading resolves files and PSI, so it has to run inside a read action.
        ReadAction.run(this::loadFtsConfigs);
    }

    private void loadFtsConfigs() {
        Module core = cubaModuleManager.getModuleMain(CubaModule.CORE);
        // Each XML file named by the core module's cuba.ftsConfig property becomes one FtsConfig.
        List<FtsConfig> ftsConfigs = searchHelper.findXmlConfigFiles(core, "cuba.ftsConfig", false).stream()
                .map(FtsConfig::new)
                .collect(Collectors.toList());

        // With no file found the method returns before clearing, so the holder keeps whatever
        // configs it already had.
        if (ftsConfigs.isEmpty()) {
            log.debug("cuba.ftsConfig is empty");
            return;
        }

        FtsConfigHolder ftsConfigHolder = FtsConfigHolder.getInstance(core);
        // Clearing first makes a repeated import replace the configs instead of adding duplicates.
        ftsConfigHolder.getConfigs().clear();

        for (FtsConfig config : ftsConfigs) {
            ftsConfigHolder.addConfig(config);
        }
    }

    @Override
    public void onProjectChanged(ProjectChangeEvent event) {
        Changes changes = event.getChanges();

        Module core = cubaModuleManager.getModuleMain(CubaModule.CORE);
        // Without a core module there is nowhere to put fts.xml, so the change is ignored.
        if (core == null) {
            return;
        }

        if (changes.isChanged("ownBaseProjects")) {
            // Creating the file and editing its DOM change PSI, so the work runs as one write
            // command named "FTS Config update".
            WriteCommandAction.runWriteCommandAction(project, "FTS Config update", null, () -> {
                List<BaseProject> prevBaseProjects = (List<BaseProject>) changes.getPrev("ownBaseProjects");
                List<BaseProject> currBaseProjects = (List<BaseProject>) changes.getCurr("ownBaseProjects");

                // FTS presence is decided only by comparing artifact groups with the FTS platform
                // project's group.
                boolean hasPrevFts = prevBaseProjects.stream()
                        .anyMatch(baseProject -> BaseProjectsRepo.PlatformProject.FTS.getArtifactGroup().equals(baseProject.getArtifactGroup()));
                boolean hasCurrFts = currBaseProjects.stream()
                        .anyMatch(baseProject -> BaseProjectsRepo.PlatformProject.FTS.getArtifactGroup().equals(baseProject.getArtifactGroup()));

                // Only the change from absent to present acts: previous [] and current [FTS]
                // creates the file, while [FTS] to [FTS], or removing FTS, does nothing.
                if (hasCurrFts && !hasPrevFts) {
                    if (!searchHelper.findXmlConfigFiles(core, "cuba.ftsConfig", false).isEmpty()) {
                        // FTS config already exists in project, do nothing
                        return;
                    }

                    createFtsConfigFile(core);
                }
            });
        }
    }

    private void createFtsConfigFile(Module core) {
        Map<String, Object> params = new HashMap<>();
        // The template gets the FTS XML namespace for this project under the key xmlNamespace_fts.
        params.put("xmlNamespace_fts", StudioXml.getCubaNamespace(studioProject, "fts"));
        String content = templateEngine.processFile("fts/fts.xml", params);

        // The file is built in memory and reformatted before it is added, so the copy placed in
        // the directory already follows the project code style.
        XmlFile psiFile = (XmlFile) psiFileFactory.createFileFromText("fts.xml", XmlFileType.INSTANCE, content);
        codeStyleManager.reformat(psiFile);

        // If the root directory is not found, nothing is created, registered or written to the
        // properties.
        PsiDirectory coreRootDir = searchHelper.findDirectory(studioProject.getRootPath(), core.getModuleScope());
        if (coreRootDir == null) {
            log.error("Core module root directory not found");
            return;
        }
        // add returns the element now in the directory; the entries below are written through it,
        // not through the in-memory psiFile.
        XmlFile created = (XmlFile) coreRootDir.add(psiFile);

        FtsConfig ftsConfig = new FtsConfig(created);
        FtsEntitiesItem entities = ftsConfig.getEntities();

        // Every entity already in the project that passes isSuitable gets an entry with its fully
        // qualified class and an include pattern of ".*", which matches every attribute name.
        for (Entity entity : studioProject.getEntities()) {
            if (isSuitable(entity)) {
                FtsEntityItem ftsEntity = entities.addEntity();
                ftsEntity.getEntityClass().setValue(entity.getFqn());
                ftsEntity.addInclude().getRe().setValue(".*");
            }
        }

        // Registering the new config lets onEntityAdded find it later through getConfig.
        FtsConfigHolder.getInstance(core).addConfig(ftsConfig);

        // With a root path of demo the value becomes "+demo/fts.xml", which setPropertyForce
        // writes as the core module's cuba.ftsConfig.
        String relativeFtsPath = "+" + studioProject.getRootPath() + "/fts.xml";
        appPropertiesFacade.setPropertyForce(core, "cuba.ftsConfig", relativeFtsPath);
    }

    /**
     * The same filter serves bulk creation and single additions, so both paths skip embeddable,
     * non-persistent and mapped-superclass entities alike.
     */
    private boolean isSuitable(Entity entity) {
        return !entity.isEmbeddable()
                && !entity.isNonPersistent()
                && !entity.isMappedSuperclass();
    }

    @Override
    public void onEntityAdded(EntityAddedEvent event) {
        Entity entity = event.getEntity();

        Module core = cubaModuleManager.getModuleMain(CubaModule.CORE);
        if (core == null) {
            return;
        }

        // Unsuitable entities never start a write command.
        if (isSuitable(entity)) {
            WriteCommandAction.runWriteCommandAction(project, "FTS Config update", null, () -> {
                FtsConfigHolder ftsConfigHolder = FtsConfigHolder.getInstance(core);
                FtsConfig config = ftsConfigHolder.getConfig();
                // A null config means the core module has no FTS config, so the entity is not
                // recorded and no file is created here.
                if (config == null) {
                    return;
                }

                // The entry has the same form as those written in createFtsConfigFile.
                FtsEntityItem ftsEntity = config.getEntities().addEntity();
                ftsEntity.getEntityClass().setValue(entity.getFqn());
                ftsEntity.addInclude().getRe().setValue(".*");
            });
        }
    }
}
