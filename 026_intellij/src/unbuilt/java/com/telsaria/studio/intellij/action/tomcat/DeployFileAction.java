/*
 * Pushes the selected files into a running Tomcat for hot deployment. When the project model is
 * parsed, each selected file that exists on disk is scheduled with the HotDeployer as a content
 * change, inside a write action. Otherwise, for CUBA projects, a legacy path saves all documents
 * and copies each file into the conf directories of the matching applications. That path also
 * creates empty trigger files under `temp/<app>/triggers`, named after a class reload call or a
 * message cache clear. Which application directories receive a file depends on the module name
 * suffix and on whether any module name ends with `portal`; the number of files deployed is then
 * shown in a notification.
 */
package com.telsaria.studio.intellij.action.tomcat;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.message.CubaMessages;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.hotdeploy.HotDeployer;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import one.util.streamex.StreamEx;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;

public class DeployFileAction extends TomcatAction {
    private static final Logger log = Logger.getInstance(DeployFileAction.class);

    public DeployFileAction() {
        // Action text and description come from the message bundle.
        super(CubaTreeBundle.message("Actions.tomcat.deploy.text"), CubaTreeBundle.message("Actions.tomcat.deploy.description"));
    }

    @Override
    protected void tomcatActionPerformed(@NotNull AnActionEvent event, @NotNull Project project, String tomcatHome, String appName) {
        if (StudioProject.isCubaProjectParsed(project)) {
            HotDeployer hotDeployer = HotDeployer.getInstance(project);
            // Selected files are turned into paths, paths missing on disk are dropped, and the
            // rest are scheduled in selection order.
            WriteAction.run(() -> StreamEx.of(CubaActionUtil.getSelectedVirtualFiles(event, false))
                    .map(virtualFile -> Paths.get(virtualFile.getPath()))
                    .filter(Files::exists)
                    .forEachOrdered(path ->
                            hotDeployer.scheduleProcessPath(path, HotDeployer.EventType.FILE_CONTENT_CHANGE)
                    ));
        } else  if (CubaConstants.isCubaProject(project)) {
            PsiFile[] psiFiles = CubaActionUtil.getSelectedPsiFiles(event);
            doLegacyHotDeploy(project, tomcatHome, appName, psiFiles);
        }
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        // Non-CUBA projects use the base update logic. CUBA projects skip it, and the action is
        // shown and enabled exactly when at least one PSI file is selected.
        if (!CubaConstants.isCubaProject(e.getProject())) {
            super.update(e);
        } else {
            PsiFile[] psiFiles = CubaActionUtil.getSelectedPsiFiles(e);
            boolean selected = psiFiles.length != 0;
            e.getPresentation().setEnabledAndVisible(selected);
        }
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.BGT;
    }

    @Override
    protected boolean shouldHideEverywhere(@NotNull AnActionEvent e, @NotNull Project project) {
        // Hides the action unless the selection comes from a WEB, GUI or DESKTOP module.
        return !CubaActionUtil.isSelectedFileFromOneOfModules(e, project, false,
                CubaModule.WEB, CubaModule.GUI, CubaModule.DESKTOP);
    }

