/*
 * Takes the CubaProjectData nodes from an external-system import and passes them to the Studio
 * model in two phases. During importData it resets the StudioProject and takes the first non-null
 * CubaModel. It then records each database artifact's group id and file in both the StudioProject
 * and the persisted CubaProjectState, and calls CubaProjectResolver.importProject. After the
 * import succeeds, onSuccessImport finds the model again, may choose a JDK, ensures a default run
 * configuration, excludes the Tomcat and deploy directories, and calls proceedImport. If either
 * phase finds no CubaModel, it ends the sync and publishes an import-failed event instead.
 */
package com.telsaria.studio.intellij.project.resolve;

import com.telsaria.studio.backend.events.ProjectDataImportFailedListener;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.intellij.project.resolve.model.CubaModel;
import com.telsaria.studio.intellij.project.resolve.model.DbArtifactModel;
import com.telsaria.studio.intellij.runconfiguration.CubaRunConfigurationType;
import com.intellij.ide.impl.NewProjectUtil;
import com.intellij.ide.projectView.impl.ProjectRootsUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.externalSystem.model.DataNode;
import com.intellij.openapi.externalSystem.model.Key;
import com.intellij.openapi.externalSystem.model.project.ProjectData;
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemJdkUtil;
import com.intellij.openapi.externalSystem.service.project.IdeModelsProvider;
import com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider;
import com.intellij.openapi.externalSystem.service.project.manage.AbstractProjectDataService;
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.JavaSdk;
import com.intellij.openapi.projectRoots.JavaSdkVersion;
import com.intellij.openapi.projectRoots.ProjectJdkTable;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.roots.ModuleRootModificationUtil;
import com.intellij.openapi.roots.ex.ProjectRootManagerEx;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.StandardFileSystems;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles only nodes stored under CubaProjectData.KEY, and the resolver does the real work. This
 * service collects the node data and decides whether the import counts as failed.
 */
public class CubaProjectDataService extends AbstractProjectDataService<CubaProjectData, Project> {
    private static Logger log = Logger.getInstance(CubaProjectDataService.class);

    @NotNull
    @Override
    public Key<CubaProjectData> getTargetDataKey() {
        // The platform uses this key to choose which nodes reach importData and onSuccessImport.
        return CubaProjectData.KEY;
    }

    @Override
    public void importData(@NotNull Collection<DataNode<CubaProjectData>> toImport,
                           @Nullable ProjectData projectData,
                           @NotNull Project project,
                           @NotNull IdeModifiableModelsProvider modelsProvider) {
        // Returns before the reset below, so with no linked project data or no nodes the
        // StudioProject keeps its earlier state.
        if (projectData == null || toImport.isEmpty()) {
            return;
        }

        StudioProject studioProject = StudioProject.getInstance(project);

        // Reset before collecting so a previous sync's data does not mix with this one; if no
        // model is found below, the project stays reset.
        studioProject.reset();

        CubaModel cubaModel = null;
        // A set, so artifact models that are equal by equals are processed once even when several
        // nodes report them.
        Collection<DbArtifactModel> artifactModels = new HashSet<>();

        for (DataNode<CubaProjectData> dataNode : toImport) {
            CubaProjectData data = dataNode.getData();
            // Only the first model found is kept. For example, nodes carrying [null, A, B] yield A
            // and ignore B.
            if (cubaModel == null && data.getCubaModel() != null) {
                cubaModel = data.getCubaModel();
            }

            // Artifacts are collected from every node, including nodes without a CubaModel.
            DbArtifactModel dbArtifactModel = data.getDbArtifactModel();
            if (dbArtifactModel != null) {
                artifactModels.add(dbArtifactModel);
            }
        }

        // No node carried a model, so the import is treated as a non-CUBA project or a failed
        // import.
        if (cubaModel == null) {
            importFailed(studioProject);
            return;
        }

        CubaProjectState projectState = CubaProjectState.getInstance(project);
        // Cleared so that groups missing from this import do not survive from an earlier one.
        projectState.dbArtifacts.clear();

        artifactModels.forEach(artifactModel ->
                artifactModel.getArtifacts().forEach(it -> {
                    // If two artifacts share a group id, the later put wins in both maps, and the
                    // set's iteration order decides which one is later.
                    studioProject.getDbArtifacts().put(it.getGroupId(), it.getFile());

                    // The persisted state stores the path string, while the StudioProject holds
                    // the file itself.
                    projectState.dbArtifacts.put(it.getGroupId(), it.getFile().getPath());
                })
        );

        // The resolver receives a StudioProject that already holds the artifact files gathered
        // above.
        CubaProjectResolver.getInstance(project).importProject(studioProject, cubaModel);
    }

    @Override
    public void onSuccessImport(@NotNull Collection<DataNode<CubaProjectData>> imported,
                                @Nullable ProjectData projectData,
                                @NotNull Project project,
                                @NotNull IdeModelsProvider modelsProvider) {
        // Uses the same guard as importData: nothing is done and no failure is reported.
        if (projectData == null || imported.isEmpty()) {
            return;
        }

        CubaModel cubaModel = null;
        for (DataNode<CubaProjectData> dataNode : imported) {
            CubaProjectData data = dataNode.getData();
            CubaModel m = data.getCubaModel();
            if (cubaModel == null && m != null) {
                cubaModel = m;
            }
        }

        StudioProject studioProject = StudioProject.getInstance(project);

        if (cubaModel == null) {
            importFailed(studioProject);
            return;
        }

        // A JDK is only guessed when the persisted state reports that it has no stored state.
        if (!CubaProjectState.getInstance(project).hasState) {
            trySetSdk(project);
        }

        // Creates the run configuration only if it is absent, so repeated imports do not add
        // duplicates.
        CubaRunConfigurationType.createDefaultConfigurationForProjectIfNotExists(project);

        // Exclusions are set before proceedImport continues the import.
        markTomcatDirExcluded(projectData, studioProject, modelsProvider);

        CubaProjectResolver.getInstance(project).proceedImport(project,
                studioProject, cubaModel, true);
    }

