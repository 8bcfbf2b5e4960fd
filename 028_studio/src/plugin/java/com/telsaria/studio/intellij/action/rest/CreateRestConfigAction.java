/*
 * A tree action that creates one REST configuration XML file in the web module, with a handler
 * that supplies the file name, the app property and the creation step. The target directory comes
 * from the handler's app property when it is set: everything before the value's last slash is
 * looked up as a directory in the web module's main scope. Without the property, the base class
 * picks the directory. The action is enabled only in the CUBA tree on the REST API section, and
 * only while the property is unset or the file is missing there.
 */
package com.telsaria.studio.intellij.action.rest;

import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaElementCreationAction;
import com.telsaria.studio.intellij.ui.cubatree.restapi.RestApiSection;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlFile;

import java.util.Objects;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

import static com.telsaria.studio.backend.util.PlatformVersion.platform_7_1_plus;

public abstract class CreateRestConfigAction extends CubaElementCreationAction {

    /**
     * Supplies the property name, the expected file name and the file creation, so each subclass
     * differs only by its handler.
     */
    private final RestConfigActionHandler handler;

    public CreateRestConfigAction(String text, RestConfigActionHandler handler) {
        super(text, CubaIcons.Cuba);
        this.handler = handler;
    }

    @Override
    protected CubaModule getCubaModule() {
        return CubaModule.WEB;
    }

    @NotNull
    @Override
    protected PsiDirectory foundPackageForCreation(@NotNull Project project, AnActionEvent event) {
        // The property is read from the web module's app properties, the same module getCubaModule
        // reports.
        String propertyValue = AppPropertiesFacade.getInstance(project).getProperty(getCubaModule(), handler.getPropertyName());
        if (propertyValue != null) {
            String targetPackagePath = targetPackagePath(propertyValue);
            PsiDirectory targetDirectory = findTargetDirectory(project, targetPackagePath);
            // A set property that points to a missing directory posts an error event, and the
            // requireNonNull below then throws, so creation stops instead of falling back to the
            // base class choice.
            if (targetDirectory == null) {
                new ExceptionEvent(this,
                        new IllegalArgumentException(),
                        String.format("Cannot find directory by path: %s in %s module", targetPackagePath, getCubaModule().getModuleName()))
                        .post(project);
            }
            return Objects.requireNonNull(targetDirectory);
        }
        // Only reached when the property is unset.
        return super.foundPackageForCreation(project, event);
    }

    @NotNull
    @Override
    protected PsiElement[] createElements(@NotNull Project project, @NotNull AnActionEvent e, @NotNull PsiDirectory targetDirectory) {
        XmlFile file = handler.createConfig(project, targetDirectory);
        // The handler returns null when creation failed and logs it, so the action then reports
        // that it created no elements.
        return file == null ? PsiElement.EMPTY_ARRAY : new PsiElement[] {file};
    }

    @Override
    protected boolean shouldHideEverywhere(@NotNull AnActionEvent e, @NotNull Project project) {
        StudioProject studioProject = StudioProject.getInstance(project);
        // Hidden unless one of two cases holds: platform_7_1_plus is true and a base project
        // carries the REST add-on group, or platform_7_1_plus is false and the project is a web
        // client; for example, a 7.1-plus project without the add-on hides the action.
        return !(platform_7_1_plus(project) && hasRestApiAddon(studioProject)) &&
                !(!platform_7_1_plus(project) && studioProject.isWebClient());
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return false;
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // With the REST API section selected and the property set, the action is enabled only
        // while the file named by the handler is absent from the target directory.
        return CubaActionUtil.isOneOfNodesSelected(e, RestApiSection.class) && (!propertyIsSet(project) || !fileExists(project, e));
    }

    @Override
    protected boolean isEnabledInEditor(@NotNull AnActionEvent e, @NotNull Project project) {
        return false;
    }

    private boolean fileExists(@NotNull Project project, AnActionEvent e) {
        // Runs on every update, so a directory that is not found counts as no file, without the
        // error event and exception of foundPackageForCreation.
        String propertyValue = AppPropertiesFacade.getInstance(project).getProperty(getCubaModule(), handler.getPropertyName());
        // With no property set, this falls back to foundPackageForCreation, which then takes the
        // base class path.
        PsiDirectory targetDirectory = propertyValue != null
                ? findTargetDirectory(project, targetPackagePath(propertyValue))
                : foundPackageForCreation(project, e);
        // The directory's own files are matched by exact name against the handler's file name;
        // subdirectories are not searched.
        return targetDirectory != null && StreamEx.of(targetDirectory.getFiles())
                .anyMatch(file ->
                        file.getName().equals(handler.getFileName()));
    }

    /**
     * Everything before the last slash is kept, e.g. "com/company/app/rest-queries.xml" gives
     * "com/company/app"; a value without a slash gives "".
     */
    private static String targetPackagePath(String propertyValue) {
        return propertyValue.substring(0, Math.max(0, propertyValue.lastIndexOf('/')));
    }

    private PsiDirectory findTargetDirectory(Project project, String targetPackagePath) {
        return SearchHelper.getInstance(project).findDirectory(targetPackagePath, CubaModuleManager.getInstance(project).getMainModulesScope(getCubaModule()));
    }

    private boolean propertyIsSet(Project project) {
        return AppPropertiesFacade.getInstance(project).getProperty(getCubaModule(), handler.getPropertyName()) != null;
    }

    private boolean hasRestApiAddon(StudioProject studioProject) {
        // True when any base project, direct or inherited, as returned by allBaseProjects, has
        // exactly this artifact group.
        return StreamEx.of(studioProject.allBaseProjects())
                .anyMatch(baseProject ->
                        baseProject.getArtifactGroup().equals("com.telsaria.addon.restapi"));
    }
}
