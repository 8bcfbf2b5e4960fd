/*
 * Resolves well-known files of a project from its root path: Gradle scripts, Tomcat context,
 * WEB-INF, the app component descriptor, and the app properties file named in a module's web.xml.
 * Required Gradle scripts throw IllegalStateException when absent, optional locations return null,
 * and extra.gradle is returned without any existence check.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.backend.appprops.AppPropertiesFacade.Scope;
import com.telsaria.studio.common.Credentials;
import com.telsaria.studio.common.XmlUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.sf.practicalxml.DomUtil;
import net.sf.practicalxml.xpath.XPathWrapper;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProjectPaths {
    private Project project;

    public ProjectPaths(Project project) {
        this.project = project;
    }

    @Nonnull
    public Path getBuildGradle() {
        Path buildGradle = Paths.get(project.getPath(), "build.gradle");
        if (!buildGradle.toFile().exists()) {
            throw new IllegalStateException("build.gradle not found in " + project.getPath());
        }
        return buildGradle;
    }

    @Nonnull
    public Path getExtraGradle() {
        return Paths.get(project.getPath(), "extra.gradle");
    }

    @Nonnull
    public Path getSettingsGradle() {
        Path settingsGradle = Paths.get(project.getPath(), "settings.gradle");
        if (!settingsGradle.toFile().exists()) {
            throw new IllegalStateException("settings.gradle not found in " + project.getPath());
        }
        return settingsGradle;
    }

    @Nullable
    public Path getTomcatContextXml() {
        // Looked up in the core module's web folder; null when the file doesn't exist.
        Path tomcatContextXml = Paths.get(project.getPath(), "modules", "core", "web",
                "META-INF", "context.xml");

        return Files.exists(tomcatContextXml) ? tomcatContextXml : null;
    }

    public Path getAppComponentDescriptorPath() {
        // E.g. root package "com.a.b" gives <global src>/com/a/b/app-component.xml; the file
        // itself isn't checked for existence.
        GlobalModule globalModule = project.getModule(GlobalModule.class);
        String rootPackage = project.getRootPackage();

        String packageSubPath = rootPackage.replace('.', '/');
        String descriptorPath = packageSubPath + "/app-component.xml";
        return Paths.get(globalModule.getSrcPath().toString(), descriptorPath);
    }

    @Nullable
    public Path getWebInf() {
        // The web module's WEB-INF under modules/web/web; null when absent.
        Path webInf = Paths.get(project.getPath(), "modules", "web", "web", "WEB-INF");

        return Files.exists(webInf) ? webInf : null;
    }

    /**
     * Reads modules/<module>/web/WEB-INF/web.xml for the scope's module and finds the
     * appPropertiesConfig context-param in the Java EE namespace. Its value is split on whitespace
     * and the first classpath: entry whose file exists under the module's src folder wins, e.g.
     * "file:/x classpath:com/a/app.properties" returns ("com/a/app.properties",
     * <module>/src/com/a/app.properties). A missing web.xml or param, a blank value, or no
     * existing classpath file gives null.
     */
    @Nullable
    public static Credentials<String, Path> findAppPropertiesConfig(String projectPath, Scope scope) {
        final String moduleName = scope.getModuleName();
        final Path webXml = Paths.get(projectPath, "modules", moduleName, "web", "WEB-INF", "web.xml");
        if (!Files.exists(webXml)) {
            return null;
        } else {
            Document webXmlDoc = XmlUtils.parseXmlFile(webXml);
            Element result = new XPathWrapper("/:web-app/:context-param[:param-name=$paramName]/:param-value")
                    .bindDefaultNamespace("http://java.sun.com/xml/ns/javaee")
                    .bindVariable("paramName", "appPropertiesConfig")
                    .evaluateAsElement(webXmlDoc);
            if (result == null) {
                return null;
            }
            String paramValue = DomUtil.getText(result);
            if (StringUtils.isBlank(paramValue)) {
                return null;
            }
            // Trimming first keeps leading whitespace from yielding an empty first entry.
            String[] paths = paramValue.trim().split("\\s+");
            for (String path : paths) {
                if (path.startsWith("classpath:")) {
                    String classPath = path.substring("classpath:".length());
                    Path appProperties = Paths.get(projectPath, "modules", moduleName, "src", classPath);
                    if (Files.exists(appProperties)) {
                        return new Credentials<>(classPath, appProperties);
                    }
                }
            }
        }
        return null;
    }
}
