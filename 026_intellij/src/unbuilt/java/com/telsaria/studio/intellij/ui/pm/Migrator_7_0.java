/*
 * Migrates a project's build scripts, descriptors, XML configuration and property files to version
 * 7.0 by editing their PSI trees and files in place. migrate looks up the project-level services,
 * stops early if build.gradle is missing, and otherwise runs every step in a fixed order inside
 * one write command action. Steps share no state apart from the logger; each finds and edits its
 * files on its own, so a step sees whatever the earlier steps already wrote. The result is null on
 * success, or a message when build.gradle is missing or a step throws.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.telsaria.studio.backend.appcomponent.AppComponentDescriptorLoader;
import com.telsaria.studio.backend.dom.appcomponent.AppComponentItem;
import com.telsaria.studio.backend.dom.appcomponent.ArtifactItem;
import com.telsaria.studio.backend.dom.appcomponent.ModuleItem;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.ProjectFiles;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.pm.ProjectParseHelper;
import com.telsaria.studio.backend.pm.ProjectWriter;
import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.backend.util.intellij.ModuleType;
import com.intellij.lang.properties.psi.impl.PropertiesFileImpl;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElement;
import org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElementFactory;
import org.jetbrains.plugins.groovy.lang.psi.GroovyRecursiveElementVisitor;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.GrStatement;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.GrVariable;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.blocks.GrClosableBlock;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrApplicationStatement;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrReferenceExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.literals.GrLiteral;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.literals.GrString;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.path.GrMethodCallExpression;
import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyFileImpl;

/**
 * Migrator for the 7.0 target that offers no user options; all of its work happens in migrate.
 */
public class Migrator_7_0 implements Migrator {

    /**
     * Used only for warnings: a missing build.gradle, a failed migration and a failed module
     * directory rename.
     */
    private static Logger log = Logger.getInstance(Migrator_7_0.class);

    @Override
    public String getTargetVersion() {
        // Also passed to MigrationHelper.updateGradleWrapper during migrate, so the wrapper is
        // updated to this version.
        return "7.0";
    }

    @Override
    public String getDescription() {
        return PmResourceBundle.message("migration_7_0.description");
    }

    @Override
    public Map<String, Boolean> getOptions() {
        // An empty map, so the caller has no choices to show and migrate does not read the options
        // it receives.
        return Collections.emptyMap();
    }

    /**
     * Returns null when every step completes; otherwise it returns text describing why the
     * migration stopped.
     */
    @Nullable
    @Override
    public String migrate(Project project, String targetVersion, Map<String, Boolean> options) {
        StudioProject studioProject = StudioProject.getInstance(project);
        CubaModuleManager cubaModuleManager = CubaModuleManager.getInstance(project);
        ProjectWriter projectWriter = ProjectWriter.getInstance(project);
        SearchHelper searchHelper = SearchHelper.getInstance(project);
        GroovyFileImpl buildGradle = ProjectFiles.getInstance(project).getBuildGradle();
        AppPropertiesFacade appPropertiesFacade = AppPropertiesFacade.getInstance(project);

        // Without build.gradle nothing is changed at all; the warning text is logged and also
        // returned to the caller.
        if (buildGradle == null) {
            String message = "build.gradle file not found";
            log.warn(message);
            return message;
        }

        try {
            // All steps run in a single write command, which gives them the write access that PSI,
            // document and file edits require. The order matters: left-shift arguments are
            // rewritten before the other build.gradle edits, and the polymer-client rename runs
            // last. An exception thrown by any step leaves the lambda, is caught below and ends
            // the sequence, so later steps do not run.
            WriteCommandAction.runWriteCommandAction(project, "Migrate Project", null, () -> {
                migrateLeftShiftOperators(project, buildGradle);
                updateBuildGradle(project, buildGradle, cubaModuleManager, projectWriter);
                updateAppComponentDescriptor(project, studioProject, cubaModuleManager);
                updateAppWidgetSetGwtXml(studioProject, projectWriter);
                updateAppProperties(appPropertiesFacade, cubaModuleManager);
                addScreensScan(project, studioProject, cubaModuleManager, searchHelper);
                MigrationHelper.updateGradleWrapper(project, getTargetVersion());
                updateWebXmlFiles(project, studioProject, searchHelper);
                removeSpringSchemaLocation(project, searchHelper);
                updateThemeProperties(appPropertiesFacade, searchHelper);
                migratePolymerToFrontModule(project, buildGradle);
            });
            return null;
        } catch (Exception e) {
            log.warn("Migration Failed", e);
            // The exception's toString becomes the returned message, which holds both its class
            // and its detail text.
            return e.toString();
        }
    }

