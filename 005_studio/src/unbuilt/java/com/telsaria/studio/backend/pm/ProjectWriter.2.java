package com.telsaria.studio.backend.pm;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.ScriptRunner;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade.Scope;
import com.telsaria.studio.backend.appprops.CoreAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.PortalAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.WebAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.WebXmlAppPropertiesLoader;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicates;
import com.telsaria.studio.backend.settings.ProjectStudioSettings;
import com.telsaria.studio.backend.settings.SettingsType;
import com.telsaria.studio.backend.settings.SettingsValue;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.Location;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioRegex;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.exceptions.TomcatCleanupException;
import com.telsaria.studio.common.model.MavenDependency;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.practicalxml.DomUtil;
import net.sf.practicalxml.xpath.XPathWrapper;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes project related data to files
 */
public class ProjectWriter implements ContextXmlResourceUpdater {
    protected Project project;
    protected EventEngine eventEngine;
    protected AstGenerator astGenerator;

    protected FileProc fileProc;
    protected TemplateEngine templateEngine;
    protected ScriptRunner scriptRunner;
    protected Console console;
    protected ThemeManager themeManager;
    protected JelasticWriter jelasticWriter;
    protected WarBuildWriter warBuildWriter;
    protected UberJarWriter uberJarWriter;
    private ProjectStudioSettings studioSettings;

    protected AppPropertiesFacade appProperties;
    protected CoreAppPropertiesLoader coreAppPropertiesLoader;
    protected WebAppPropertiesLoader webAppPropertiesLoader;
    protected PortalAppPropertiesLoader portalAppPropertiesLoader;

    private Logger log = LoggerFactory.getLogger(getClass());

    private ProjectGenerationBindingHelper projectGenerationBindingHelper;


    private boolean mustRemoved(AstNode dependencyNode, Set<MavenDependency> removeDependencies, StringBuilder source) {
        String configuration = dependencyNode.getFirstChild().getText();
        AstNode elistNode = dependencyNode.findChild(AstNodePredicates.type(33));
        AstNode exprBodyNode = elistNode.getFirstChild().getFirstChild();
        // A dependency call without an argument expression is never removed.
        if (exprBodyNode == AstNode.NOT_FOUND)
            return false;
        String groupArtifactVersion;
        // A plain literal is compared by its text. A fileTree(...) or files(...) call is compared
        // by its exact source text, so the stored value must match the formatting in build.gradle.
        if (exprBodyNode.getType() == 88) {
            groupArtifactVersion = exprBodyNode.getText();
        } else if (exprBodyNode.getType() == 27) {
            String methodName = exprBodyNode.getFirstChild().getText();
            if (exprBodyNode.getFirstChild().getType() == 90)
                methodName = exprBodyNode.getFirstChild().getFirstChild().getFirstChild().getText();
            if (!Objects.equals(methodName, "fileTree") && !Objects.equals(methodName, "files"))
                return false;
            Location loc = exprBodyNode.getLocationIn(source);
            groupArtifactVersion = source.substring(loc.getStart(), loc.getEnd());
        } else
            return false;

        // The configuration and the coordinate text must both match one entry for the dependency
        // to be removed.
        for (MavenDependency  removeDependency : removeDependencies)
            if (Objects.equals(removeDependency.getConfiguration(), configuration) &&
                    Objects.equals(removeDependency.getGroupArtifactVersion(), groupArtifactVersion))
                return true;
        return false;
    }

    private void updateWebAppUrl() {
        String propertyKey = "cuba.webAppUrl";
        String propertyValue = "http://" + "localhost" + ":" + project.getTomcatPort() + "/" + project.getModulePrefix();

        updateAppProperties(
                propertyKey,
                propertyValue,
                new Scope[]{Scope.CORE, Scope.WEB, Scope.PORTAL, Scope.DESKTOP});
    }

