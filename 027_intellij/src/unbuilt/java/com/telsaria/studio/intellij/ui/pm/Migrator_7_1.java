/*
 * Upgrade step whose target version is 7.1. migrate makes all its edits inside one write command.
 * It pins the legacy login and main screen ids and removes REST API servlet and filter entries
 * from the web and portal web.xml. It adds the REST API add-on when the project appears to use
 * REST, drops certain http blocks from the portal security config, sets a generic filter property
 * and updates source sets in build.gradle. It returns null on success, or an error text that the
 * caller reports.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.ProjectFiles;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.appcomponents.util.AppComponentUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder;
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode;
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.XmlElementVisitor;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.gradle.util.GradleConstants;
import org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElementFactory;
import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyFileImpl;

/**
 * Migration tasks to Platform version 7.1
 */
public class Migrator_7_1 implements Migrator {

    /**
     * These tag names and values identify the REST entries that removeRestApiFromWebxml deletes.
     */
    private static final String FILTER_NAME_TAG = "filter-name";
    private static final String REST_SPRING_SECURITY_FILTER_CHAIN = "restSpringSecurityFilterChain";

    private static final String SERVLET_NAME_TAG = "servlet-name";
    private static final String REST_API_KEY = "rest_api";

    private static Logger log = Logger.getInstance(Migrator_7_1.class);

    @Override
    public String getTargetVersion() {
        return "7.1";
    }

    @Override
    public String getDescription() {
        return PmResourceBundle.message("migration_7_1.description");
    }

    @Override
    public Map<String, Boolean> getOptions() {
        // Offers no options, so it adds nothing to the merged options map.
        return Collections.emptyMap();
    }

    @Nullable
    @Override
    public String migrate(Project project,
                          String targetVersion,
                          Map<String, Boolean> options) {

        CubaModuleManager moduleManager = CubaModuleManager.getInstance(project);
        AppPropertiesFacade appPropertiesFacade = AppPropertiesFacade.getInstance(project);
        GroovyFileImpl buildGradle = ProjectFiles.getInstance(project).getBuildGradle();
        // A missing build.gradle stops the migration before any file is changed and returns the
        // message as the error.
        if (buildGradle == null) {
            String msg = "build.gradle file not found";
            log.warn(msg);
            return msg;
        }
        try {
            // All edits share one write command, so they form a single undoable step.
            WriteCommandAction.runWriteCommandAction(project, "Migrate Project", null, () -> {
                registerLegacyLoginAndMainScreens(appPropertiesFacade, moduleManager);

                // web.xml entries are removed before the check below runs; that check relies on
                // properties and the FRONT module, not on web.xml.
                removeRestApiFromWebxml(project);
                if (isNeededAddRestApi(project, appPropertiesFacade, moduleManager)) {
                    AppComponentUtils.addRestApiAddon(project, this, "7.1.0");
                    // The Gradle refresh is queued with invokeLater so it runs after this write
                    // command, and it runs asynchronously in the background.
                    ApplicationManager.getApplication().invokeLater(() -> {
                        ExternalSystemUtil.refreshProjects(new ImportSpecBuilder(project, GradleConstants.SYSTEM_ID)
                                .use(ProgressExecutionMode.IN_BACKGROUND_ASYNC)
                                .build());
                    });
                }

                if (StudioProject.getInstance(project).isPortal()) {
                    removeUnusedSecurityTagsForPortal(project, moduleManager);
                }

                generatePropertyFilterApplyImmediately(appPropertiesFacade, moduleManager);

                GroovyPsiElementFactory groovyPsiElementFactory = GroovyPsiElementFactory.getInstance(project);
                // Reuses the 7.0 migrator's visitor to rewrite source sets in build.gradle.
                buildGradle.accept(
                    new Migrator_7_0.UpdateSourceSetsRecursiveElementVisitor(groovyPsiElementFactory)
                );
            });
            // Saving all documents writes the edits made above to disk before the caller
            // continues.
            FileDocumentManager.getInstance().saveAllDocuments();
            return null;
        } catch (Exception e) {
            log.warn("Migration Failed", e);
            return e.toString();
        }
    }

    private boolean isNeededAddRestApi(Project project, AppPropertiesFacade appPropertiesFacade, CubaModuleManager moduleManager) {
        // A FRONT module root on its own is enough to need the REST API add-on.
        if (moduleManager.getModuleRoot(CubaModule.FRONT) != null) {
            return true;
        }
        // Otherwise the strings returned for the REST queries and services config properties are
        // looked up as XML files in the main web and portal scope; finding any one of them means
        // REST is in use.
        List<String> properties = appPropertiesFacade.getProperties(
                new CubaModule[]{CubaModule.WEB, CubaModule.PORTAL},
                new String[]{"cuba.rest.queriesConfig", "cuba.rest.servicesConfig"},
                false);
        SearchHelper searchHelper = SearchHelper.getInstance(project);
        GlobalSearchScope scope = moduleManager.getMainModulesScope(CubaModule.WEB, CubaModule.PORTAL);
        return StreamEx.of(properties)
                .anyMatch(property -> searchHelper.findFile(property, XmlFile.class, scope) != null);
    }