    /**
     * Rewrites build.gradle with two PSI visitors, registers the themes module when it exists,
     * drops the wrapper task and adds the Java-compatibility dependencies to the global module.
     */
    private void updateBuildGradle(Project project, GroovyFileImpl buildGradle, CubaModuleManager cubaModuleManager, ProjectWriter projectWriter) {
        GroovyPsiElementFactory factory = GroovyPsiElementFactory.getInstance(project);
        // The web toolkit module's configuration block, or null if there is none, is passed to the
        // first visitor below.
        GrClosableBlock webClosableBlock = ProjectParseHelper
                .getModuleConfigurationClosableBlock(buildGradle, ProjectWriter.getModuleVariableName(CubaModule.WEB_TOOLKIT.getModuleName()));

        // Deletions and replacements are gathered in these collections during the walk and applied
        // only after it, so the tree is not changed under a visitor that is still walking it.
        List<GrMethodCallExpression> callsToDelete = new ArrayList<>();

        Map<GrExpression, GrExpression> replacements = new HashMap<>();

        buildGradle.accept(new UpdateGroovyRecursiveElementVisitor(project, factory,
                replacements, callsToDelete, webClosableBlock));
        buildGradle.accept(new UpdateSourceSetsRecursiveElementVisitor(factory));

        // Deletions run before replacements. Both happen after both visitors have finished.
        callsToDelete.forEach(PsiElement::delete);
        replacements.forEach(PsiElement::replace);

        // connect the themes module if it exists
        if (cubaModuleManager.getModuleRoot(CubaModule.WEB_THEMES) != null) {
            // The themes module is added to settings.gradle and build.gradle, and a themes jar
            // task is added, only when the WEB_THEMES module root was found.
            projectWriter.addModuleToSettingsGradle(CubaModule.WEB_THEMES.getModuleName(), false);
            projectWriter.addWebThemesToBuildGradle(false, true);
            projectWriter.addThemesJarTask(buildGradle);
        }

        GrMethodCallExpression wrapperTaskExpression = ProjectParseHelper.getTaskExpression(buildGradle, "wrapper");
        if (wrapperTaskExpression != null) {
            // The whole enclosing application statement is deleted, not only the call expression,
            // so no part of the wrapper task declaration is left behind. If no such statement
            // encloses the call, the task is kept.
            GrApplicationStatement wrapperTaskApplicationStmt = ProjectParseHelper.getParentOfType(wrapperTaskExpression, GrApplicationStatement.class);
            if (wrapperTaskApplicationStmt != null) {
                wrapperTaskApplicationStmt.delete();
            }
        }

        addJavaCompatibilityDependencies(factory, buildGradle);
    }