    private void updateRestApiUrl() {
        String propertyKey = "cuba.restApiUrl";
        String propertyValue = "http://localhost:" + project.getTomcatPort() + "/" + project.getModulePrefix() + "-portal/api";

        updateAppProperties(
                propertyKey,
                propertyValue,
                new Scope[]{Scope.CORE, Scope.WEB, Scope.PORTAL, Scope.DESKTOP});
    }

    private void updateModulePrefix(String prevPrefix) {
        String modulePrefix = project.getModulePrefix();
        String webContextName = "cuba.webContextName";

        appProperties.setProperty(Scope.CORE, webContextName, modulePrefix + "-" + "core", null);
        appProperties.setProperty(Scope.WEB, webContextName, modulePrefix, null);
        if (project.isPortal()) {
            appProperties.setProperty(Scope.PORTAL, webContextName, modulePrefix + "-" + "portal", null);
        }

        updateConnectionUrlList();
        updateRestApiUrl();
        updateWebAppUrl();

        updateAppPropertiesConfigInWebXml(coreAppPropertiesLoader, prevPrefix, modulePrefix + "-" + "core");
        updateAppPropertiesConfigInWebXml(webAppPropertiesLoader, prevPrefix, modulePrefix);
        // This runs even when the project has no portal. A missing web.xml is skipped inside the
        // call.
        updateAppPropertiesConfigInWebXml(portalAppPropertiesLoader, prevPrefix, modulePrefix + "-" + "portal");

        updateAppComponentArtifactName(prevPrefix);

        updatePolymerPaths(modulePrefix);

        List<String> mappingSetting = project.getSettingsList("hotDeployMapping");
        // With no mappings the method returns here, so the settings file is not saved.
        if (mappingSetting.isEmpty())
            return;

        List<String> result = new ArrayList<>();
        for (String dirMapping : mappingSetting) {
            // An entry that does not split into exactly two parts is not copied into result. It is
            // therefore dropped when the settings are replaced below.
            String[] parts = dirMapping.split(":");
            if (parts.length != 2)
                continue;

            // Matches the old prefix only as a whole path segment directly after "conf", and keeps
            // the character that follows it through $2. For example, "src:conf/app-core" with
            // previous prefix "app" and current prefix "shop" becomes "src:conf/shop-core".
            Matcher matcher = Pattern.compile("conf(?:/|\\|\\\\)("+prevPrefix+")(-|/|\\\\|\\|\\s|$)").matcher(parts[1]);
            result.add(parts[0] + ":" + matcher.replaceAll("conf/" + project.getModulePrefix() + "$2"));
        }

        project.getSettings().removeAll("hotDeployMapping");
        for (String s : result) {
            project.getSettings().put("hotDeployMapping", new SettingsValue(s, SettingsType.PROJECT));
        }

        studioSettings.saveSettings(project.getSettings(), project.getPath());
    }

    private void updateAppComponentArtifactName(String prevPrefix) {
        Path appComponentDescriptorPath = project.files().getAppComponentDescriptorPath();
        if (!Files.exists(appComponentDescriptorPath))
            return;
        Document doc = StudioXml.parse(appComponentDescriptorPath);
        StudioXml.walkAttributesRecursive(doc.getDocumentElement(), (element, attribute) -> {
            if (!Objects.equals("artifact", element.getTagName()) ||
                    !Objects.equals("name", attribute.getName()))
                return;
            String value = attribute.getValue();
            // Only names starting with the old prefix plus "-" are renamed. The hyphen stays in
            // otherPart, so "app-core" becomes "shop-core".
            if (!StringUtils.startsWith(value, prevPrefix+"-"))
                return;
            String otherPart = value.substring(prevPrefix.length());
            attribute.setValue(project.getModulePrefix() + otherPart);
        });
        fileProc.writeString(appComponentDescriptorPath, StudioXml.print(doc, project));
    }

    private void updateAppProperties(String key, String value, Scope[] scopes) {
        for (Scope scope : scopes) {
            appProperties.setProperty(scope, key, value, null);
        }
    }

