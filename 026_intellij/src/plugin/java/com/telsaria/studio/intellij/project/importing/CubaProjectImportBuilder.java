/*
 * Drives the wizard that imports an existing Gradle project as a Cuba project in IntelliJ IDEA.
 * doPrepare turns the chosen path into a project directory and hands it to the configuration
 * control. resolveProjectJdk picks a JDK to run Gradle with. After Gradle resolves the project,
 * applyExtraSettings copies the compiler output path and JDK into the wizard context. beforeCommit
 * aligns the IDE language level with the Gradle data, and the final callback imports the resolved
 * data into the created project.
 */
package com.telsaria.studio.intellij.project.importing;

import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.intellij.CubaIcons;
import com.intellij.externalSystem.JavaProjectData;
import com.intellij.ide.util.projectWizard.WizardContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.externalSystem.model.DataNode;
import com.intellij.openapi.externalSystem.model.project.ProjectData;
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemJdkUtil;
import com.intellij.openapi.externalSystem.service.project.ExternalProjectRefreshCallback;
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager;
import com.intellij.openapi.externalSystem.service.project.manage.ExternalProjectsManagerImpl;
import com.intellij.openapi.externalSystem.service.project.wizard.AbstractExternalProjectImportBuilder;
import com.intellij.openapi.externalSystem.settings.ExternalProjectSettings;
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.projectRoots.JavaSdk;
import com.intellij.openapi.projectRoots.JavaSdkVersion;
import com.intellij.openapi.projectRoots.JavaSdkVersionUtil;
import com.intellij.openapi.projectRoots.ProjectJdkTable;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.projectRoots.SdkTypeId;
import com.intellij.openapi.roots.LanguageLevelProjectExtension;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.java.LanguageLevel;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.CollectionFactory;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.gradle.util.GradleConstants;

public class CubaProjectImportBuilder extends AbstractExternalProjectImportBuilder<CubaImportFromGradleControl> {

    /**
     * The base wizard gets the data manager, a factory that builds the control, and the Gradle
     * system id, so this import runs through Gradle.
     */
    public CubaProjectImportBuilder() {
        super(ProjectDataManager.getInstance(), CubaImportFromGradleControl::new, GradleConstants.SYSTEM_ID);
    }

    @NotNull
    @Override
    public String getName() {
        return AppResourceBundle.message("CubaProjectImportBuilder.name");
    }

    @Override
    public Icon getIcon() {
        return CubaIcons.Tree.Cuba;
    }

    @Nullable
    @Override
    protected Sdk resolveProjectJdk(@NotNull WizardContext context) {
        final JavaSdk sdkType = JavaSdk.getInstance();
        final ProjectJdkTable projectJdkTable = ProjectJdkTable.getInstance();
        // Accepts only JDKs from 1.6 up to but not including 1.9, with a valid home path. A JDK
        // whose version cannot be read is rejected. (1.4.32's JavaSdkVersion has no isAtLeast: the
        // enum's order tells the same.)
        final Predicate<Sdk> predicate = jdk -> {
            final JavaSdkVersion version = sdkType.getVersion(jdk);
            return version != null && version.compareTo(JavaSdkVersion.JDK_1_6) >= 0 && version.compareTo(JavaSdkVersion.JDK_1_9) < 0 && ExternalSystemJdkUtil.isValidJdk(jdk.getHomePath());
        };

        // Keeps the registered JDKs that pass the predicate and returns the highest by version.
        // Registered 1.7, 1.8 and 11 give 1.8, because 11 is filtered out.
        final Sdk mostRecentUserSpecifiedSdk = projectJdkTable.getSdksOfType(sdkType).stream().filter(predicate).max(sdkType.versionComparator()).orElse(null);
        if (mostRecentUserSpecifiedSdk != null) {
            return mostRecentUserSpecifiedSdk;
        }

        // Home paths of every registered JDK, in a file-path set so paths are matched by
        // file-system rules. It is used to skip suggested homes that are already registered.
        final Set<String> availableJdkSet = Arrays.stream(projectJdkTable.getAllJdks()).map(Sdk::getHomePath).collect(Collectors.toCollection(CollectionFactory::createFilePathSet));
        for (String suggestedPath : sdkType.suggestHomePaths()) {
            if (!availableJdkSet.contains(FileUtil.toCanonicalPath(suggestedPath))) {
                // Builds an SDK object that is not yet in the table; when no name can be
                // suggested, the name falls back to an empty string.
                final Sdk jdk = sdkType.createJdk(ObjectUtils.notNull(sdkType.suggestSdkName(null, suggestedPath), ""), suggestedPath);
                if (predicate.test(jdk)) {
                    // Adding to the JDK table changes application state, so it runs in a write
                    // action. Only the first suggested home that passes the predicate is
                    // registered and returned.
                    ApplicationManager.getApplication().runWriteAction(() -> projectJdkTable.addJdk(jdk));
                    return jdk;
                }
            }
        }

        // Last fallback: the external-system utility chooses a JDK for the wizard's project, or
        // for the default project when the wizard has none yet.
        final Pair<String, Sdk> projectJdk = ExternalSystemJdkUtil.getAvailableJdk(context.getProject() != null ? context.getProject() : ProjectManager.getInstance().getDefaultProject());
        // USE_INTERNAL_JAVA means the IDE's own runtime, which is reported as no project JDK
        // (null).
        return ExternalSystemJdkUtil.USE_INTERNAL_JAVA.equals(projectJdk.first) ? null : projectJdk.second;
    }

