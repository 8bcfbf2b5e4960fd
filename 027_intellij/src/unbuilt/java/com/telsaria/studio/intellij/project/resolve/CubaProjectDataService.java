/*
 * Applies the `CubaProjectData` nodes produced by a Gradle sync to the IDE project in two stages.
 * `importData` resets the `StudioProject` and takes the first non-null CUBA model from the nodes.
 * It records each DB artifact group-to-file mapping both in the `StudioProject` and in the
 * persisted `CubaProjectState`, then hands the model to the resolver's `importProject`.
 * `onSuccessImport` picks the first model again, ensures a default run configuration, excludes the
 * Tomcat and deploy directories from the root module, and calls `proceedImport`. If no node
 * carries a model, either stage clears the sync flag and publishes an import-failed event.
 */
package com.telsaria.studio.intellij.project.resolve;

import com.telsaria.studio.backend.events.ProjectDataImportFailedListener;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.intellij.project.resolve.model.CubaModel;
import com.telsaria.studio.intellij.project.resolve.model.DbArtifactModel;
import com.telsaria.studio.intellij.runconfiguration.CubaRunConfigurationType;
import com.intellij.ide.projectView.impl.ProjectRootsUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.externalSystem.model.DataNode;
import com.intellij.openapi.externalSystem.model.Key;
import com.intellij.openapi.externalSystem.model.project.ProjectData;
import com.intellij.openapi.externalSystem.service.project.IdeModelsProvider;
import com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider;
import com.intellij.openapi.externalSystem.service.project.manage.AbstractProjectDataService;
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootModificationUtil;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubaProjectDataService extends AbstractProjectDataService<CubaProjectData, Project> {

    private static Logger log = Logger.getInstance(CubaProjectDataService.class);

    @NotNull
    @Override
    public Key<CubaProjectData> getTargetDataKey() {
        return CubaProjectData.KEY;
    }

    @Override
    public void importData(@NotNull Collection<DataNode<CubaProjectData>> toImport,
                           @Nullable ProjectData projectData,
                           @NotNull Project project,
                           @NotNull IdeModifiableModelsProvider modelsProvider) {

        // With no project data or no nodes, it returns before resetting anything or reporting
        // failure.
        if (projectData == null || toImport.isEmpty()) {
            return;
        }

        StudioProject studioProject = StudioProject.getInstance(project);
        // Reset happens before any data is collected, so on the failure path below the project is
        // also left reset.
        studioProject.reset();

        CubaModel model = null;
        // A set drops artifact models that compare equal, so duplicates from several nodes are
        // recorded once.
        HashSet<DbArtifactModel> dbArtifactModels = new HashSet<>();

        for (DataNode<CubaProjectData> dataNode : toImport) {
            CubaProjectData projectModel = dataNode.getData();
            // The first non-null model wins; later nodes' models are ignored, but their DB
            // artifacts are still collected.
            if (model == null && projectModel.getCubaModel() != null) {
                model = projectModel.getCubaModel();
            }

            DbArtifactModel dbArtifactModel = projectModel.getDbArtifactModel();
            if (dbArtifactModel != null) {
                dbArtifactModels.add(dbArtifactModel);
            }
        }

        if (model == null) {
            importFailed(studioProject);
            return;
        }

        CubaProjectState projectState = CubaProjectState.getInstance(project);

        // Cleared first so groups from a previous sync do not survive in the persisted state.
        projectState.dbArtifacts.clear();
        dbArtifactModels.forEach(artifactModel -> artifactModel.getArtifacts()
                .forEach(artifactItemModel -> {
                    // If two artifact models share a group id, the later `put` wins, and which is
                    // later depends on the set's iteration order.
                    studioProject.getDbArtifacts().put(artifactItemModel.getGroupId(),
                            artifactItemModel.getFile());
                    // The persisted state keeps only the file path string, while the studio
                    // project keeps the file object itself.
                    projectState.dbArtifacts.put(artifactItemModel.getGroupId(),
                            artifactItemModel.getFile().getPath());
                }));

        CubaProjectResolver.getInstance(project).importProject(studioProject, model);
    }

    @Override
    public void onSuccessImport(@NotNull Collection<DataNode<CubaProjectData>> imported,
                                @Nullable ProjectData projectData,
                                @NotNull Project project,
                                @NotNull IdeModelsProvider modelsProvider) {

        if (projectData == null || imported.isEmpty()) {
            return;
        }
        CubaModel model = null;
        for (DataNode<CubaProjectData> dataNode : imported) {
            CubaModel cubaModel = dataNode.getData().getCubaModel();
            if (model == null && cubaModel != null) {
                model = cubaModel;
            }
        }
        StudioProject studioProject = StudioProject.getInstance(project);
        if (model == null) {
            importFailed(studioProject);
            return;
        }
        // The run configuration and folder exclusions are set up before `proceedImport` continues
        // the import.
        CubaRunConfigurationType.createDefaultConfigurationForProjectIfNotExists(project);
        markTomcatDirExcluded(projectData, studioProject, modelsProvider);
        CubaProjectResolver.getInstance(project).proceedImport(project, studioProject, model, true);
    }

    private void importFailed(StudioProject studioProject) {
        // Logged at info level because a non-CUBA project reaches this path as a normal case.
        log.info("Non CUBA project or import failed");

        // The sync flag is cleared before the event is published, so listeners see the sync as
        // finished.
        studioProject.setSyncInProgress(false);

        Project project = studioProject.getProject();
        ProjectDataImportFailedListener messagePublisher =
                project.getMessageBus().syncPublisher(ProjectDataImportFailedListener.PROJECT_DATA_IMPORT_FAILED_TOPIC);
        messagePublisher.projectImportFailed();
    }

    private void markTomcatDirExcluded(ProjectData projectData, StudioProject studioProject, IdeModelsProvider modelsProvider) {
        // The root module is the one whose external project path equals the linked Gradle project
        // path.
        Module module = Arrays.stream(modelsProvider.getModules())
                .filter(m -> Objects.equals(projectData.getLinkedExternalProjectPath(),
                            ExternalSystemApiUtil.getExternalProjectPath(m)))
                .findFirst().orElse(null);
        if (module == null) {
            return;
        }

        List<String> newExcludedUrls = new ArrayList<>();
        // Without a content root there is nowhere to register exclusions, so nothing is changed.
        if (modelsProvider.getContentRoots(module).length == 0) {
            return;
        }
        VirtualFile contentRoot = modelsProvider.getContentRoots(module)[0];

        // Returns null when the Tomcat directory does not exist on disk, which selects the
        // path-based branch below.
        VirtualFile tomcatDir = LocalFileSystem.getInstance().refreshAndFindFileByPath(studioProject.getTomcatPath());

        if (tomcatDir != null) {
            // The strict ancestor check keeps the content root itself from being excluded, and an
            // existing exclude folder is not added again.
            if (VfsUtilCore.isAncestor(contentRoot, tomcatDir, true)) {
                if (ProjectRootsUtil.findExcludeFolder(module, tomcatDir) == null) {
                    newExcludedUrls.add(tomcatDir.getUrl());
                }
            }
        } else if (FileUtil.isAncestor(studioProject.getPath(), studioProject.getTomcatPath(), true)) {
            // exclude tomcat inside the project dir even if it does not exist yet
            newExcludedUrls.add(VfsUtilCore.pathToUrl(studioProject.getTomcatPath()));
        }

        // also exclude deploy
        String projectDeployDir = Paths.get(studioProject.getPath(), "deploy").toString();
        // The deploy directory is excluded whether or not it exists yet.
        newExcludedUrls.add(VfsUtilCore.pathToUrl(projectDeployDir));

        // Tomcat under deploy is already covered; for example, with project `/p` and Tomcat
        // `/p/deploy/tomcat`, the path starts with `/p/deploy` and this step is skipped.
        if (!studioProject.getTomcatPath().startsWith(projectDeployDir)) {
            if (FileUtil.isAncestor(contentRoot.getUrl(), VfsUtilCore.pathToUrl(studioProject.getTomcatPath()), true)) {
                newExcludedUrls.add(VfsUtilCore.pathToUrl(studioProject.getTomcatPath()));
            }
        }

        // The empty list means no folders are un-excluded; the collected URLs are added under the
        // first content root.
        ModuleRootModificationUtil.updateExcludedFolders(module, contentRoot, Collections.emptyList(), newExcludedUrls);
    }
}