    /**
     * Adds runtime jaxb-api and jaxb-runtime dependencies, guarded by a Java-version check, to the
     * globalModule configuration block. If build.gradle has no globalModule block, nothing is
     * added.
     */
    private void addJavaCompatibilityDependencies(GroovyPsiElementFactory factory, GroovyFileImpl buildGradle) {
        GrClosableBlock globalModuleBlock = ProjectParseHelper.getModuleConfigurationClosableBlock(buildGradle, "globalModule");
        if (globalModuleBlock == null) {
            return;
        }

        GrClosableBlock dependenciesBlock = ProjectParseHelper.getMethodClosableBlock(globalModuleBlock, "dependencies");
        // With no dependencies block, a complete block that wraps the guarded dependencies is
        // built from text and inserted into globalModule.
        if (dependenciesBlock == null) {
            GrExpression dependenciesExpr = factory.createExpressionFromText("dependencies {\n" +
                    "   if (!JavaVersion.current().isJava8()) {\n" +
                    "       runtime('javax.xml.bind:jaxb-api:2.3.1')\n" +
                    "       runtime('org.glassfish.jaxb:jaxb-runtime:2.3.1')\n" +
                    "   }\n" +
                    "}", null);

            GrMethodCallExpression[] applyExpressions = ProjectParseHelper.getMethodsCalls(globalModuleBlock, "apply", false);
            // The new block goes after the last apply call when there is one; otherwise it goes
            // right after the opening brace, so it becomes the block's first statement.
            if (applyExpressions.length == 0) {
                globalModuleBlock.addAfter(dependenciesExpr, globalModuleBlock.getLBrace());
            } else {
                globalModuleBlock.addAfter(dependenciesExpr, applyExpressions[applyExpressions.length - 1]);
            }
        } else {
            // With an existing dependencies block, only the guarded if statement is created, with
            // that block as the parsing context.
            GrStatement newDep = factory.createStatementFromText("if (!JavaVersion.current().isJava8()) {\n" +
                    "   runtime('javax.xml.bind:jaxb-api:2.3.1')\n" +
                    "   runtime('org.glassfish.jaxb:jaxb-runtime:2.3.1')\n" +
                    "}", dependenciesBlock);
            // Inserting before the closing brace places the new statement after every existing
            // dependency.
            dependenciesBlock.addBefore(newDep, dependenciesBlock.getRBrace());
        }
    }

    /**
     * Edits the app-component descriptor: removes the web-themes module entry and rewrites the web
     * module's artifacts that referred to the old themes and toolkit artifacts.
     */
    private void updateAppComponentDescriptor(Project project, StudioProject studioProject, CubaModuleManager cubaModuleManager) {
        AppComponentDescriptorLoader descriptorLoader = AppComponentDescriptorLoader.getInstance(project);
        AppComponentItem appComponentItem = descriptorLoader.getAppComponentItem();
        // && binds tighter than ||, so the method returns when there is no descriptor, or when
        // neither the WEB_THEMES nor the WEB_TOOLKIT module root exists. If either module root
        // exists, the descriptor is processed.
        if (appComponentItem == null || cubaModuleManager.getModuleRoot(CubaModule.WEB_THEMES) == null && cubaModuleManager.getModuleRoot(CubaModule.WEB_TOOLKIT) == null) {
            return;
        }
        ModuleItem webThemesModule = descriptorLoader.findModuleItemByName(appComponentItem, CubaModule.WEB_THEMES.getModuleName());
        if (webThemesModule != null) {
            webThemesModule.undefine();
        }
        ModuleItem webModule = descriptorLoader.findModuleItemByName(appComponentItem, CubaModule.WEB.getModuleName());
        if (webModule != null) {
            // The old artifact names are built from the module prefix. For example, prefix "app"
            // gives "app-web-themes" and "app-web-toolkit".
            String oldWebThemesArtifactName = studioProject.getModulePrefix() + "-web-themes";
            String oldWebToolkitArtifactName = studioProject.getModulePrefix() + "-web-toolkit";
            for (ArtifactItem artifactItem : webModule.getArtifacts()) {
                // An artifact matches only if both its name and its configuration match. A themes
                // artifact is renamed to the prefix plus "-web", e.g. "app-web", and its extension
                // becomes jar.
                if (oldWebThemesArtifactName.equals(artifactItem.getName().getValue())
                        && "themes".equals(artifactItem.getConfiguration().getValue())) {
                    artifactItem.getName().setValue(studioProject.getModulePrefix() + "-web");
                    artifactItem.getExt().setValue("jar");
                }

                // A toolkit artifact with the webcontent configuration becomes an app jar with the
                // "client" classifier and jar extension. Its configuration is then set to null.
                if (oldWebToolkitArtifactName.equals(artifactItem.getName().getValue())
                        && "webcontent".equals(artifactItem.getConfiguration().getValue())) {
                    artifactItem.getAppJar().setValue(true);
                    artifactItem.getClassifier().setValue("client");
                    artifactItem.getExt().setValue("jar");
                    artifactItem.getConfiguration().setValue(null);
                }
            }
        }
    }