    private void updateConnectionUrlList() {
        String connectionUrlList = "cuba.connectionUrlList";
        String url = "http://localhost:" + project.getTomcatPort() + "/" + project.getModulePrefix() + "-core";

        updateAppProperties(connectionUrlList, url, new Scope[]{Scope.WEB, Scope.PORTAL, Scope.DESKTOP});

        Path templateJnlpPath = Paths.get(project.getPath(), "modules", "desktop", "webstart", "template.jnlp");
        if (!Files.exists(templateJnlpPath))
            return;
        Document templateJnlpDoc = StudioXml.parse(templateJnlpPath);
        boolean isChanged = false;
        Element jnlpEl = templateJnlpDoc.getDocumentElement();
        String desktopAppClassName = project.getRootPackage() + ".desktop.App";
        // Only application-desc elements whose main-class is the root package's desktop.App are
        // updated, and only the first connectionUrlList argument within each of them.
        for (Element appDescEl : DomUtil.getChildren(jnlpEl, "application-desc")) {
            if (!desktopAppClassName.equals(appDescEl.getAttribute("main-class")))
                continue;
            for (Element argumentEl : DomUtil.getChildren(appDescEl, "argument")) {
                String argumentText = DomUtil.getText(argumentEl);
                if (argumentText == null || !argumentText.trim().startsWith("cuba.connectionUrlList="))
                    continue;
                DomUtil.setText(argumentEl, "cuba.connectionUrlList=" + url);
                isChanged = true;
                break;
            }
        }

        // The JNLP file is rewritten only when an argument was actually replaced.
        if (isChanged) {
            fileProc.writeString(templateJnlpPath, StudioXml.print(templateJnlpDoc, project));
        }
    }

    private void updateAppPropertiesConfigInWebXml(WebXmlAppPropertiesLoader webXmlAppPropertiesLoader, String prevPrefix, String value) {
        Path webXmlPath = webXmlAppPropertiesLoader.getWebXmlPath();
        if(!Files.exists(webXmlPath))
            return;

        Document document = StudioXml.parse(webXmlPath);
        Element appPropertiesConfig = new XPathWrapper("/:web-app/:context-param[:param-name='appPropertiesConfig']/:param-value")
                .bindDefaultNamespace("http://java.sun.com/xml/ns/javaee").evaluateAsElement(document);

        String appPropertiesConfigValue = DomUtil.getText(appPropertiesConfig);
        // When web.xml has no appPropertiesConfig value, the file is left untouched.
        if (appPropertiesConfigValue == null)
            return;

        // Paths in the value that use the old prefix become "conf/<value>/local.app.properties".
        String newValue = StudioRegex.getPatternForWebXml(prevPrefix).matcher(appPropertiesConfigValue).replaceAll("conf/" + value + "/local.app.properties");

        DomUtil.setText(appPropertiesConfig, newValue);

        fileProc.writeString(webXmlPath, StudioXml.print(document, project));
    }

    public void recreateBuildScripts() {
        recreateSettingsGradle();
        recreateBuildGradle();

        // The old deployment is cleared only after both scripts are regenerated, and before the
        // Gradle clean.
        cleanupTomcat();
        scriptRunner.runGradleTask(true, "clean");

    }

    private void cleanupTomcat() {
        // "<unknown>" means no Tomcat path is set, so there is nothing to clean.
        if ("<unknown>".equals(project.getTomcatPath()))
            return;

        try {
            Path tomcatPath = Paths.get(project.getTomcatPath());
            Path path;
            path = tomcatPath.resolve("shared");
            fileProc.deleteRecursively(path);

            path = tomcatPath.resolve("webapps");
            fileProc.deleteRecursively(path);
        } catch (IOException e) {
            // The failure is reported as an event instead of being thrown, so recreateBuildScripts
            // still goes on to run the clean task.
            eventEngine.post(new ExceptionEvent(this, new TomcatCleanupException(e), true, true, true));
        }
    }