    @Override
    protected void doPrepare(@NotNull WizardContext wizardContext) {
        String fileToImport = getFileToImport();

        // Refreshes the file system first so a file created just before the import can still be
        // found.
        final VirtualFile fileByUrl = LocalFileSystem.getInstance().refreshAndFindFileByPath(fileToImport);
        // If a build file was chosen, its parent directory becomes the linked path. A directory,
        // or a path that cannot be resolved, is kept as given.
        if (fileByUrl != null && !fileByUrl.isDirectory()) {
            final VirtualFile parent = fileByUrl.getParent();
            if (parent != null) {
                fileToImport = parent.getPath();
            }
        }

        final CubaImportFromGradleControl configurationControl = getControl(wizardContext.getProject());

        // The path is set after reset, so it is the last value applied to the control.
        configurationControl.setShowProjectFormatPanel(false);
        configurationControl.reset();
        configurationControl.setLinkedProjectPath(fileToImport);
    }

    @Override
    protected ExternalProjectRefreshCallback createFinalImportCallback(@NotNull Project project, @NotNull ExternalProjectSettings projectSettings) {
        return new ExternalProjectRefreshCallback() {
            @Override
            public void onSuccess(@Nullable final DataNode<ProjectData> externalProject) {
                // A refresh that yields no project data imports nothing.
                if (externalProject == null) return;
                // The true flag asks for a synchronous import into the new project.
                ProjectDataManager.getInstance().importData(externalProject, project, true);
            }

            @Override
            public void onFailure(@NotNull String errorMessage, @Nullable String errorDetails) {
                // nothing to do here
            }
        };
    }

    @Override
    protected void beforeCommit(@NotNull DataNode<ProjectData> dataNode, @NotNull Project project) {
        final DataNode<JavaProjectData> javaProjectDataNode = ExternalSystemApiUtil.find(dataNode, JavaProjectData.KEY);
        // Without Java data, the project's language level is left untouched.
        if (javaProjectDataNode == null) return;
        final LanguageLevel gradleLanguage = javaProjectDataNode.getData().getLanguageLevel();
        final LanguageLevelProjectExtension ljext = LanguageLevelProjectExtension.getInstance(project);
        // The level is written only when it differs from the current one.
        if (gradleLanguage != ljext.getLanguageLevel())
            ljext.setLanguageLevel(gradleLanguage);
    }

    @Override
    protected void applyExtraSettings(@NotNull WizardContext context) {
        final DataNode<ProjectData> projectDataNode = getExternalProjectNode();
        if (projectDataNode == null) return;
        final DataNode<JavaProjectData> javaProjectDataDataNode = ExternalSystemApiUtil.find(projectDataNode, JavaProjectData.KEY);
        if (javaProjectDataDataNode != null) {
            final JavaProjectData projectData = javaProjectDataDataNode.getData();
            // The wizard's compiler output directory becomes the output path reported by Gradle.
            context.setCompilerOutputDirectory(projectData.getCompileOutputPath());
            // Looks for a registered JDK that matches the Gradle-reported version. If none is
            // found, the context keeps the JDK it already had.
            Sdk jdk = JavaSdkVersionUtil.findJdkByVersion(projectData.getJdkVersion());
            if (jdk != null) {
                context.setProjectJdk(jdk);
            }
        }

    }

    @NotNull
    @Override
    protected File getExternalProjectConfigToUse(@NotNull File file) {
        // As in doPrepare, a chosen file resolves to its parent directory.
        return file.isDirectory() ? file : file.getParentFile();
    }


    public boolean isSuitableSdkType(SdkTypeId sdk) {
        // Identity check against the Java SDK type singleton, so only Java SDKs are accepted.
        return sdk == JavaSdk.getInstance();
    }

    @Nullable
    @Override
    public Project createProject(String name, String path) {
        // The project built by the base wizard is passed through setupCreatedProject before it is
        // returned.
        return ExternalProjectsManagerImpl.setupCreatedProject(super.createProject(name, path));
    }
}