    private void updateAppWidgetSetGwtXml(StudioProject studioProject, ProjectWriter projectWriter) {
        // Widget-set cleanup for every base project is delegated entirely to ProjectWriter.
        projectWriter.removeAppComponentsWidgetSets(studioProject.allBaseProjects());
    }

    private void updateAppProperties(AppPropertiesFacade appProperties, CubaModuleManager cubaModuleManager) {
        // The same secret rewrite is applied separately to the WEB and PORTAL modules; a module
        // whose root is not found is skipped.
        updateRestSecretProperty(CubaModule.WEB, appProperties, cubaModuleManager);
        updateRestSecretProperty(CubaModule.PORTAL, appProperties, cubaModuleManager);
    }

    private void updateRestSecretProperty(CubaModule cubaModule, AppPropertiesFacade appProperties, CubaModuleManager cubaModuleManager) {
        Module module = cubaModuleManager.getModuleRoot(cubaModule);
        if (module != null) {
            // The REST client secret is read from the module's app properties.
            String restSecret = appProperties.getProperty(module, "cuba.rest.client.secret", false);

            // Only a non-blank value is rewritten; a missing or blank secret is left as it is. For
            // example, a secret "abc" becomes "{noop}abc".
            if (StringUtils.isNotBlank(restSecret)) {
                appProperties.setPropertyForce(module, "cuba.rest.client.secret",
                        "{noop}" + restSecret);
            }
        }
    }

    /**
     * Adds a screens element, scanning the root package's web subpackage, to the first Spring XML
     * config file found for the web module's main module.
     */
    private void addScreensScan(Project project, StudioProject studioProject, CubaModuleManager cubaModuleManager, SearchHelper searchHelper) {
        Module webModule = cubaModuleManager.getModuleMain(CubaModule.WEB);
        if (webModule == null) {
            return;
        }

        // Only the first file found for the property is edited; any other files in the list are
        // left unchanged.
        List<XmlFile> xmlConfigFiles = searchHelper.findXmlConfigFiles(webModule, "cuba.springContextConfig", false);
        if (xmlConfigFiles.isEmpty()) {
            return;
        }

        XmlTag rootXmlTag = xmlConfigFiles.get(0).getRootTag();
        if (rootXmlTag == null) {
            return;
        }

        // Find namespace prefix for cuba-gui.xsd, declaring it as gui if missing.
        String xsdPrefix = StreamEx.of(rootXmlTag.getLocalNamespaceDeclarations().entrySet())
                .filter(entry -> "http://schemas.telsaria.com/cuba/spring/cuba-gui.xsd".equals(entry.getValue()))
                .map(Map.Entry::getKey).findFirst().orElse(null);
        // No declaration for the gui schema exists on the root tag, so the tag is given one with
        // the prefix "gui". That prefix is then used for the new tag.
        if (xsdPrefix == null) {
            xsdPrefix = "gui";
            rootXmlTag.setAttribute("xmlns:" + xsdPrefix, "http://schemas.telsaria.com/cuba/spring/cuba-gui.xsd");
        }

        XmlTag[] screensSubTags = rootXmlTag.findSubTags("screens", "http://schemas.telsaria.com/cuba/spring/cuba-gui.xsd");
        // An existing screens element in that namespace stops the step, so a second run adds no
        // duplicate. A namespace declaration added just above stays in place.
        if (screensSubTags.length != 0) {
            return;
        }

        // The tag is created from text with the resolved prefix, so it is bound to the same
        // namespace the root tag declares.
        XmlTag screensTag = XmlElementFactory.getInstance(project).createTagFromText("<" + xsdPrefix + ":screens />");
        // The tag is added as the root's last child; the returned instance is the one now in the
        // file, so the attribute is set on it and not on the detached template.
        screensTag = rootXmlTag.addSubTag(screensTag, false);
        // For example, root package "com.example" gives base-packages="com.example.web".
        screensTag.setAttribute("base-packages", studioProject.getRootPackage() + ".web");
    }

