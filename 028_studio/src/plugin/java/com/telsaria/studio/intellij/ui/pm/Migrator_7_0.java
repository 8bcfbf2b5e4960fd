/*
 * Migrates a project's build and configuration files to target version 7.0. The migrate method
 * runs its steps in a fixed order inside one write command: build.gradle rewrites, app component
 * descriptor edits, property updates, Spring and web.xml edits, and a move of the polymer client
 * module to the front module. The build.gradle step walks the script with the nested visitor. That
 * visitor adds deletions and whole-expression replacements to a list and a map owned by the
 * caller, and these are applied once the walk ends. migrate returns null on success, or a message
 * when build.gradle is absent or a step throws.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.telsaria.studio.backend.appcomponent.AppComponentDescriptorLoader;
import com.telsaria.studio.backend.dom.appcomponent.AppComponentItem;
import com.telsaria.studio.backend.dom.appcomponent.ArtifactItem;
import com.telsaria.studio.backend.dom.appcomponent.ModuleItem;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.ProjectFiles;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.dbtype.DbType;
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
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.groovy.lang.psi.GroovyFile;
import org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElementFactory;
import org.jetbrains.plugins.groovy.lang.psi.GroovyRecursiveElementVisitor;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.GrStatement;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.GrVariable;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.arguments.GrArgumentList;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.arguments.GrNamedArgument;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.blocks.GrClosableBlock;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrApplicationStatement;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrCommandArgumentList;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrReferenceExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.literals.GrLiteral;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.path.GrMethodCallExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.params.GrParameter;
import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyFileImpl;
import org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions.arithmetic.GrShiftExpressionImpl;

/**
 * Plugs into the Migrator contract: it reports the target version and a localized description,
 * offers no options, and does all its work in migrate.
 */
public class Migrator_7_0 implements Migrator {
    private static Logger log = Logger.getInstance(Migrator_7_0.class);

    @Override
    public String getTargetVersion() {
        // The same string is passed to MigrationHelper.updateGradleWrapper inside migrate, so the
        // wrapper update uses this version.
        return "7.0";
    }

    @Override
    public String getDescription() {
        return PmResourceBundle.message("migration_7_0.description");
    }

    @Nullable
    @Override
    public String migrate(Project project, String version, Map<String, Boolean> options) {
        StudioProject studioProject = StudioProject.getInstance(project);
        CubaModuleManager cubaModuleManager = CubaModuleManager.getInstance(project);
        ProjectWriter projectWriter = ProjectWriter.getInstance(project);
        SearchHelper searchHelper = SearchHelper.getInstance(project);
        GroovyFileImpl buildGradle = ProjectFiles.getInstance(project).getBuildGradle();
        AppPropertiesFacade appPropertiesFacade = AppPropertiesFacade.getInstance(project);

        if (buildGradle == null) {
            String msg = "build.gradle file not found";
            log.warn(msg);
            return msg;
        }

        // Every step runs inside one write command labelled "Migrate Project". The first exception
        // stops the later steps, and its toString() is returned as the failure message. Changes
        // made by earlier steps are not reverted here.
        try {
            WriteCommandAction.runWriteCommandAction(project, "Migrate Project",
                    null, () ->
                    {
                        // Runs before updateBuildGradle, so the visitor in that step walks task
                        // bodies that have already been rewritten from the << form into doLast
                        // blocks.
                        migrateLeftShiftOperators(project, buildGradle);
                        updateBuildGradle(project, buildGradle, cubaModuleManager, projectWriter);
                        updateAppComponentDescriptor(project, studioProject, cubaModuleManager);
                        updateAppWidgetSetGwtXml(studioProject, projectWriter);
                        updateAppProperties(project, appPropertiesFacade, cubaModuleManager);
                        addScreensScan(project, studioProject, cubaModuleManager, searchHelper);
                        MigrationHelper.updateGradleWrapper(project, getTargetVersion());
                        updateWebXmlFiles(project, studioProject, searchHelper);
                        removeSpringSchemaLocation(project, searchHelper);
                        updateThemeProperties(project, appPropertiesFacade, searchHelper);
                        // Runs last. It renames a directory on disk and rewrites settings.gradle
                        // and build.gradle text, so it works on the files as the earlier steps
                        // left them.
                        migratePolymerToFrontModule(project, buildGradle);
                    });
        } catch (Exception e) {
            log.warn("Migration Failed", e);
            return e.toString();
        }
        return null;
    }