    private void doLegacyHotDeploy(Project project, String tomcatHome, String appName, PsiFile[] psiFiles) {
        SearchHelper searchHelper = SearchHelper.getInstance(project);
        int deployedCounter = 0;
        if (psiFiles.length > 0) {
            // Saves all open documents first so the copied files hold the editor's current
            // content; this is skipped when nothing is selected.
            ApplicationManager.getApplication().saveAll();
        }
        boolean isPortalProject = false;
        // The project counts as a portal project if any module name ends with `portal`; this
        // decides whether `global` files also go to the `-portal` application.
        for (Module module : ModuleManager.getInstance(project).getModules()) {
            if (module.getName().endsWith("portal")) {
                isPortalProject = true;
                break;
            }
        }
        for (PsiFile psiFile : psiFiles) {
            Module module = ModuleUtilCore.findModuleForPsiElement(psiFile);

            // Files that belong to no module are skipped and are not counted.
            if (module != null) {
                String relativeResourcePath = searchHelper.getResourcePath(psiFile);
                String moduleName = module.getName();
                String sourceFilePath = psiFile.getVirtualFile().getPath();

                try {
                    List<String> applicationNames = resolveApplicationNames(appName, moduleName, isPortalProject);
                    for (String currentAppName : applicationNames) {
                        // The resource path is appended directly after the app name. For example,
                        // `/opt/tomcat`, `app-core` and `/com/x/Foo.java` give
                        // `/opt/tomcat/conf/app-core/com/x/Foo.java`.
                        String destinationFileAbsolutePath = String.format("%s/conf/%s%s",
                                tomcatHome, currentAppName, relativeResourcePath);
                        ensureParentDirectoriesExists(destinationFileAbsolutePath);

                        File sourceFile = new File(sourceFilePath);
                        File destinationFile = new File(destinationFileAbsolutePath);
                        FileUtils.copyFile(sourceFile, destinationFile);

                        // One trigger file is created for each class declared in the file, named
                        // after a `reloadClass` call with the class's qualified name.
                        if (psiFile instanceof PsiClassOwner) {
                            for (PsiClass psiClass : ((PsiClassOwner) psiFile).getClasses()) {
                                createTrigger(
                                        tomcatHome,
                                        currentAppName,
                                        String.format("cuba_ClassLoaderManager.reloadClass('%s')", psiClass.getQualifiedName()));
                            }
                        }

                        if (CubaMessages.isMessageBundle(psiFile)) {
                            createTrigger(tomcatHome, currentAppName, "cuba_Messages.clearCache");
                        }
                    }

                    // Counts source files, not copies: a `global` file copied to three
                    // applications adds one. An IOException skips the remaining applications for
                    // that file, and the file is not counted.
                    deployedCounter++;
                } catch (IOException e) {
                    log.error("An error occurred during file deployment", e);
                }
            }
        }

        showNotification(String.format("[%d] files deployed", deployedCounter), project);
    }

    /**
     * Creates an empty file at `<tomcatHome>/temp/<app>/triggers/<triggerCode>`; a file already
     * there is left untouched.
     */
    private void createTrigger(String tomcatHome, String app, String triggerCode) throws IOException {
        String triggerPath = String.format(
                "%s/temp/%s/triggers/%s",
                tomcatHome,
                app,
                triggerCode);

        ensureParentDirectoriesExists(triggerPath);

        File trigger = new File(triggerPath);
        if (!trigger.exists()) {
            trigger.createNewFile();
        }
    }

    private void ensureParentDirectoriesExists(String filePath) {
        // Creates any missing parent directories of the target path; the result of `mkdirs` is not
        // checked.
        new File(filePath).getParentFile().mkdirs();
    }

    /**
     * Maps a module to the application conf directories it deploys into, checking suffixes in
     * order `core`, `global`, `portal`. With appName `app`, a `global` module in a portal project
     * gives `app-core`, `app` and `app-portal`; a `core` module gives `app-core`; any other suffix
     * gives `app`.
     */
    private List<String> resolveApplicationNames(String appName, String moduleName, boolean isPortalProject) {
        List<String> applicationsNames = new ArrayList<>();

        if (moduleName.endsWith("core")) {
            applicationsNames.add(appName + "-core");
        } else if (moduleName.endsWith("global")) {
            applicationsNames.add(appName + "-core");
            applicationsNames.add(appName);
            if (isPortalProject) {
                applicationsNames.add(appName + "-portal");
            }
        } else if (moduleName.endsWith("portal")) {
            applicationsNames.add(appName + "-portal");
        } else {
            applicationsNames.add(appName);
        }
        return applicationsNames;
    }
}