    /**
     * Removes obsolete entries from the web module's web.xml, and from the web.xml named by the
     * WAR build settings when they give one.
     */
    private void updateWebXmlFiles(Project project, StudioProject studioProject, SearchHelper searchHelper) {
        ProjectFiles projectFiles = ProjectFiles.getInstance(project);
        XmlFile webXmlFile = projectFiles.getWebXmlFile(CubaModule.WEB);
        if (webXmlFile != null && webXmlFile.getRootTag() != null) {
            // Only the first context-param whose param-name is webResourcesTs is deleted. The
            // whole context-param is removed, not just its name tag.
            StreamEx.of(webXmlFile.getRootTag().findSubTags("context-param"))
                    .map(tag -> tag.findFirstSubTag("param-name"))
                    .findFirst(tag -> tag != null && "webResourcesTs".equals(tag.getValue().getText()))
                    .ifPresent(tag -> Objects.requireNonNull(tag.getParentTag()).delete());
        }

        if (studioProject.getWarBuild() != null && studioProject.getWarBuild().getWebXml() != null) {
            // The WAR web.xml path is resolved against the project path, because the WAR build
            // settings give it relative to that path.
            XmlFile xmlFile = (XmlFile) searchHelper.findFile(
                    Paths.get(studioProject.getPath(), studioProject.getWarBuild().getWebXml()),
                    XmlFile.class,
                    false
            );
            if (xmlFile != null && xmlFile.getRootTag() != null) {
                XmlTag rootTag = xmlFile.getRootTag();
                // Both matching tags are collected first and deleted together after both searches.
                // A set holds them, so a tag that matched twice is deleted once.
                Set<XmlTag> tagsToDelete = new HashSet<>();
                Arrays.stream(rootTag.findSubTags("context-param"))
                        .map(tag -> tag.findFirstSubTag("param-name"))
                        .filter(Objects::nonNull)
                        .filter(tag -> "webResourcesTs".equals(tag.getValue().getText()))
                        .findFirst()
                        .ifPresent(tag -> tagsToDelete.add(tag.getParentTag()));

                // The first listener whose listener-class is the named websocket initializer class
                // is removed as a whole element.
                Arrays.stream(rootTag.findSubTags("listener"))
                        .map(tag -> tag.findFirstSubTag("listener-class"))
                        .filter(Objects::nonNull)
                        .filter(tag -> "com.vaadin.server.communication.JSR356WebsocketInitializer".equals(tag.getValue().getText()))
                        .findFirst()
                        .ifPresent(tag -> tagsToDelete.add(tag.getParentTag()));

                tagsToDelete.forEach(PsiElement::delete);
            }
        }
    }

    /**
     * Removes the xmlns:xsi and xsi:schemaLocation attributes from the root tag of every writable
     * Spring XML config file found in the main modules of CORE, WEB, GUI, PORTAL and DESKTOP.
     */
    private void removeSpringSchemaLocation(Project project, SearchHelper searchHelper) {
        CubaModuleManager moduleManager = CubaModuleManager.getInstance(project);

        List<Module> subModules = StreamEx.of(CubaModule.CORE, CubaModule.WEB, CubaModule.GUI, CubaModule.PORTAL, CubaModule.DESKTOP)
                .map(m -> moduleManager.getModule(m, ModuleType.MAIN)).toList();

        Set<XmlFile> allXmlConfigFiles = new HashSet<>();
        // Every config property in SPRING_CONFIGS_PROPERTIES is searched in every listed module.
        // The set merges files found through more than one property or module, so each file is
        // edited only once.
        for (String propName : CubaConstants.SPRING_CONFIGS_PROPERTIES) {
            for (Module subModule : subModules) {
                allXmlConfigFiles.addAll(searchHelper.findXmlConfigFiles(subModule, propName, false));
            }
        }

        // Files that cannot be written are skipped, and the files in that case are left unchanged.
        for (XmlFile xmlFile : StreamEx.of(allXmlConfigFiles).filter(PsiElement::isWritable).toSet()) {
            XmlTag rootXmlTag = xmlFile.getRootTag();
            if (rootXmlTag == null) {
                continue;
            }

            XmlAttribute xsiAttr = rootXmlTag.getAttribute("xmlns:xsi");
            if (xsiAttr != null) {
                // remove whitespace before attribute
                PsiElement prevSiblingAttrElement = xsiAttr.getPrevSibling();
                if (prevSiblingAttrElement instanceof PsiWhiteSpace) {
                    prevSiblingAttrElement.delete();
                }
                xsiAttr.delete();
            }

            // Each attribute is removed on its own, so a root tag that has only one of the two
            // attributes is still cleaned.
            XmlAttribute xsiSchemaLocationAttr = rootXmlTag.getAttribute("xsi:schemaLocation");
            if (xsiSchemaLocationAttr != null) {
                // remove whitespace before attribute
                PsiElement prevSiblingAttrElement = xsiSchemaLocationAttr.getPrevSibling();
                if (prevSiblingAttrElement instanceof PsiWhiteSpace) {
                    prevSiblingAttrElement.delete();
                }
                xsiSchemaLocationAttr.delete();
            }
        }
    }

