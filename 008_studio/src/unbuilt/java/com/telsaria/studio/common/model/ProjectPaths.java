/*
 * Resolves well-known files of a project from its root path: Gradle scripts, the core module's
 * Tomcat context.xml, the web module's WEB-INF, and the app-component descriptor in the global
 * module's sources. build.gradle and settings.gradle must exist, or an IllegalStateException is
 * thrown. context.xml and WEB-INF come back null when absent, and the remaining paths are returned
 * unchecked. A static helper reads web.xml to find the application properties file named there.
 */
package com.telsaria.studio.common.model;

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

import com.telsaria.studio.backend.module.ModuleType;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.XmlUtils;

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
        // Not checked for existence, unlike build.gradle, so callers must test the file before
        // reading it.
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
        Path contextXml = Paths.get(project.getPath(), "modules", "core", "web", "META-INF", "context.xml");
        return Files.exists(contextXml) ? contextXml : null;
    }

    public Path getAppComponentDescriptorPath() {
        GlobalModule globalModule = project.getModule(GlobalModule.class);
        // Root package com.acme.app becomes com/acme/app/app-component.xml, resolved under the
        // global module's source root without an existence check.
        String relativePath = project.getRootPackage().replace('.', '/') + "/app-component.xml";
        return Paths.get(globalModule.getSrcPath().toString(), relativePath);
    }

    @Nullable
    public Path getWebInf() {
        Path webInf = Paths.get(project.getPath(), "modules", "web", "web", "WEB-INF");
        return Files.exists(webInf) ? webInf : null;
    }

    /**
     * Reads the appPropertiesConfig context parameter from the module's web.xml and returns
     * the first classpath entry that exists in the module sources, or null if there is none.
     */
    @Nullable
    public static Pair<String, Path> findAppPropertiesConfig(String projectPath, ModuleType module) {
        String moduleName = module.getName();
        Path webXmlPath = Paths.get(projectPath, "modules", moduleName, "web", "WEB-INF", "web.xml");
        if (!Files.exists(webXmlPath))
            return null;

        Document document = XmlUtils.readDocument(webXmlPath);
        // Binding the default namespace makes the ':'-prefixed steps match javaee-namespaced
        // elements. A web.xml in another namespace, or none, finds no match and returns null.
        Element paramValue = new XPathWrapper("/:web-app/:context-param[:param-name=$paramName]/:param-value")
                .bindDefaultNamespace("http://java.sun.com/xml/ns/javaee")
                .bindVariable("paramName", "appPropertiesConfig")
                .evaluateAsElement(document);
        if (paramValue == null)
            return null;

        String s = DomUtil.getText(paramValue);
        if (StringUtils.isBlank(s))
            return null;

        // The value is split on whitespace and only classpath: entries are tried; the first that
        // exists wins. For example, classpath:com/acme/app.properties maps to
        // modules/<module>/src/com/acme/app.properties under the project path.
        for (String token : s.trim().split("\\s+")) {
            if (token.startsWith("classpath:")) {
                String resourcePath = token.substring("classpath:".length());
                Path srcPath = Paths.get(projectPath, "modules", moduleName, "src", resourcePath);
                if (Files.exists(srcPath))
                    return new Pair<>(resourcePath, srcPath);
            }
        }

        return null;
    }
}