    /**
     * Walks build.gradle once with the visitor and then applies what it collected. If a web-themes
     * module exists, it registers that module and its jar task. It then deletes the wrapper task
     * and adds the JAXB runtime dependencies.
     */
    private void updateBuildGradle(Project project, GroovyFileImpl buildGradle, CubaModuleManager cubaModuleManager, ProjectWriter projectWriter) {
        GroovyPsiElementFactory factory = GroovyPsiElementFactory.getInstance(project);
        ProjectParseHelper projectParseHelper = ProjectParseHelper.getInstance(project);

        // This block may be null when the build has no web-toolkit configuration. In that case the
        // visitor's webArchive and deploy rules never match, because they require a non-null
        // enclosing block identical to this one.
        GrClosableBlock moduleConfigurationClosableBlock = projectParseHelper.getModuleConfigurationClosableBlock(buildGradle,
                projectWriter.getModuleVariableName(CubaModule.WEB_TOOLKIT.getModuleName()));

        List<GrMethodCallExpression> toDelete = new ArrayList<>();
        Map<GrExpression, GrExpression> toReplace = new HashMap<>();
        // Deletions and whole-expression replacements are only recorded during the walk and
        // applied afterwards, so those elements stay in the tree while it is traversed. The
        // webArchive and deploy edits, by contrast, are made in place during the walk.
        buildGradle.accept(new UpdateGroovyRecursiveElementVisitor(project, factory, toReplace, toDelete, projectParseHelper, moduleConfigurationClosableBlock));
        toDelete.forEach(PsiElement::delete);
        // Each map entry replaces its key, the old expression, with its value, the new one.
        toReplace.forEach(PsiElement::replace);

        // These three calls run only when a web-themes module root is present.
        if (cubaModuleManager.getModuleRoot(CubaModule.WEB_THEMES) != null) {
            projectWriter.addModuleToSettingsGradle(CubaModule.WEB_THEMES.getModuleName(), false);

            projectWriter.addWebThemesToBuildGradle(false, true);

            projectWriter.addThemesJarTask(buildGradle);
        }

        // The whole enclosing application statement is deleted, not just the call, so no bare task
        // keyword is left behind.
        GrMethodCallExpression wrapper = projectParseHelper.getTaskExpression(buildGradle, "wrapper");
        if (wrapper != null) {
            GrApplicationStatement wrapperTask = projectParseHelper.getParentOfType(wrapper, GrApplicationStatement.class);
            if (wrapperTask != null) {
                wrapperTask.delete();
            }
        }

        addJavaCompatibilityDependencies(projectParseHelper, factory, buildGradle);
    }

    /**
     * Adds jaxb-api and jaxb-runtime runtime dependencies to the global module for Java versions other than 8.
     */
    private void addJavaCompatibilityDependencies(ProjectParseHelper projectParseHelper, GroovyPsiElementFactory factory, GroovyFileImpl buildGradle) {
        // Without a globalModule configuration block nothing is added.
        GrClosableBlock globalModuleConfigurationBlock = projectParseHelper.getModuleConfigurationClosableBlock(buildGradle, "globalModule");
        if (globalModuleConfigurationBlock == null) {
            return;
        }

        GrClosableBlock dependenciesBlock = projectParseHelper.getMethodClosableBlock(globalModuleConfigurationBlock, "dependencies");
        // When there is no dependencies block, a complete block with the conditional JAXB runtime
        // lines is built and placed after the last apply call. For example, with apply calls A and
        // B it goes after B. With no apply calls it goes straight after the opening brace.
        if (dependenciesBlock == null) {
            String text = "dependencies {\n" +
                    "   if (!JavaVersion.current().isJava8()) {\n" +
                    "       runtime('javax.xml.bind:jaxb-api:2.3.1')\n" +
                    "       runtime('org.glassfish.jaxb:jaxb-runtime:2.3.1')\n" +
                    "   }\n" +
                    "}";


            GrExpression dependenciesExp = factory.createExpressionFromText(text, dependenciesBlock);
            GrMethodCallExpression[] applyCalls = projectParseHelper.getMethodsCalls(globalModuleConfigurationBlock, "apply", false);
            if (applyCalls.length == 0) {
                globalModuleConfigurationBlock.addAfter(dependenciesExp, globalModuleConfigurationBlock.getLBrace());
            } else {
                globalModuleConfigurationBlock.addAfter(dependenciesExp, applyCalls[applyCalls.length - 1]);
            }

        } else {
            // When a dependencies block already exists, only the Java-version check and its two
            // runtime lines are added.
            String text = "if (!JavaVersion.current().isJava8()) {\n" +
                    "   runtime('javax.xml.bind:jaxb-api:2.3.1')\n" +
                    "   runtime('org.glassfish.jaxb:jaxb-runtime:2.3.1')\n" +
                    "}";
            GrStatement statement = factory.createStatementFromText(text, dependenciesBlock);
            // Inserting before the closing brace makes the new statement the last one in the
            // existing block.
            dependenciesBlock.addBefore(statement, dependenciesBlock.getRBrace());
        }
    }