    /**
     * Rewrites the first argument of every appResource, appProperty and rootProperty call in
     * build.gradle, changing the quoting around condition markers and "<" characters.
     */
    private void migrateLeftShiftOperators(Project project, GroovyFileImpl buildGradle) {
        GroovyPsiElementFactory factory = GroovyPsiElementFactory.getInstance(project);
        buildGradle.accept(new GroovyRecursiveElementVisitor() {
            @Override
            public void visitMethodCallExpression(GrMethodCallExpression expression) {
                // The super call is made first, so nested calls are rewritten before the call that
                // contains them.
                super.visitMethodCallExpression(expression);

                if (expression.getInvokedExpression() instanceof GrReferenceExpression) {
                    GrReferenceExpression refExpr = (GrReferenceExpression) expression.getInvokedExpression();
                    if (refExpr.getReferencedName() != null &&
                            Arrays.asList("appResource", "appProperty", "rootProperty").contains(refExpr.getReferencedName())) {

                        // Only the first argument is considered; calls without arguments are left
                        // alone.
                        GrExpression[] arguments = expression.getArgumentList().getExpressionArguments();
                        if (arguments.length > 0) {
                            GrExpression newArgument = addQuotes(arguments[0]);
                            // addQuotes returns the same instance when it changes nothing, or when
                            // it edited a GrString in place. The identity check skips the replace
                            // in both cases.
                            if (newArgument != arguments[0]) {
                                arguments[0].replace(newArgument);
                            }
                        }
                    }
                }
            }

            // Literals written in single or double quotes get a new expression built from edited
            // text; other literals are returned unchanged. A GrString is edited in place and
            // returned as is, and any other expression is returned untouched.
            protected GrExpression addQuotes(GrExpression expression) {
                if (expression instanceof GrLiteral) {
                    GrLiteral literal = (GrLiteral) expression;
                    if (!literal.getText().startsWith("'") && !literal.getText().startsWith("\"")) {
                        return expression;
                    }

                    // The first "<='" sequence is removed from the literal's text, quotes
                    // included, before the condition marker is handled.
                    String value = expression.getText()
                            .replaceFirst("<='", "");

                    // When the text holds the CONDITION marker and any of ":V[", ":M[", ":T[" or
                    // ":E[", every occurrence of the marker is wrapped in double quotes. Otherwise
                    // every occurrence is wrapped in single quotes.
                    if (StringUtils.contains(value, CubaConstants.CONDITION) && (
                            StringUtils.contains(value, ":V[")
                                    || StringUtils.contains(value, ":M[")
                                    || StringUtils.contains(value, ":T[")
                                    || StringUtils.contains(value, ":E[")
                    )) {
                        value = value.replace(CubaConstants.CONDITION, "\"" + CubaConstants.CONDITION + "\"");
                    } else {
                        value = value.replace(CubaConstants.CONDITION, "'" + CubaConstants.CONDITION + "'");
                    }

                    // The edited text is parsed again as a Groovy expression, which then replaces
                    // the original first argument.
                    return factory.createExpressionFromText(value);
                }

                if (!(expression instanceof GrString)) {
                    return expression;
                }
                // Each element inside the GrString is checked through its nearest enclosing
                // expression, or through the element itself when it has none. When that text
                // trimmed is exactly "<=", its "<" is replaced by a quoted "<", so "<=" becomes
                // the text "<" quoted followed by "=".
                expression.accept(new GroovyRecursiveElementVisitor() {
                    @Override
                    public void visitElement(GroovyPsiElement element) {
                        GrExpression parent = ProjectParseHelper.getParentOfType(element, GrExpression.class);
                        PsiElement finalExpression = parent == null ? element : parent;
                        String text = finalExpression.getText();
                        if (text != null && text.startsWith("<") && text.trim().equals("<="))
                            finalExpression.replace(factory.createExpressionFromText(text.replace("<", "\"<\"")));
                        super.visitElement(element);
                    }
                });
                return expression;
            }
        });
    }

