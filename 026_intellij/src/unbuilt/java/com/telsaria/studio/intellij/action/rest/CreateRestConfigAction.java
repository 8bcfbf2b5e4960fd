/*
 * Creates a REST configuration XML file in the WEB module, with a `RestConfigActionHandler`
 * supplying the property name, the file name and the creation logic. The target directory comes
 * from the module property named by the handler: the text before the last `/` is used as a package
 * path. When the property is unset, the superclass default is used. Visibility depends on platform
 * version together with either a REST API add-on or a web client. The action is enabled only on
 * the REST API section of the Cuba tree, and only while the configuration is not already present.
 */
package com.telsaria.studio.intellij.action.rest;

import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaElementCreationAction;
import com.telsaria.studio.intellij.ui.cubatree.restapi.RestApiSection;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlFile;

import java.util.Objects;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public abstract class CreateRestConfigAction extends CubaElementCreationAction {

    /**
     * Supplies the property name, expected file name and the actual XML creation; every path and
     * existence check here goes through it.
     */
    private final RestConfigActionHandler handler;

    public CreateRestConfigAction(String text,
                                  RestConfigActionHandler handler) {
        super(text, CubaIcons.Menu.Cuba);
        this.handler = handler;
    }

    @Override
    protected CubaModule getCubaModule() {
        return CubaModule.WEB;
    }

    @NotNull
    @Override
    protected PsiDirectory foundPackageForCreation(@NotNull Project project, @NotNull AnActionEvent actionEvent) {
        String prop = AppPropertiesFacade.getInstance(project).getProperty(getCubaModule(), handler.getPropertyName());
        if (prop != null) {
            // Drops the file name from the property value, e.g. `a/b/rest.xml` gives `a/b`; with
            // no slash, `lastIndexOf` returns -1 and `Math.max` turns it into 0, so the package
            // name is empty.
            String packageName = prop.substring(0, Math.max(0, prop.lastIndexOf('/')));
            PsiDirectory dir = findPackageDirectory(project, packageName);

            if (dir == null) {
                String errorMsg = String.format("Cannot find directory by path: %s in %s module", packageName,
                        getCubaModule().getModuleName());

                // The error event is posted first; `requireNonNull` then throws a
                // `NullPointerException` on the null directory, so creation does not continue.
                new ExceptionEvent(this, new IllegalArgumentException(), errorMsg).post(project);
            }
            return Objects.requireNonNull(dir);
        }
        return super.foundPackageForCreation(project, actionEvent);
    }

    @NotNull
    @Override
    protected PsiElement[] createElements(@NotNull Project project,
                                          @NotNull AnActionEvent event,
                                          @NotNull PsiDirectory dir) {
        XmlFile xml = handler.createConfig(project, dir);
        // A null result from the handler yields an empty array, meaning nothing was created.
        return xml == null 
                ? PsiElement.EMPTY_ARRAY
                : new PsiElement[]{xml};
    }

    @Override
    protected boolean shouldHideEverywhere(@NotNull AnActionEvent e, @NotNull Project project) {
        StudioProject studioProject = StudioProject.getInstance(project);
        // On 7.1 and later, the action is hidden unless a base project is the REST API add-on.
        // Before 7.1, it is hidden unless the project has a web client.
        return (!PlatformVersion.platform_7_1_plus(project) || !hasRestApiAddon(studioProject))
                && (PlatformVersion.platform_7_1_plus(project) || !studioProject.isWebClient());
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return false;
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // Disabled only when the property is set and the file already exists; any other state on
        // the REST API section allows creation.
        return CubaActionUtil.isOneOfNodesSelected(e, RestApiSection.class)
                && (!propertyIsSet(project) || !fileExists(project, e));
    }

    @Override
    protected boolean isEnabledInEditor(@NotNull AnActionEvent e, @NotNull Project project) {
        return false;
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.BGT;
    }

    private boolean fileExists(@NotNull Project project, AnActionEvent e) {
        String prop = AppPropertiesFacade.getInstance(project).getProperty(getCubaModule(), handler.getPropertyName());
        // When the property is set, this looks up the directory directly and returns false if it
        // is missing, instead of going through `foundPackageForCreation`, which would post an
        // error and throw.
        PsiDirectory dir = prop != null
                ? findPackageDirectory(project, prop.substring(0, Math.max(0, prop.lastIndexOf('/'))))
                : foundPackageForCreation(project, e);
        if (dir == null) {
            return false;
        }
        // Matches by the handler's file name only; the file-name part of the property value is not
        // compared.
        return StreamEx.of(dir.getFiles())
                .anyMatch(file -> file.getName().equals(handler.getFileName()));
    }

    private PsiDirectory findPackageDirectory(Project project, String packageName) {
        // The search is limited to the main-modules scope of the WEB module.
        return SearchHelper.getInstance(project)
                .findDirectory(packageName, CubaModuleManager.getInstance(project).getMainModulesScope(getCubaModule()));
    }

    private boolean propertyIsSet(Project project) {
        return AppPropertiesFacade.getInstance(project).getProperty(getCubaModule(), handler.getPropertyName()) != null;
    }


    private boolean hasRestApiAddon(StudioProject project) {
        // True when any base project's artifact group equals the REST API add-on group exactly.
        return StreamEx.of(project.allBaseProjects())
                .anyMatch(baseProject -> baseProject.getArtifactGroup().equals("com.telsaria.addon.restapi"));
    }
}