    private void updateSettingsGradle(Changes changes) {
        // Returns without reading settings.gradle when none of the properties that affect it have
        // changed.
        if (!changes.isChanged("name") &&
                !changes.isChanged("webThemes") &&
                !changes.isChanged("core") &&
                !changes.isChanged("gui") &&
                !changes.isChanged("webClient") &&
                !changes.isChanged("desktopClient") &&
                !changes.isChanged("portal") &&
                !changes.isChanged("webToolkit") &&
                !changes.isChanged("polymerClient") &&
                !changes.isChanged("modulePrefix"))
            return;
        log.debug("Updating settings.gradle");
        Path path = project.files().getSettingsGradle();
        StringBuilder source = new StringBuilder(StudioFiles.readString(path));

        if (changes.isChanged("name")) {
            AstNode node = ProjectParseHelper.getProjectNameNode(source.toString(), astGenerator);
            // If the name cannot be located, the method throws and nothing is written.
            if (node == null) {
                log.warn("Unable to parse project name from settings.gradle");
                throw new UnsupportedOperationException();
            }

            Location loc = node.getLocationIn(source);
            String projectName = (String) changes.getCurr("name");
            source.replace(loc.getStart(), loc.getEnd(), "'" + projectName + "'");
        }

        // The web-themes module is managed here only for platform 6.3 and later.
        if (changes.isChanged("webThemes") && BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup())) {
            addModuleToSettingsGradle(source, "web-themes", project.isWebThemes());
        }
        if (changes.isChanged("core"))
            addModuleToSettingsGradle(source, "core", project.isCore());
        if (changes.isChanged("gui"))
            addModuleToSettingsGradle(source, "gui", project.isGui());
        if (changes.isChanged("webClient"))
            addModuleToSettingsGradle(source, "web", project.isWebClient());
        if (changes.isChanged("desktopClient"))
            addModuleToSettingsGradle(source, "desktop", project.isDesktopClient());
        if (changes.isChanged("portal"))
            addModuleToSettingsGradle(source, "portal", project.isPortal());
        if (changes.isChanged("webToolkit"))
            addModuleToSettingsGradle(source, "web-toolkit", project.isWebToolkit());
        if (changes.isChanged("polymerClient"))
            addModuleToSettingsGradle(source, "polymer-client", project.isPolymerClient());
        if (changes.isChanged("modulePrefix"))
            updateModulePrefixInGradle((String) changes.getPrev("modulePrefix"), source);
        fileProc.writeString(path, source.toString());
    }

    public void addModuleToSettingsGradle(StringBuilder source, String moduleName, boolean moduleExists) {
        // The source is parsed again on every call because each earlier add or remove in
        // updateSettingsGradle shifts the offsets of the text that follows it.
        AstNode rootNode = astGenerator.getRootNode(source.toString(), "settings.gradle", SourceType.GROOVY);
        AstNode includeNode = rootNode
                .find(input -> input != null && input.getType() == 27
                        && input.find(AstNodePredicates.groovyIdentifierName("include")) != AstNode.NOT_FOUND);

        if (moduleExists) {
            // If the include call has no argument list, nothing is added.
            AstNode elistNode = includeNode.find(AstNodePredicates.type(33));
            if (elistNode == AstNode.NOT_FOUND)
                return;
            boolean containsModulePrefix = containsModulePrefix(rootNode);
            // Double quotes are required when the file uses ${modulePrefix}, because Groovy
            // interpolates only double-quoted strings. Otherwise the current prefix is written
            // literally inside single quotes.
            char bracketSymbol = containsModulePrefix ? '"' : '\'';
            StringBuilder code = new StringBuilder();
            code.append(bracketSymbol).append(':');
            code.append(containsModulePrefix ? "${modulePrefix}" : project.getModulePrefix()).append("-").append(moduleName).append(bracketSymbol);
            Location loc = elistNode.getLocationIn(source);
            String prefixedName = code.toString();
            String moduleDir = moduleName;
            // The web-themes module lives under modules/web/themes rather than a directory named
            // after the module.
            if (moduleDir.equals("web-themes"))
                moduleDir = "web/themes";
            // The new name is appended to the end of the existing include argument list. A
            // matching projectDir line is then added at the end of the file.
            source.insert(loc.getEnd(), ", " + prefixedName);
            source.append(String.format("\nproject(%s).projectDir = new File(settingsDir, 'modules/%s')", prefixedName,
                    moduleDir));
        } else {
            AstNode includeModuleNode = includeNode
                    .find(AstNodePredicates.groovyStringLiteralContains(moduleName)).getParent();
            AstNode projectModuleNode = rootNode.find(
                    input -> input != null && input.getType() == 28
                            && input.exist(AstNodePredicates.groovyIdentifierName("projectDir"))
                            && input.exist(AstNodePredicates.groovyStringLiteralContains(moduleName)));
            // Removal happens only when both the include entry and the projectDir statement are
            // found. Otherwise the source is left unchanged.
            if (includeModuleNode == AstNode.NOT_FOUND || projectModuleNode == AstNode.NOT_FOUND)
                return;
            Location includeLoc = includeModuleNode.getLocationIn(source);
            // Removes the two characters before the include literal as well, which are the ", "
            // separator that the add branch inserts ahead of each module.
            source.replace(includeLoc.getStart() - 2, includeLoc.getEnd(), "");
            // The include entry has already been removed by this point, so this location is taken
            // from the shortened source.
            Location projectLoc = projectModuleNode.getLocationIn(source);
            // One extra character after the projectDir statement is removed too.
            // StringBuilder.replace clamps an end past the length, so a statement at the very end
            // of the file is still removed.
            source.replace(projectLoc.getStart(), projectLoc.getEnd() + 1, "");
        }
    }

    /**
     * Create new settings.gradle
     */
    protected void recreateSettingsGradle() {
        console.println("Recreating settings.gradle");
        // The project must be set before createBinding so the binding reflects the current
        // project.
        projectGenerationBindingHelper.setProject(project);
        Map<String, Object> binding = projectGenerationBindingHelper.createBinding();
        templateEngine.processFile("pm/newProject/settings.gradle", project.files().getSettingsGradle(), binding);
    }

    protected void recreateBuildGradle() {
        console.println("Recreating build.gradle");
        projectGenerationBindingHelper.setProject(project);
        Map<String, Object> binding = projectGenerationBindingHelper.createBinding();
        // Tells the template whether to reference extra.gradle, based on whether the file exists
        // in the project root.
        binding.put("includeExtraGradle", Files.exists(Paths.get(project.getPath(), "extra.gradle")));

        String templateBuildGradlePath;
        // The build.gradle template is chosen by platform version, 6.4 and later versus earlier.
        if (BaseProjectVersions.platform_6_4_plus(project.getBaseProjectsGroup()))
            templateBuildGradlePath = "pm/newProjectByVersion/6.4.0-unbounded/build.gradle";
        else
            templateBuildGradlePath = "pm/newProjectByVersion/unbounded-6.3.S/build.gradle";

        templateEngine.processFile(templateBuildGradlePath, project.files().getBuildGradle(), binding);

        // The template overwrites build.gradle, so theme, Jelastic, WAR and uber-jar settings are
        // added back afterwards when the project uses them.
        if (themeManager.isThemeExtensionExists() || themeManager.isCustomThemeExists())
            themeManager.addBuildGradleThemeSupport();

        if (project.isCloud())
            jelasticWriter.addOrUpdateJelasticSettings(project.getJelastic());

        if (project.isBuildWar())
            warBuildWriter.addOrUpdateWarBuildSettings(project.getWarBuild());

        if (project.hasUberJar())
            uberJarWriter.addOrUpdateUberJarSettings(project.getUberJar());
    }
}