    private void updateThemeProperties(AppPropertiesFacade appProperties, SearchHelper searchHelper) {
        // The values are copied into a new list, because replaceAll below edits the list in place.
        List<String> archives = new ArrayList<>(appProperties.getProperties(CubaModule.WEB, "cuba.themeConfig"));

        String packagePrefix = "com/telsaria/cuba/";
        // themePathPattern matches a base theme file, bare or with directories, e.g.
        // "halo-theme.properties" or "/a/b/hover-theme.properties". themeFilePattern matches only
        // a bare base file name.
        Pattern themePathPattern = Pattern.compile("/?(\\w+/)*(havana|halo|hover)-theme\\.properties");
        Pattern themeFilePattern = Pattern.compile("(havana|halo|hover)-theme\\.properties");

        String newValue;

        // in app theme files: @include of a base theme file -> packagePrefix + base theme file
        for (String fileName : archives) {
            // Base theme files are skipped here; only application theme files have their @include
            // lines rewritten.
            if (themePathPattern.matcher(fileName).matches()) {
                continue;
            }

            // Entries whose file cannot be found are skipped without any error.
            PropertiesFileImpl file = (PropertiesFileImpl) searchHelper.findFile(fileName, PropertiesFileImpl.class, false);
            if (file == null) {
                continue;
            }

            file.getProperties().stream()
                    .filter(property -> "@include".equals(property.getKey()))
                    .filter(property -> property.getValue() != null)
                    .forEach(property -> {
                        String include = property.getValue();
                        if (themeFilePattern.matcher(include).matches()) {
                            // "@include=hover-theme.properties" becomes
                            // "com/telsaria/cuba/hover-theme.properties". Includes that carry a
                            // directory are kept.
                            property.setValue(packagePrefix + include);
                        }
                    });
        }

        // properties: cuba.themeConfig -> packagePrefix + cuba.themeConfig
        archives.replaceAll(fileName -> {
            // Only bare base theme names get the prefix. For example, ["halo-theme.properties",
            // "app-theme.properties"] becomes [packagePrefix + "halo-theme.properties",
            // "app-theme.properties"].
            if (themeFilePattern.matcher(fileName).matches()) {
                return packagePrefix + fileName;
            }

            return fileName;
        });

        // The values are joined with single spaces and the property is force-written, even when no
        // entry changed.
        newValue = StringUtils.join(archives, " ");
        appProperties.setPropertyForce(CubaModule.WEB, "cuba.themeConfig", newValue);
    }