    /**
     * Rewrites the web module's artifacts in the app component descriptor and drops the web-themes
     * module entry.
     */
    private void updateAppComponentDescriptor(Project project, StudioProject studioProject,
                                              CubaModuleManager cubaModuleManager) {
        AppComponentDescriptorLoader appComponentDescriptorLoader = AppComponentDescriptorLoader
                .getInstance(project);
        AppComponentItem appComponentItem = appComponentDescriptorLoader.getAppComponentItem();

        // && binds tighter than ||, so this returns when there is no descriptor, or when neither a
        // web-themes nor a web-toolkit module exists.
        if (appComponentItem == null
                || cubaModuleManager.getModuleRoot(CubaModule.WEB_THEMES) == null
                && cubaModuleManager.getModuleRoot(CubaModule.WEB_TOOLKIT) == null) {
            return;
        }

        ModuleItem webThemesModule = appComponentDescriptorLoader.findModuleItemByName(appComponentItem,
                CubaModule.WEB_THEMES.getModuleName());
        if (webThemesModule != null) {
            webThemesModule.undefine();
        }

        ModuleItem webModuleItem = appComponentDescriptorLoader.findModuleItemByName(appComponentItem,
                CubaModule.WEB.getModuleName());
        if (webModuleItem != null) {
            String themesModuleName = studioProject.getModulePrefix() + "-web-themes";
            String toolkitModuleName = studioProject.getModulePrefix() + "-web-toolkit";

            // With module prefix "app": an artifact named "app-web-themes" with configuration
            // "themes" becomes "app-web" with ext "jar". An artifact named "app-web-toolkit" with
            // configuration "webcontent" gets appJar true, classifier "client" and ext "jar", and
            // its configuration is cleared. All other artifacts are left unchanged.
            for (ArtifactItem artifactItem : webModuleItem.getArtifacts()) {
                if (themesModuleName.equals(artifactItem.getName().getValue())
                        && "themes".equals(artifactItem.getConfiguration().getValue())) {
                    artifactItem.getName().setValue(studioProject.getModulePrefix() + "-web");
                    artifactItem.getExt().setValue("jar");
                }

                if (toolkitModuleName.equals(artifactItem.getName().getValue())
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
        // Passes every base project to the writer, which removes their widget set entries.
        projectWriter.removeAppComponentsWidgetSets(studioProject.allBaseProjects());
    }

    private void updateAppProperties(Project project, AppPropertiesFacade appPropertiesFacade,
                                     CubaModuleManager cubaModuleManager) {
        // The same rewrite runs for the web module and then the portal module. A module without a
        // root is skipped.
        updateRestSecretProperty(CubaModule.WEB, appPropertiesFacade, cubaModuleManager);
        updateRestSecretProperty(CubaModule.PORTAL, appPropertiesFacade, cubaModuleManager);
    }

    private void updateRestSecretProperty(CubaModule module, AppPropertiesFacade appPropertiesFacade,
                                          CubaModuleManager cubaModuleManager) {
        Module webModule = cubaModuleManager.getModuleRoot(module);
        if (webModule != null) {
            // A missing or blank secret is left untouched. Otherwise the stored value gets the
            // "{noop}" prefix; for example "s3cr3t" becomes "{noop}s3cr3t".
            String restSecret = appPropertiesFacade.getProperty(webModule,
                    "cuba.rest.client.secret", false);
            if (StringUtils.isNotBlank(restSecret)) {
                appPropertiesFacade.setPropertyForce(webModule,
                        "cuba.rest.client.secret", "{noop}" + restSecret);
            }
        }
    }

    /**
     * Adds a gui screens element to the web module's Spring config. Only the first file found for
     * the cuba.springContextConfig key is edited. If the main web module, the file or its root tag
     * is missing, nothing happens.
     */
    private void addScreensScan(Project project, StudioProject studioProject, CubaModuleManager cubaModuleManager,
                                SearchHelper searchHelper) {
        Module webModuleMain = cubaModuleManager.getModuleMain(CubaModule.WEB);
        if (webModuleMain == null) {
            return;
        }

        List<XmlFile> springXmlFiles = searchHelper.findXmlConfigFiles(webModuleMain,
                "cuba.springContextConfig", false);
        if (springXmlFiles.isEmpty()) {
            return;
        }

        XmlTag springBeansTag = springXmlFiles.get(0).getRootTag();
        if (springBeansTag == null) {
            return;
        }

        // Looks for a prefix already declared on the root tag for the GUI schema URI, so an
        // existing prefix is reused instead of being declared a second time.
        String guiNamespace = StreamEx.of(springBeansTag.getLocalNamespaceDeclarations().entrySet())
                .filter(e -> "http://schemas.telsaria.com/cuba/spring/cuba-gui.xsd".equals(e.getValue()))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);

        if (guiNamespace == null) {
            // When no prefix is bound to that URI, "gui" is declared and used.
            guiNamespace = "gui";
            springBeansTag.setAttribute("xmlns:" + guiNamespace, "http://schemas.telsaria.com/cuba/spring/cuba-gui.xsd");
        }

        // The search is by namespace URI, not prefix, so an existing screens element under any
        // prefix stops a second one from being added.
        if (springBeansTag.findSubTags("screens", "http://schemas.telsaria.com/cuba/spring/cuba-gui.xsd").length == 0) {
            XmlTag screensTag = XmlElementFactory.getInstance(project).createTagFromText(
                    String.format("<%s:screens />", guiNamespace));
            // The tag returned by addSubTag is the one placed in the file. The attribute is set on
            // it, not on the template, so that it lands in the document. With root package
            // "com.example", base-packages becomes "com.example.web".
            screensTag = springBeansTag.addSubTag(screensTag, false);
            screensTag.setAttribute("base-packages", studioProject.getRootPackage() + ".web");
        }
    }

    private void updateWebXmlFiles(Project project, StudioProject studioProject, SearchHelper searchHelper) {
        XmlFile webModuleWebXml = ProjectFiles.getInstance(project).getWebXmlFile(CubaModule.WEB);
        if (webModuleWebXml != null && webModuleWebXml.getRootTag() != null) {
            // In the web module's web.xml, only the first context-param whose param-name is
            // webResourcesTs is removed.
            Arrays.stream(webModuleWebXml.getRootTag().findSubTags("context-param"))
                    .map(it -> it.findFirstSubTag("param-name"))
                    .filter(Objects::nonNull)
                    .filter(it -> "webResourcesTs".equals(it.getValue().getText()))
                    .findFirst()
                    .ifPresent(it -> it.getParentTag().delete());
        }

        // The WAR build's web.xml path is resolved against the project path. This block runs only
        // when a WAR build and its web.xml path are both configured.
        if (studioProject.getWarBuild() != null && studioProject.getWarBuild().getWebXml() != null) {
            XmlFile webXmlFile = searchHelper.findFile(Paths.get(studioProject.getPath(),
                    studioProject.getWarBuild().getWebXml()), XmlFile.class, false);
            if (webXmlFile != null && webXmlFile.getRootTag() != null) {
                XmlTag rootTag = webXmlFile.getRootTag();
                // Both targets are found before either is deleted, so the second search does not
                // run over a tree the first deletion has already changed.
                Set<XmlTag> toDelete = new HashSet<>();

                Arrays.stream(rootTag.findSubTags("context-param"))
                        .map(tag -> tag.findFirstSubTag("param-name"))
                        .filter(Objects::nonNull)
                        .filter(tag -> "webResourcesTs".equals(tag.getValue().getText()))
                        .findFirst()
                        .ifPresent(tag -> toDelete.add(tag.getParentTag()));

                // Removes the first listener whose listener-class is the websocket initializer
                // named here.
                Arrays.stream(rootTag.findSubTags("listener"))
                        .map(tag -> tag.findFirstSubTag("listener-class"))
                        .filter(Objects::nonNull)
                        .filter(tag -> "com.vaadin.server.communication.JSR356WebsocketInitializer".equals(tag.getValue().getText()))
                        .findFirst()
                        .ifPresent(tag -> toDelete.add(tag.getParentTag()));

                toDelete.forEach(PsiElement::delete);
            }
        }
    }

    private void removeSpringSchemaLocation(Project project, SearchHelper searchHelper) {
        CubaModuleManager cubaModuleManager = CubaModuleManager.getInstance(project);

        // Collects the main module of each of these five module kinds to search their Spring
        // config files.
        List<Module> modules = StreamEx.of(CubaModule.CORE, CubaModule.WEB, CubaModule.GUI,
                CubaModule.PORTAL, CubaModule.DESKTOP)
                .map(it -> cubaModuleManager.getModule(it, ModuleType.MAIN))
                .toList();

        Set<XmlFile> usages = new HashSet<>();

        // Every config key is searched in every module. The set removes files that are reached
        // through more than one key or module.
        for (String configKey : CubaConstants.SPRING_CONFIGS_PROPERTIES) {
            for (Module module : modules) {
                usages.addAll(searchHelper.findXmlConfigFiles(module, configKey, false));
            }
        }

        // Files that are not writable are skipped.
        for (XmlFile xmlFile : StreamEx.of(usages)
                .filter(XmlFile::isWritable)
                .toSet()) {
            XmlTag rootTag = xmlFile.getRootTag();
            if (rootTag == null) {
                continue;
            }

            // The whitespace in front of each attribute is deleted with it, so the root tag keeps
            // no extra gap.
            XmlAttribute xsiAttr = rootTag.getAttribute("xmlns:xsi");
            if (xsiAttr != null) {
                PsiElement sibling = xsiAttr.getPrevSibling();
                if (sibling instanceof PsiWhiteSpace) {
                    sibling.delete();
                }
                xsiAttr.delete();
            }

            XmlAttribute schemaLoctAttr = rootTag.getAttribute("xsi:schemaLocation");
            if (schemaLoctAttr != null) {
                PsiElement sibling = schemaLoctAttr.getPrevSibling();
                if (sibling instanceof PsiWhiteSpace) {
                    sibling.delete();
                }
                schemaLoctAttr.delete();
            }
        }
    }

    /**
     * Rewrites tasks that use the << operator into doLast blocks. For example, hello(type: X) << {
     * println 'x' } becomes hello(type: X) { followed by doLast { println 'x' } and a closing
     * brace on its own line.
     */
    private void migrateLeftShiftOperators(Project project, GroovyFileImpl buildGradle) {
        GroovyPsiElementFactory groovyPsiElementFactory = GroovyPsiElementFactory.getInstance(project);
        buildGradle.accept(new GroovyRecursiveElementVisitor() {
            @Override
            public void visitCommandArguments(@NotNull GrCommandArgumentList argumentList) {
                // Only a shift expression that is the first child of a command argument list is
                // rewritten. Its left side must be a method call and its right side a closure. Any
                // other shift is left unchanged.
                if (argumentList.getFirstChild() instanceof GrShiftExpressionImpl) {
                    GrShiftExpressionImpl shiftExpression = (GrShiftExpressionImpl) argumentList.getFirstChild();
                    if (shiftExpression.getFirstChild() instanceof GrMethodCallExpression
                            && shiftExpression.getLastChild() instanceof GrClosableBlock) {
                        GrMethodCallExpression methodCallExpression = (GrMethodCallExpression) shiftExpression.getFirstChild();
                        GrClosableBlock closableBlock = (GrClosableBlock) shiftExpression.getLastChild();
                        String text = methodCallExpression.getText()
                                + " {\n    doLast " + closableBlock.getText()
                                + "\n}";
                        GrExpression newMethodCallExpr = groovyPsiElementFactory.createExpressionFromText(text, argumentList);
                        // The new call is built from text that is parsed in the context of the
                        // argument list, and it replaces the whole shift expression.
                        shiftExpression.replace(newMethodCallExpr);
                    }
                }
            }
        });
    }

    private void updateThemeProperties(Project project, AppPropertiesFacade appPropertiesFacade,
                                       SearchHelper searchHelper) {
        List<String> themes = new ArrayList<>(appPropertiesFacade.getProperties(CubaModule.WEB, "cuba.themeConfig"));

        String prefix = "com/telsaria/cuba/";
        //checks if theme properties is defined with module
        Pattern commonModulePattern = Pattern.compile("/?(\\w+/)*(havana|halo|hover)-theme\\.properties");
        //checks if theme properties is defined without module
        Pattern themePattern = Pattern.compile("(havana|halo|hover)-theme\\.properties");

        for (String theme : themes) {
            //if theme is defined with module go to the next theme
            if (commonModulePattern.matcher(theme).matches()) {
                continue;
            }

            // Theme files that cannot be found are skipped.
            PropertiesFileImpl themeFile = searchHelper.findFile(theme, PropertiesFileImpl.class, false);
            if (themeFile == null) {
                continue;
            }

            themeFile.getProperties().stream()
                    .filter(property -> "@include".equals(property.getKey()))
                    .filter(property -> property.getValue() != null)
                    .forEach(property -> {
                        String includeProperty = property.getValue();

                        // Only a bare include is prefixed: "hover-theme.properties" becomes
                        // "com/telsaria/cuba/hover-theme.properties". Includes that already carry
                        // a path stay as they are.
                        if (themePattern.matcher(includeProperty).matches()) {
                            property.setValue(prefix + includeProperty);
                        }
                    });
        }

        // This works on the list read at the start, separately from the loop above. For example,
        // "halo-theme.properties" becomes "com/telsaria/cuba/halo-theme.properties", while a name
        // that already has a path, or is not a built-in theme, stays as it is.
        themes.replaceAll(theme -> {
            //if theme is defined without module
            if (themePattern.matcher(theme).matches()) {
                //append default module
                theme = prefix + theme;
            }
            return theme;
        });

        // The whole property is written back space-separated and in the original order, whether or
        // not any entry changed.
        appPropertiesFacade.setPropertyForce(CubaModule.WEB, "cuba.themeConfig", StringUtils.join(themes, " "));
    }

    /**
     * Moves the polymer-client module to the front module. It needs the polymerClientModule block,
     * settings.gradle and the modules/polymer-client directory; if any one is missing, nothing
     * changes. It renames the directory, then rewrites settings.gradle, the module variable, the
     * module's tasks and the closure argument.
     */
    private void migratePolymerToFrontModule(Project project, GroovyFileImpl buildGradle) {
        ProjectParseHelper projectParseHelper = ProjectParseHelper.getInstance(project);
        PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(project);
        GroovyPsiElementFactory groovyPsiElementFactory = GroovyPsiElementFactory.getInstance(project);

        GrClosableBlock polymerClientClosableBlock = projectParseHelper.getModuleConfigurationClosableBlock(buildGradle, "polymerClientModule");
        if (polymerClientClosableBlock == null) {
            return;
        }

        GroovyFileImpl settingsGradle = ProjectFiles.getInstance(project).getSettingsGradle();
        if (settingsGradle == null) {
            return;
        }

        VirtualFile baseDir = project.getBaseDir();
        VirtualFile modulesDir = baseDir.findChild("modules");
        VirtualFile polymerModule = modulesDir == null ? null : modulesDir.findChild("polymer-client");
        if (polymerModule == null) {
            return;
        }

        try {
            // If the rename fails, the method returns before any Gradle file is edited, so the
            // scripts still name the directory that is still on disk.
            polymerModule.rename(this, CubaModule.FRONT.getModuleName());
        } catch (IOException e) {
            log.warn("Failed to rename polymer-client module to front module", e);
            return;
        }

        Document doc = psiDocumentManager.getDocument(settingsGradle);
        if (doc != null) {
            // Each occurrence of polymer-client in settings.gradle is replaced in the document
            // text. The document is then committed so that its PSI matches the new text.
            doc.setText(settingsGradle.getText().replaceAll("polymer-client", "front"));
            psiDocumentManager.commitDocument(doc);
        }

        // Only the first module definition whose first variable is polymerClientModule is changed.
        // The variable is renamed to frontModule, and polymer-client in its initializer text
        // becomes front; for example ':app-polymer-client' becomes ':app-front'.
        projectParseHelper.getModulesDefinitions(buildGradle).stream()
                .filter(it -> it.getVariables().length > 0)
                .filter(it -> it.getVariables()[0].getName().equals("polymerClientModule"))
                .findFirst()
                .ifPresent(variableDef -> {
                    GrVariable variable = variableDef.getVariables()[0];
                    variable.setName("frontModule");

                    GrExpression moduleText = variable.getInitializerGroovy();
                    if (moduleText != null) {
                        variable.setInitializerGroovy(groovyPsiElementFactory.createExpressionFromText(
                                moduleText.getText().replace("polymer-client", "front")));
                    }
                });

        // The block is looked up again by the name polymerClientModule after the edits above. If
        // it is not found, the task deletions and the parameter rewrite are skipped.
        polymerClientClosableBlock = projectParseHelper.getModuleConfigurationClosableBlock(buildGradle, "polymerClientModule");
        if (polymerClientClosableBlock != null) {
            // The installGenerators and listGenerators tasks are each removed with their enclosing
            // statement, when present.
            GrMethodCallExpression installGenerators = projectParseHelper.getTaskExpression(polymerClientClosableBlock, "installGenerators");
            if (installGenerators != null) {
                GrApplicationStatement task = projectParseHelper.getParentOfType(installGenerators, GrApplicationStatement.class);
                if (task != null) {
                    task.delete();
                }
            }

            GrMethodCallExpression listGenerators = projectParseHelper.getTaskExpression(polymerClientClosableBlock, "listGenerators");
            if (listGenerators != null) {
                GrApplicationStatement task = projectParseHelper.getParentOfType(listGenerators, GrApplicationStatement.class);
                if (task != null) {
                    task.delete();
                }
            }

            // The call that takes the block as its closure has its first argument replaced by a
            // parameter named frontModule. Calls without arguments are left unchanged.
            GrMethodCallExpression configureClosure = projectParseHelper.getParentOfType(polymerClientClosableBlock, GrMethodCallExpression.class);
            if (configureClosure != null && configureClosure.getArgumentList().getAllArguments().length > 0) {
                GrExpression projectParameterExpr = (GrExpression) configureClosure.getArgumentList().getAllArguments()[0];

                GrParameter paramElement = groovyPsiElementFactory.createParameter("frontModule", null);
                projectParameterExpr.replace(paramElement);
            }
        }
    }

    @Override
    public Map<String, Boolean> getOptions() {
        // There are no options; migrate never reads the options map.
        return Collections.emptyMap();
    }

    /**
     * Visitor used by updateBuildGradle. It records whole-expression replacements and deletions in
     * the map and list supplied by its caller, and it edits webArchive and deploy calls inside the
     * web-toolkit block in place.
     */
    static class UpdateGroovyRecursiveElementVisitor extends GroovyRecursiveElementVisitor {
        private Project project;
        private final GroovyPsiElementFactory groovyPsiElementFactory;
        private final Map<GrExpression, GrExpression> toReplace;
        private final List<GrMethodCallExpression> toDelete;
        private final ProjectParseHelper projectParseHelper;
        private final GrClosableBlock webToolkitConfigureBlock;

        public UpdateGroovyRecursiveElementVisitor(Project project, GroovyPsiElementFactory groovyPsiElementFactory,
                                                   Map<GrExpression, GrExpression> toReplace,
                                                   List<GrMethodCallExpression> toDelete,
                                                   ProjectParseHelper projectParseHelper,
                                                   GrClosableBlock webToolkitConfigureBlock) {
            this.project = project;
            this.groovyPsiElementFactory = groovyPsiElementFactory;
            this.toReplace = toReplace;
            this.toDelete = toDelete;
            this.projectParseHelper = projectParseHelper;
            this.webToolkitConfigureBlock = webToolkitConfigureBlock;
        }

        @Override
        public void visitVariable(@NotNull GrVariable variable) {
            // The initializer of a top-level variable named with the Postgres id is replaced by
            // the fixed driver coordinate, and only when the main database type is Postgres. This
            // override does not call super, so nothing inside the declaration is visited.
            String varName = variable.getName();
            DbProperties dbProperties = StudioProject.getInstance(project).getMainDbProperties();
            if (DbType.POSTGRES.getId().equals(varName) && dbProperties.getType() == DbType.POSTGRES) {
                // A declaration directly under the file has the file as its grandparent. Variables
                // declared deeper down are treated as local and left unchanged.
                if (!(variable.getParent().getParent() instanceof GroovyFile)) {
                    return; //skip local variable
                }
                GrExpression srcExpr = variable.getInitializerGroovy();
                GrLiteral literal = groovyPsiElementFactory.createLiteralFromValue("org.postgresql:postgresql:42.2.5");
                toReplace.put(srcExpr, literal);
            }
        }

        @Override
        public void visitMethodCallExpression(@NotNull GrMethodCallExpression methodCallExpr) {
            // Children are visited first, so calls nested inside this one are handled before it.
            super.visitMethodCallExpression(methodCallExpr);

            if (methodCallExpr.getFirstChild() instanceof GrReferenceExpression) {
                GrReferenceExpression referenceExpression = (GrReferenceExpression) methodCallExpr.getFirstChild();
                String referenceName = referenceExpression.getReferenceName();
                if ("provided".equals(referenceName)) {
                    // The argument list text is reused as it is; for example provided('a:b:1')
                    // becomes compileOnly('a:b:1').
                    String text = "compileOnly" + methodCallExpr.getArgumentList().getText();
                    GrExpression newExpr = groovyPsiElementFactory.createExpressionFromText(text, methodCallExpr.getParent());
                    toReplace.put(methodCallExpr, newExpr);
                }

                // A call is deleted only when it has exactly one named argument, labelled plugin,
                // whose text is exactly 'idea' in single quotes. Forms with other quoting or extra
                // arguments are kept.
                if ("apply".equals(referenceName)
                        && methodCallExpr.getArgumentList().getNamedArguments().length == 1) {
                    GrNamedArgument argument = methodCallExpr.getArgumentList().getNamedArguments()[0];
                    if ("plugin".equals(argument.getLabelName())
                            && argument.getExpression() != null
                            && "'idea'".equals(argument.getExpression().getText())) {
                        toDelete.add(methodCallExpr);
                    }
                }

                if ("webArchive".equals(referenceName)) {
                    GrClosableBlock parentClosable = projectParseHelper.getParentOfType(methodCallExpr, GrClosableBlock.class);
                    // Only a webArchive call whose nearest enclosing closure is the web-toolkit
                    // block is changed. Its type argument becomes Jar, and a classifier assignment
                    // in its single closure becomes 'client'.
                    if (parentClosable != null && parentClosable == webToolkitConfigureBlock) {
                        StreamEx.of(methodCallExpr.getArgumentList().getNamedArguments())
                                .filter(namedArg -> "type".equals(namedArg.getLabelName()))
                                .map(GrNamedArgument::getExpression)
                                .findFirst()
                                .ifPresent(argumentExpr -> {
                                    //type: Jar
                                    GrExpression jarReferenceExpr = groovyPsiElementFactory.
                                            createExpressionFromText("Jar", argumentExpr.getParent());
                                    argumentExpr.replaceWithExpression(jarReferenceExpr, false);
                                });
                        if (methodCallExpr.getClosureArguments().length == 1) {
                            GrClosableBlock webArchiveClosable = methodCallExpr.getClosureArguments()[0];
                            Map<String, GrExpression> closureAssignments = projectParseHelper.getAssignments(webArchiveClosable);
                            if (closureAssignments.containsKey("classifier")) {
                                GrExpression classifierExpr = closureAssignments.get("classifier");
                                //classifier: 'client'
                                GrExpression clientClassifierExpr = groovyPsiElementFactory.
                                        createExpressionFromText("'client'", webArchiveClosable);
                                classifierExpr.replaceWithExpression(clientClassifierExpr, false);
                            }
                        }
                    }
                }

                if ("deploy".equals(referenceName)) {
                    GrClosableBlock parentClosable = projectParseHelper.getParentOfType(methodCallExpr, GrClosableBlock.class);
                    // Inside the web-toolkit block, the deploy call's dependsOn value becomes
                    // webArchive, and a type: Copy named argument is added.
                    if (parentClosable != null && parentClosable == webToolkitConfigureBlock) {
                        GrArgumentList deployArgumentList = methodCallExpr.getArgumentList();

                        StreamEx.of(deployArgumentList.getNamedArguments())
                                .filter(namedArg -> "dependsOn".equals(namedArg.getLabelName()))
                                .map(GrNamedArgument::getExpression)
                                .findFirst()
                                .ifPresent(argumentExpr -> {
                                    //dependsOn webArchive
                                    GrExpression webArchiveExpression = groovyPsiElementFactory.createExpressionFromText("webArchive", argumentExpr.getParent());
                                    argumentExpr.replaceWithExpression(webArchiveExpression, false);
                                });

                        //type: Copy
                        GrExpression copyExpression = groovyPsiElementFactory.createExpressionFromText("Copy", deployArgumentList);
                        GrNamedArgument typeNamedArg = groovyPsiElementFactory.createNamedArgument("type", copyExpression);
                        deployArgumentList.addNamedArgument(typeNamedArg);

                        if (methodCallExpr.getClosureArguments().length == 1) {
                            GrClosableBlock deployArchiveClosable = methodCallExpr.getClosureArguments()[0];
                            // The closure body is replaced so that it copies the webArchive output
                            // into the Tomcat webapps lib directory. The $ expressions are plain
                            // text in Java and are interpolated by Groovy when Gradle runs.
                            deployArchiveClosable.replace(groovyPsiElementFactory.createClosureFromText(
                                    "{\n" +
                                            "    from webArchive\n" +
                                            "    into \"$cuba.tomcat.dir/webapps/${modulePrefix}/WEB-INF/lib\"\n" +
                                            "}", deployArchiveClosable.getParent()));
                        }
                    }
                }
            }
        }
    }
}