    private void removeUnusedSecurityTagsForPortal(Project project, CubaModuleManager moduleManager) {
        // Only the portal main module's cuba.springContextConfig files whose names end with
        // portal-security-spring.xml are edited.
        Module mainModule = moduleManager.getModuleMain(CubaModule.PORTAL);
        List<XmlFile> files = SearchHelper.getInstance(project)
                .findXmlConfigFiles(mainModule, "cuba.springContextConfig", false);

        if (files.isEmpty()) {
            return;
        }
        files.stream()
                .filter(file -> file.getName().endsWith("portal-security-spring.xml"))
                .map(XmlFile::getRootTag)
                .filter(Objects::nonNull)
                .flatMap(xmlTag -> Arrays.stream(xmlTag.findSubTags("http")))
                .filter(tag -> "/rest/**".equals(tag.getAttributeValue("pattern")) ||
                        "/api/**".equals(tag.getAttributeValue("pattern")) &&
                                tag.getAttribute("security") != null)
                .forEach(PsiElement::delete);
    }

    private void removeRestApiFromWebxml(Project project) {
        ProjectFiles projectFiles = ProjectFiles.getInstance(project);
        removeRestApiFromWebxml(projectFiles.getWebXmlFile(CubaModule.WEB));
        removeRestApiFromWebxml(projectFiles.getWebXmlFile(CubaModule.PORTAL));
    }

    private void removeRestApiFromWebxml(@Nullable XmlFile webXmlFile) {
        if (webXmlFile == null || webXmlFile.getRootTag() == null) {
            return;
        }
        // Tags are collected first and deleted after the traversal, so the tree is not changed
        // while the visitor walks it.
        List<XmlTag> restToRemove = new ArrayList<>();
        webXmlFile
                .getRootTag()
                .acceptChildren(new XmlElementVisitor() {
                    @Override
                    public void visitElement(PsiElement element) {
                        if (element instanceof XmlTag) {
                            XmlTag tag = (XmlTag) element;
                            // Tags with children are descended into; only leaf tags are matched by
                            // name and text, and it is the matching tag's parent that gets
                            // removed.
                            if (tag.getSubTags().length > 0) {
                                tag.acceptChildren(this);
                                return;
                            }

                            String restApiElementName = REST_API_KEY;
                            String tagValue = tag.getValue().getText();

                            if ("filter-mapping".equals(tag.getName())
                                    && REST_SPRING_SECURITY_FILTER_CHAIN.equals(tagValue)) {
                                restToRemove.add(tag.getParentTag());
                                return;
                            }

                            // A filter-name of restSpringSecurityFilterChain removes its whole
                            // enclosing element, such as a filter or filter-mapping block.
                            if (FILTER_NAME_TAG.equals(tag.getName()) && REST_SPRING_SECURITY_FILTER_CHAIN.equals(tagValue)) {
                                restToRemove.add(tag.getParentTag());
                                return;
                            }

                            // A servlet-name of rest_api removes its enclosing element, such as a
                            // servlet or servlet-mapping block.
                            if (SERVLET_NAME_TAG.equals(tag.getName()) && restApiElementName.equals(tagValue)) {
                                restToRemove.add(tag.getParentTag());
                            }
                        }
                    }
                });
        restToRemove
                .forEach(PsiElement::delete);
    }

    /**
     * Both screen ids are written only when the web module exists; otherwise the properties are
     * left alone.
     */
    private void registerLegacyLoginAndMainScreens(AppPropertiesFacade propFacade, CubaModuleManager moduleManager) {
        // Keep the legacy login and main screens registered in the web module
        if (moduleManager.getModuleMain(CubaModule.WEB) != null) {
            propFacade.setPropertyForce(CubaModule.WEB, "cuba.web.loginScreenId", "loginWindow");
            propFacade.setPropertyForce(CubaModule.WEB, "cuba.web.mainScreenId", "mainWindow");
        }
    }

    private void generatePropertyFilterApplyImmediately(AppPropertiesFacade propFacade, CubaModuleManager moduleManager) {
        if (moduleManager.getModuleMain(CubaModule.WEB) != null) {
            // Sets the property to "false", again only when the web module exists.
            propFacade.setPropertyForce(CubaModule.WEB, "cuba.gui.genericFilterApplyImmediately", Boolean.FALSE.toString());
        }
    }
}
