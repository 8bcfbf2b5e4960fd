/*
 * Migrates a project to the 7.2 layout. It first checks that build.gradle exists. It then runs one
 * write command that updates the Gradle wrapper, rewrites build.gradle, adjusts app and security
 * properties, edits web.xml parameters and converts one main-screen layout. After that it moves
 * deploy/tomcat aside to deploy/tomcat.old and clears the hot-deploy directory list. The result is
 * null on success, or a message describing why the migration stopped.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.ProjectFiles;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.screen.ScreenLoader;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.XmlElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElementFactory;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrExpression;
import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyFileImpl;

@SuppressWarnings("Duplicates")
public class Migrator_7_2 implements Migrator {

    private static Logger log = Logger.getInstance(Migrator_7_2.class);

    /**
     * The same version string is passed to MigrationHelper.updateGradleWrapper inside migrate.
     */
    @Override
    public String getTargetVersion() {
        return "7.2";
    }

    @Override
    public String getDescription() {
        return PmResourceBundle.message("migration_7_2.description");
    }

    @Override
    public Map<String, Boolean> getOptions() {
        // This migration offers no user choices, so the options map passed to migrate is always
        // empty.
        return Collections.emptyMap();
    }

    @Nullable
    @Override
    public String migrate(Project project, String previousVersion, Map<String, Boolean> options) {
        CubaModuleManager cubaModuleManager = CubaModuleManager.getInstance(project);
        AppPropertiesFacade appPropertiesFacade = AppPropertiesFacade.getInstance(project);
        GroovyFileImpl buildGradle = ProjectFiles.getInstance(project).getBuildGradle();

        // The check runs before the write command starts, so a missing build script stops the
        // migration before any file is edited.
        if (buildGradle == null) {
            String errorMessage = "build.gradle file not found";
            log.warn(errorMessage);
            return errorMessage;
        }

        try {
            // IntelliJ requires PSI and document edits to run inside a write action; wrapping all
            // the steps in one command also makes them undo as a single "Migrate Project" step.
            WriteCommandAction.runWriteCommandAction(project, "Migrate Project", null, () -> {
                MigrationHelper.updateGradleWrapper(project, getTargetVersion());
                updateBuildGradle(project, buildGradle);
                updateAppProperties(project, appPropertiesFacade, cubaModuleManager);
                updateWebXmlFiles(project);
                updateExtMainScreensHBox(project);
                updateSecurityAppProperties(project, appPropertiesFacade, cubaModuleManager);
            });

            // Moving the deployed server directory is a plain file-system operation through
            // java.nio, so it runs outside the write command.
            Path path = Paths.get(StudioProject.getInstance(project).getPath(), "deploy", "tomcat");
            Path oldPath = Paths.get(StudioProject.getInstance(project).getPath(), "deploy", "tomcat.old");
            if (Files.exists(path)) {
                // Files.move without REPLACE_EXISTING throws if the target exists, so any earlier
                // tomcat.old backup is deleted first.
                if (Files.exists(oldPath)) {
                    FileUtil.delete(oldPath.toFile());
                }
                Files.move(path, oldPath);
            }

        } catch (Exception e) {
            log.warn("Migration Failed", e);
            // Any exception, including an IOException from the move, is logged and its toString()
            // is returned as the error message.
            return e.toString();
        }

        PluginProjectConfig pluginProjectConfig = PluginProjectConfig.getInstance(project);
        // This is reached only when the migration succeeds; the stored hot-deploy directories are
        // replaced with a new empty list.
        pluginProjectConfig.getState().setHotDeployDirectories(new ArrayList<>());

        return null;
    }

    /**
     * The three core security properties are always written. cuba.rest.securityScope is written
     * for the web module only when its main module exists, and for the portal module only when the
     * project has a portal.
     */
    private void updateSecurityAppProperties(Project project, AppPropertiesFacade appPropertiesFacade, CubaModuleManager manager) {
        appPropertiesFacade.setPropertyForce(CubaModule.CORE, "cuba.security.rolesPolicyVersion", "1");
        appPropertiesFacade.setPropertyForce(CubaModule.CORE, "cuba.security.defaultPermissionValuesConfigEnabled", Boolean.TRUE.toString());
        appPropertiesFacade.setPropertyForce(CubaModule.CORE, "cuba.security.minimalRoleIsDefault", Boolean.FALSE.toString());

        if (manager.getModuleMain(CubaModule.WEB) != null) {
            appPropertiesFacade.setPropertyForce(CubaModule.WEB, "cuba.rest.securityScope", "GENERIC_UI");
        }

        if (StudioProject.getInstance(project).isPortal()) {
            appPropertiesFacade.setPropertyForce(CubaModule.PORTAL, "cuba.rest.securityScope", "GENERIC_UI");
        }
    }

    /**
     * Edits the visitor records are applied only after the traversal ends, so those edits never
     * change the tree while it is being walked. Queued deletions run before queued replacements.
     */
    private void updateBuildGradle(Project project, GroovyFileImpl buildGradle) {
        GroovyPsiElementFactory groovyPsiElementFactory = GroovyPsiElementFactory.getInstance(project);

        List<GrExpression> toDelete = new ArrayList<>();
        Map<GrExpression, GrExpression> toReplace = new HashMap<>();

        buildGradle.accept(new UpdateGroovyRecursiveElementVisitor(groovyPsiElementFactory, toReplace, toDelete));

        toDelete.forEach(PsiElement::delete);
        toReplace.forEach(PsiElement::replace);
    }

    private void updateAppProperties(Project project, AppPropertiesFacade appPropertiesFacade, CubaModuleManager manager) {
        StudioProject studioProject = StudioProject.getInstance(project);
        // && binds tighter than ||, so the condition holds when the REST add-on base project is
        // present, or when the platform version starts with "7.0" and
        // Migrator_7_1.isNeededAddRestApi agrees. For example, a "7.1.3" project without the
        // add-on is left unchanged.
        if (studioProject.getBaseProject("com.telsaria.addon.restapi") != null ||
                studioProject.getPlatformVersion().startsWith("7.0") && Migrator_7_1.isNeededAddRestApi(project, appPropertiesFacade, manager)) {
            updateRestResponseViewProperty(CubaModule.WEB, appPropertiesFacade, manager);
            updateRestResponseViewProperty(CubaModule.PORTAL, appPropertiesFacade, manager);
        }
    }

    private void updateRestResponseViewProperty(CubaModule module, AppPropertiesFacade appPropertiesFacade, CubaModuleManager manager) {
        // A module with no root module is skipped; otherwise cuba.rest.responseView is set to
        // "false" on that root.
        Module moduleRoot = manager.getModuleRoot(module);
        if (moduleRoot != null) {
            appPropertiesFacade.setPropertyForce(moduleRoot, "cuba.rest.responseView", "false");
        }
    }

    /**
     * Each of the core, web and portal web.xml files is handled the same way; absent files are
     * skipped in updateLocalAppPropertiesPath.
     */
    private void updateWebXmlFiles(Project project) {
        ProjectFiles projectFiles = ProjectFiles.getInstance(project);
        XmlFile coreXml = projectFiles.getWebXmlFile(CubaModule.CORE);
        updateLocalAppPropertiesPath(coreXml);

        XmlFile webXml = projectFiles.getWebXmlFile(CubaModule.WEB);
        updateLocalAppPropertiesPath(webXml);

        XmlFile portalWebXml = projectFiles.getWebXmlFile(CubaModule.PORTAL);
        updateLocalAppPropertiesPath(portalWebXml);
    }

    private void updateLocalAppPropertiesPath(@Nullable XmlFile coreXml) {
        // A null file or a file without a root tag leaves nothing to edit.
        if (coreXml == null || coreXml.getRootTag() == null) {
            return;
        }
        coreXml.getRootTag().acceptChildren(new XmlElementVisitor() {
            @Override
            public void visitXmlTag(XmlTag tag) {
                String name = tag.getName();
                if (!"param-name".equals(name)) {
                    // Only tags other than param-name are descended into, so the visitor searches
                    // all nesting levels for param-name tags but never looks inside them.
                    tag.acceptChildren(this);
                } else {
                    // For the appPropertiesConfig parameter, the next sibling tag holds the value.
                    // Its comma-separated entries that mention app-core.properties are dropped.
                    // For example, "classpath:app.properties,app-core.properties" becomes
                    // "classpath:app.properties".
                    if ("appPropertiesConfig".equals(tag.getValue().getText())) {
                        XmlTag sibling = PsiTreeUtil.getNextSiblingOfType(tag, XmlTag.class);
                        String value = sibling.getValue().getText();
                        List<String> availableValues = new ArrayList<>();
                        // The backslash before each escaped comma is doubled before the value is
                        // split on every comma.
                        value = value.replace("\\,", "\\\\,");
                        List<String> split = Arrays.asList(value.split(","));

                        for (String configValue : split) {
                            if (!configValue.contains("app-core.properties"))
                                availableValues.add(configValue);
                        }

                        // If every entry mentioned app-core.properties, the list is empty and the
                        // original text is kept rather than cleared.
                        if (availableValues.size() > 0) {
                            sibling.getValue().setText(String.join(",", availableValues));
                        }
                    }
                    else if ("LOCAL".equals(tag.getValue().getText())) {
                        // When a param-name reads LOCAL, the value edited is the sibling of the
                        // parent's first param-name tag; it is filtered the same way as above.
                        XmlTag sibling = PsiTreeUtil.getNextSiblingOfType(tag.getParentTag().findSubTags("param-name")[0], XmlTag.class);
                        String value = sibling.getValue().getText();
                        List<String> availableValues = new ArrayList<>();
                        value = value.replace("\\,", "\\\\,");
                        List<String> split = Arrays.asList(value.split(","));

                        for (String configValue : split) {
                            if (!configValue.contains("app-core.properties"))
                                availableValues.add(configValue);
                        }

                        if (availableValues.size() > 0) {
                            sibling.getValue().setText(String.join(",", availableValues));
                        }
                    }
                }
            }
        });
    }

    /**
     * For each screen whose descriptor has a window root extending the main-screen XML path, the
     * layout's first hbox is renamed to cssLayout when its id is horizontalWrap and its only child
     * is workArea. Every path returns true, including the paths for skipped screens.
     */
    private void updateExtMainScreensHBox(Project project) {
        ScreenLoader.getInstance(project).doProcessProjectScreens((configItem, controller) -> {
            if (controller != null) {
                Screen screen = Screen.fromController(controller);
                XmlFile descriptor = screen.getDescriptor();
                if (descriptor != null) {
                    XmlTag rootTag = descriptor.getRootTag();
                    if (rootTag == null || !rootTag.getName().equals("window")) {
                        return true;
                    }
                    String extendsValue = rootTag.getAttributeValue("extends");
                    if (extendsValue == null || !extendsValue.equals("/com/telsaria/cuba/web/app/main/main-screen.xml")) {
                        return true;
                    }
                    XmlTag layout = rootTag.findFirstSubTag("layout");
                    if (layout != null) {
                        XmlTag hbox = layout.findFirstSubTag("hbox");
                        // Only this exact structure is converted; an hbox with other children or
                        // another id keeps its name.
                        if (hbox != null && "horizontalWrap".equals(hbox.getAttributeValue("id"))) {
                            XmlTag[] subTags = hbox.getSubTags();
                            if (subTags.length == 1 && "workArea".equals(subTags[0].getName())) {
                                hbox.setName("cssLayout");
                            }
                        }
                    }
                }
            }
            return true;
        });
    }
}