    private void trySetSdk(@NotNull Project project) {
        // An SDK that is already set on the project is never replaced.
        if (ProjectRootManagerEx.getInstanceEx(project).getProjectSdk() != null) {
            return;
        }

        // Deferred to the event thread inside a write action, because applying a JDK changes the
        // project model. As a result, it completes after onSuccessImport has returned.
        ApplicationManager.getApplication().invokeLater(() -> WriteAction.run(() -> {
            JavaSdk instance = JavaSdk.getInstance();
            ProjectJdkTable table = ProjectJdkTable.getInstance();

            Predicate<Sdk> predicate = sdk -> {
                JavaSdkVersion version = instance.getVersion(sdk);

                // Accepts JDK 1.6 through 1.8 with a valid home path. For example, with 1.7, 1.8
                // and 9 registered, 1.8 is applied. If none match, nothing changes. (1.4.32's
                // JavaSdkVersion has no isAtLeast: the enum's order tells the same.)
                return version != null &&
                        version.compareTo(JavaSdkVersion.JDK_1_6) >= 0 &&
                        version.compareTo(JavaSdkVersion.JDK_1_9) < 0 &&
                        ExternalSystemJdkUtil.isValidJdk(sdk.getHomePath());
            };

            // Of the matching JDKs, versionComparator picks the highest.
            table.getSdksOfType(instance).stream()
                    .filter(predicate)
                    .max(instance.versionComparator())
                    .ifPresent(jdk ->
                            NewProjectUtil.applyJdkToProject(project, jdk));
        }));
    }

    /**
     * Clears the sync flag and notifies ProjectDataImportFailedListener subscribers synchronously
     * on the project's message bus.
     */
    private void importFailed(StudioProject studioProject) {
        log.info("Non CUBA project or import failed");
        studioProject.setSyncInProgress(false);
        ProjectDataImportFailedListener publisher = studioProject.getProject().getMessageBus()
                .syncPublisher(ProjectDataImportFailedListener.PROJECT_DATA_IMPORT_FAILED_TOPIC);
        publisher.projectImportFailed();
    }

    private void markTomcatDirExcluded(ProjectData projectData, StudioProject studioProject,
                                       IdeModelsProvider modelsProvider) {
        // Picks the first module whose external project path equals the linked project's root
        // path; if there is none, nothing is excluded.
        Module module = Arrays.stream(modelsProvider.getModules())
                .filter(it -> Objects.equals(projectData.getLinkedExternalProjectPath(),
                        ExternalSystemApiUtil.getExternalProjectPath(it)))
                .findFirst()
                .orElse(null);

        if (module == null) {
            return;
        }

        List<String> dirsToExclude = new ArrayList<>();

        // A module without content roots gets no exclusions at all, not even the deploy directory.
        if (modelsProvider.getContentRoots(module).length == 0) {
            return;
        }

        // Only the first content root is used, both for the ancestor checks and as the root passed
        // to updateExcludedFolders.
        VirtualFile contentRoot = modelsProvider.getContentRoots(module)[0];

        // The refresh lets a Tomcat directory created since the last scan be found on disk.
        VirtualFile tomcatFile = LocalFileSystem.getInstance()
                .refreshAndFindFileByPath(studioProject.getTomcatPath());

        if (tomcatFile != null) {
            // The Tomcat directory is excluded only if it lies strictly inside the content root
            // and the module has no exclude folder for it yet.
            if (VfsUtilCore.isAncestor(contentRoot, tomcatFile, true)
                    && ProjectRootsUtil.findExcludeFolder(module, tomcatFile) == null) {

                dirsToExclude.add(tomcatFile.getUrl());
            }
        } else if (FileUtil.isAncestor(studioProject.getPath(), studioProject.getTomcatPath(), true)) {
            dirsToExclude.add(VirtualFileManager.constructUrl(StandardFileSystems.FILE_PROTOCOL, studioProject.getTomcatPath()));
        }

        // (1.4.32's VfsUtilCore has no pathToUrl: the file URL is constructed from the path.)
        // <project>/deploy is always excluded, whether or not it exists.
        String deployDirPath = Paths.get(studioProject.getPath(), "deploy").toString();
        // A URL is built from the path, so deploy is excluded even if the directory does not exist
        // yet.
        dirsToExclude.add(VirtualFileManager.constructUrl(StandardFileSystems.FILE_PROTOCOL, deployDirPath));

        // A Tomcat path inside deploy is already covered by excluding deploy. For example,
        // <project>/tomcat passes this check when it lies under the content root, while
        // <project>/deploy/tomcat does not.
        if (!studioProject.getTomcatPath().startsWith(deployDirPath) &&
                FileUtil.isAncestor(contentRoot.getUrl(), VirtualFileManager.constructUrl(StandardFileSystems.FILE_PROTOCOL, studioProject.getTomcatPath()), true)) {
            dirsToExclude.add(VirtualFileManager.constructUrl(StandardFileSystems.FILE_PROTOCOL, studioProject.getTomcatPath()));
        }

        // The empty list holds the folders to un-exclude, so existing exclusions stay and the
        // collected URLs are added.
        ModuleRootModificationUtil.updateExcludedFolders(module, contentRoot,
                Collections.emptyList(), dirsToExclude);
    }
}
