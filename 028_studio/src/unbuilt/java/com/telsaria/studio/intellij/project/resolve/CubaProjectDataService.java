/*
 * Applies CubaProjectData nodes from a resolve to the IDE project in two phases. importData resets
 * the StudioProject, takes the first CUBA model found and records every database artifact's file
 * by group id in both the StudioProject and CubaProjectState. It then hands the model to
 * CubaProjectResolver.importProject. onSuccessImport picks the model the same way, ensures a
 * default run configuration, excludes the Tomcat and hsqldb directories from the root module and
 * calls proceedImport. In either phase, a missing model clears the sync flag and publishes the
 * import-failed event.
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
    public void importData(@NotNull Collection<DataNode<CubaProjectData>> toImport, @Nullable ProjectData projectData,
                           @NotNull Project project, @NotNull IdeModifiableModelsProvider modelsProvider) {
        // This early return leaves the sync flag and the StudioProject untouched and publishes
        // nothing.
        if (projectData == null || toImport.isEmpty()) {
            return;
        }

        StudioProject studioProject = StudioProject.getInstance(project);
        // The reset comes before the model check, so a run without a CUBA model still ends with
        // the StudioProject reset.
        studioProject.reset();

        CubaModel cubaModel = null;
        Collection<DbArtifactModel> dbArtifactModels = new HashSet<>();

        for (DataNode<CubaProjectData> node : toImport) {
            CubaProjectData data = node.getData();
            // Only the first node carrying a model counts. For example, nodes holding [null, A, B]
            // yield A.
            if (cubaModel == null && data.getCubaModel() != null) {
                cubaModel = data.getCubaModel();
            }
            DbArtifactModel dbArtifactModel = data.getDbArtifactModel();
            if (dbArtifactModel != null) {
                dbArtifactModels.add(dbArtifactModel);
            }
        }

        if (cubaModel == null) {
            importFailed(studioProject);
            return;
        }

        CubaProjectState projectCubaState = CubaProjectState.getInstance(project);
        // Clearing first drops groups left over from an earlier resolve. When a group id repeats,
        // the last file put wins, in HashSet iteration order.
        projectCubaState.dbArtifacts.clear();
        dbArtifactModels.forEach(model -> model.getArtifacts().forEach(artifactModel -> {
            studioProject.getDbArtifacts().put(artifactModel.getGroupId(), artifactModel.getFile());
            projectCubaState.dbArtifacts.put(artifactModel.getGroupId(), artifactModel.getFile().getPath());
        }));

        CubaProjectResolver.getInstance(project).importProject(studioProject, cubaModel);
    }

    @Override
    public void onSuccessImport(@NotNull Collection<DataNode<CubaProjectData>> imported, @Nullable ProjectData projectData,
                                @NotNull Project project, @NotNull IdeModelsProvider modelsProvider) {
        if (projectData == null || imported.isEmpty()) {
            return;
        }

        CubaModel cubaModel = null;

        for (DataNode<CubaProjectData> node : imported) {
            CubaProjectData data = node.getData();
            if (cubaModel == null && data.getCubaModel() != null) {
                cubaModel = data.getCubaModel();
            }
        }

        StudioProject studioProject = StudioProject.getInstance(project);
        if (cubaModel == null) {
            importFailed(studioProject);
            return;
        }

        CubaRunConfigurationType.createDefaultConfigurationForProjectIfNotExists(project);

        markTomcatDirExcluded(projectData, studioProject, modelsProvider);

        CubaProjectResolver.getInstance(project).proceedImport(project, studioProject, cubaModel, true);
    }

    private void importFailed(StudioProject studioProject) {
        log.info("Non CUBA project or import failed");
        studioProject.setSyncInProgress(false);
        studioProject.getProject().getMessageBus()
                .syncPublisher(ProjectDataImportFailedListener.PROJECT_DATA_IMPORT_FAILED_TOPIC).projectImportFailed();
    }

    /**
     * Finds the module whose external project path equals the linked project path and adds Tomcat
     * and deploy/hsqldb to the excluded folders of its first content root. A directory found on
     * disk is added only if no exclude folder already covers it, and Tomcat must also lie strictly
     * inside that content root. A directory not found on disk is added when its path lies strictly
     * under the project path.
     */
    private void markTomcatDirExcluded(ProjectData projectData, StudioProject studioProject, IdeModelsProvider modelsProvider) {
        Module rootModule = Arrays.stream(modelsProvider.getModules())
                .filter(module -> Objects.equals(projectData.getLinkedExternalProjectPath(),
                        ExternalSystemApiUtil.getExternalProjectPath(module)))
                .findFirst()
                .orElse(null);

        if (rootModule == null) {
            return;
        }

        List<String> excludeRootsUrls = new ArrayList<>();

        // A module with no content roots has no root to attach exclusions to, so nothing changes.
        if (modelsProvider.getContentRoots(rootModule).length == 0) {
            return;
        }

        VirtualFile moduleRootDir = modelsProvider.getContentRoots(rootModule)[0];

        // The refresh lets a directory the build just created be found. A null result sends this
        // branch to a plain path comparison.
        VirtualFile tomcatVirtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(studioProject.getTomcatPath());
        if (tomcatVirtualFile != null) {
            if (VfsUtilCore.isAncestor(moduleRootDir, tomcatVirtualFile, true)) {
                if (ProjectRootsUtil.findExcludeFolder(rootModule, tomcatVirtualFile) == null) {
                    excludeRootsUrls.add(tomcatVirtualFile.getUrl());
                }
            }
        } else {
            // The check is strict: with project /p, a Tomcat path of /p/deploy/tomcat qualifies,
            // but /p itself or /q/tomcat does not.
            if (FileUtil.isAncestor(studioProject.getPath(), studioProject.getTomcatPath(), true)) {
                excludeRootsUrls.add(VfsUtilCore.pathToUrl(studioProject.getTomcatPath()));
            }
        }

        // Gives /p/deploy/hsqldb for project /p, using the platform separator.
        String hsqldbStr = Paths.get(studioProject.getPath(), "deploy", "hsqldb").toString();

        VirtualFile hsqldbVirtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(hsqldbStr);
        if (hsqldbVirtualFile != null) {
            if (ProjectRootsUtil.findExcludeFolder(rootModule, hsqldbVirtualFile) == null) {
                excludeRootsUrls.add(hsqldbVirtualFile.getUrl());
            }
        } else {
            if (FileUtil.isAncestor(studioProject.getPath(), hsqldbStr, true)) {
                excludeRootsUrls.add(VfsUtilCore.pathToUrl(hsqldbStr));
            }
        }

        // The removal list is empty, so existing exclusions stay and only the gathered URLs are
        // added.
        ModuleRootModificationUtil.updateExcludedFolders(rootModule, moduleRootDir, new ArrayList<>(), excludeRootsUrls);
    }
}
