/*
 * Migrates a project to version 7.1 by editing its configuration and build files inside one
 * undoable write command. The migrate method first requires the Gradle build script. It then sets
 * web-module properties and removes REST filter and servlet mappings from the web and portal
 * web.xml files. It adds the REST API add-on when a front module or a REST config file is present,
 * prunes portal security http tags, and applies the source-set visitor from Migrator_7_0 to the
 * build script. Documents are saved only after the command completes.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.ProjectFiles;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.StudioUtils;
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

public class Migrator_7_1 implements Migrator {

    /**
     * Names compared by removeRestApiFromWebxml; tag text is trimmed before it is compared with
     * these values.
     */
    private static final String FILTER_NAME_TAG = "filter-name";
    private static final String REST_SPRING_SECURITY_FILTER_CHAIN = "restSpringSecurityFilterChain";
    private static final String SERVLET_NAME_TAG = "servlet-name";
    private static final String REST_API_KEY = "rest_api";

    private static final Logger log = Logger.getInstance(Migrator_7_1.class);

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
        // There are no options, so the options map passed to migrate goes unused.
        return Collections.emptyMap();
    }

    @Nullable
    @Override
    public String migrate(Project project, String version, Map<String, Boolean> options) {
        CubaModuleManager moduleManager = CubaModuleManager.getInstance(project);
        AppPropertiesFacade appProperties = AppPropertiesFacade.getInstance(project);

        GroovyFileImpl buildGradle = ProjectFiles.getInstance(project).getBuildGradle();
        // This check comes before any write, so nothing changes when the build script cannot be
        // found.
        if (buildGradle == null) {
            String errorMsg = "build.gradle file not found";
            log.warn(errorMsg);
            return errorMsg;
        }

        try {
            // All edits share one command so they can be undone together; an exception raised
            // inside ends the migration through the catch block below.
            WriteCommandAction.runWriteCommandAction(project, "Migrate Project", null, () -> {
                registerLegacyLoginAndMainScreens(appProperties, moduleManager);
                removeRestApiFromWebxml(project);

                if (isNeededAddRestApi(project, appProperties, moduleManager)) {
                    AppComponentUtils.addRestApiAddon(project, StudioUtils.generateRestClientIdAndSecret(StudioProject.getInstance(project)));

                    // The Gradle refresh is queued with invokeLater, so it starts after the
                    // current write command rather than inside it, and then runs in the
                    // background.
                    ApplicationManager.getApplication().invokeLater(() -> ExternalSystemUtil.refreshProjects(
                            new ImportSpecBuilder(project, GradleConstants.SYSTEM_ID)
                                    .use(ProgressExecutionMode.IN_BACKGROUND_ASYNC)
                                    .build()
                    ));
                }

                if (StudioProject.getInstance(project).isPortal()) {
                    removeUnusedSecurityTagsForPortal(project, moduleManager);
                }
                generatePropertyFilterApplyImmediately(appProperties, moduleManager);

                GroovyPsiElementFactory factory = GroovyPsiElementFactory.getInstance(project);
                // The build script is visited last, after the XML and property edits in this same
                // command.
                buildGradle.accept(new Migrator_7_0.UpdateSourceSetsRecursiveElementVisitor(factory));
            });
            // Flushes every edited document to disk once the write command has finished.
            FileDocumentManager.getInstance().saveAllDocuments();
            return null;
        } catch (Exception e) {
            log.warn("Migration Failed", e);
            return e.toString();
        }
    }

    /**
     * The method returns true as soon as a front module root exists. Otherwise it reads both REST
     * config properties from the web and portal modules and returns true only if some value finds
     * an XmlFile in those modules' main scope. For example, with no front module and no such
     * properties, the empty stream gives false.
     */
    static boolean isNeededAddRestApi(Project project, AppPropertiesFacade appProperties, CubaModuleManager moduleManager) {
        if (moduleManager.getModuleRoot(CubaModule.FRONT) != null) return true;
        List<String> properties = appProperties.getProperties(new CubaModule[]{CubaModule.WEB, CubaModule.PORTAL},
                new String[]{"cuba.rest.queriesConfig", "cuba.rest.servicesConfig"}, false);
        SearchHelper searchHelper = SearchHelper.getInstance(project);
        GlobalSearchScope mainModulesScope = moduleManager.getMainModulesScope(CubaModule.WEB, CubaModule.PORTAL);
        return StreamEx.of(properties)
                .anyMatch(property -> searchHelper.findFile(property, XmlFile.class, mainModulesScope) != null);
    }

    private void removeUnusedSecurityTagsForPortal(Project project, CubaModuleManager moduleManager) {
        Module portalModule = moduleManager.getModuleMain(CubaModule.PORTAL);
        SearchHelper searchHelper = SearchHelper.getInstance(project);
        List<XmlFile> springContextSecurityXmlFiles = searchHelper.findXmlConfigFiles(portalModule,
                "cuba.springContextConfig", false);
        if (springContextSecurityXmlFiles.isEmpty()) return;

        springContextSecurityXmlFiles.stream()
                .filter(xmlFile -> xmlFile.getName().endsWith("portal-security-spring.xml"))
                .map(XmlFile::getRootTag)
                .filter(Objects::nonNull)
                .flatMap(rootTag -> Arrays.stream(rootTag.findSubTags("http")))
                .filter(httpTag -> "/rest/**".equals(httpTag.getAttributeValue("pattern")) ||
                        "/api/**".equals(httpTag.getAttributeValue("pattern")) && httpTag.getAttribute("security") != null
                ).forEach(PsiElement::delete);

    }

    /**
     * Applies the same removal to the web and portal web.xml; a null file for either module is
     * skipped.
     */
    private void removeRestApiFromWebxml(Project project) {
        ProjectFiles projectFiles = ProjectFiles.getInstance(project);
        removeRestApiFromWebxml(projectFiles.getWebXmlFile(CubaModule.WEB));
        removeRestApiFromWebxml(projectFiles.getWebXmlFile(CubaModule.PORTAL));
    }

    private void removeRestApiFromWebxml(@Nullable XmlFile xmlFile) {
        if (xmlFile == null || xmlFile.getRootTag() == null) return;
        List<XmlTag> toDelete = new ArrayList<>();
        // Matching tags are collected first and deleted after the walk, so the tree is not changed
        // while the visitor is still traversing it.
        xmlFile.getRootTag().acceptChildren(new XmlElementVisitor() {
            @Override
            public void visitElement(PsiElement element) {
                // Elements that are not tags are still descended into, so tags nested below them
                // are reached.
                if (!(element instanceof XmlTag)) {
                    element.acceptChildren(this);
                    return;
                }
                XmlTag tag = (XmlTag) element;
                // A filter or servlet-mapping tag is not searched further, while every other tag
                // has its children visited recursively.
                if ("filter".equals(tag.getName())) {
                    XmlTag filterNameTag = tag.findFirstSubTag(FILTER_NAME_TAG);
                    // For example, a filter whose filter-name holds "
                    // restSpringSecurityFilterChain " matches, because the value is trimmed.
                    if (filterNameTag != null && REST_SPRING_SECURITY_FILTER_CHAIN.equals(filterNameTag.getValue().getTrimmedText())) {
                        toDelete.add(tag);
                    }
                } else if ("servlet-mapping".equals(tag.getName())) {
                    XmlTag nameTag = tag.findFirstSubTag(SERVLET_NAME_TAG);
                    // Only a servlet-mapping whose trimmed servlet-name equals rest_api is
                    // removed; the servlet declaration itself is left in place.
                    if (nameTag != null && REST_API_KEY.equals(nameTag.getValue().getTrimmedText())) {
                        toDelete.add(tag);
                    }

                } else {
                    tag.acceptChildren(this);
                }
            }
        });
        toDelete.forEach(PsiElement::delete);
    }

    /**
     * Both screen ids are set through setPropertyForce, and only when a web main module exists.
     */
    private void registerLegacyLoginAndMainScreens(AppPropertiesFacade appProperties, CubaModuleManager modulesManager) {
        if (modulesManager.getModuleMain(CubaModule.WEB) != null) {
            appProperties.setPropertyForce(CubaModule.WEB, "cuba.web.loginScreenId", "loginWindow");
            appProperties.setPropertyForce(CubaModule.WEB, "cuba.web.mainScreenId", "mainWindow");
        }
    }

    private void generatePropertyFilterApplyImmediately(AppPropertiesFacade appProperties, CubaModuleManager modulesManager) {
        if (modulesManager.getModuleMain(CubaModule.WEB) != null) {
            // Stores the literal string false, and only when a web main module exists.
            appProperties.setPropertyForce(CubaModule.WEB, "cuba.gui.genericFilterApplyImmediately", Boolean.FALSE.toString());
        }
    }
}