    /**
     * Renames the polymer-client module to the FRONT module name: the directory, settings.gradle
     * text, the module variable and its configuration block in build.gradle. The step returns
     * without edits when the polymerClientModule block, settings.gradle or the
     * modules/polymer-client directory is missing.
     */
    private void migratePolymerToFrontModule(Project project, GroovyFileImpl buildGradle) {
        PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(project);
        GroovyPsiElementFactory factory = GroovyPsiElementFactory.getInstance(project);

        GrClosableBlock polymerClientModule = ProjectParseHelper.getModuleConfigurationClosableBlock(buildGradle, "polymerClientModule");
        if (polymerClientModule == null) {
            return;
        }

        GroovyFileImpl settingsGradle = ProjectFiles.getInstance(project).getSettingsGradle();
        if (settingsGradle == null) {
            return;
        }

        VirtualFile modulesDir = project.getBaseDir().findChild("modules");
        VirtualFile polymerClientDir = modulesDir == null ? null : modulesDir.findChild("polymer-client");

        if (polymerClientDir != null) {
            try {
                // If the rename fails, the step logs the error and stops before settings.gradle or
                // build.gradle are touched.
                polymerClientDir.rename(this, CubaModule.FRONT.getModuleName());
            } catch (IOException e) {
                log.warn("Failed to rename polymer-client module to front module", e);
                return;
            }
        } else {
            return;
        }

        Document document = psiDocumentManager.getDocument(settingsGradle);
        if (document != null) {
            String oldText = settingsGradle.getText();
            // Every occurrence of "polymer-client" in settings.gradle is replaced; the pattern has
            // no regex metacharacters, so it matches literally.
            String newText = oldText.replaceAll("polymer-client", "front");
            document.setText(newText);
            // Committing the document brings the PSI in line with the new text, so later PSI reads
            // of settings.gradle see the change.
            psiDocumentManager.commitDocument(document);
        }

        // The first module declaration whose first variable is polymerClientModule is renamed to
        // frontModule. The "polymer-client" part of its initializer text is also changed to
        // "front".
        ProjectParseHelper.getModulesDefinitions(buildGradle).stream()
                .filter(decl -> decl.getVariables().length > 0 && decl.getVariables()[0].getName().equals("polymerClientModule"))
                .findFirst()
                .ifPresent(decl -> {
                    GrVariable variable = decl.getVariables()[0];
                    variable.setName("frontModule");
                    GrExpression initializerGroovy = variable.getInitializerGroovy();
                    if (initializerGroovy != null) {
                        String newExpr = initializerGroovy.getText();
                        newExpr = newExpr.replace("polymer-client", "front");
                        variable.setInitializerGroovy(factory.createExpressionFromText(newExpr));
                    }
                });

        // The block is still looked up by the old name, because the reference in its enclosing
        // call is only rewritten at the end of this branch.
        GrClosableBlock moduleConfigurationClosableBlock = ProjectParseHelper.getModuleConfigurationClosableBlock(buildGradle, "polymerClientModule");
        if (moduleConfigurationClosableBlock != null) {
            // The installGenerators and listGenerators task statements are removed from the module
            // block, each only when it is found.
            GrMethodCallExpression installGeneratorsTaskExpression = ProjectParseHelper.getTaskExpression(moduleConfigurationClosableBlock, "installGenerators");
            if (installGeneratorsTaskExpression != null) {
                GrApplicationStatement installGeneratorsTaskApplicationStmt = ProjectParseHelper.getParentOfType(installGeneratorsTaskExpression, GrApplicationStatement.class);
                if (installGeneratorsTaskApplicationStmt != null) {
                    installGeneratorsTaskApplicationStmt.delete();
                }
            }

            GrMethodCallExpression listGeneratorsTaskExpression = ProjectParseHelper.getTaskExpression(moduleConfigurationClosableBlock, "listGenerators");
            if (listGeneratorsTaskExpression != null) {
                GrApplicationStatement listGeneratorsTaskApplicationStmt = ProjectParseHelper.getParentOfType(listGeneratorsTaskExpression, GrApplicationStatement.class);
                if (listGeneratorsTaskApplicationStmt != null) {
                    listGeneratorsTaskApplicationStmt.delete();
                }
            }

            // The first argument of the call that encloses the block is replaced by an element
            // named frontModule, created by the factory's parameter builder.
            GrMethodCallExpression callExpr = ProjectParseHelper.getParentOfType(moduleConfigurationClosableBlock, GrMethodCallExpression.class);
            if (callExpr != null && callExpr.getArgumentList().getAllArguments().length > 0) {
                GrExpression firstArgument = callExpr.getArgumentList().getAllArguments()[0];
                firstArgument.replace(factory.createParameter("frontModule", null));
            }
        }
    }
}
