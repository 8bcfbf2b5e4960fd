/*
 * Builds file locations inside a project directory from the project's path and root package. The
 * instance methods read the project on each call, so they follow later changes to it. The
 * build.gradle and settings.gradle lookups throw IllegalStateException when the file is missing,
 * while the context.xml and WEB-INF lookups return null instead. The static method reads a
 * module's web.xml and returns the first classpath resource named in its appPropertiesConfig
 * context parameter that exists on disk.
 */
package com.telsaria.studio.common.model;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.sf.practicalxml.DomUtil;
import net.sf.practicalxml.xpath.XPathWrapper;

import com.telsaria.studio.backend.properties.AppPropertyScope;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.XmlUtils;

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
        Path ret = Paths.get(project.getPath(), "build.gradle");
        if (!ret.toFile().exists())
            throw new IllegalStateException("build.gradle not found in " + project.getPath());
        return ret;
    }

    @Nonnull
    public Path getExtraGradle() {
        // Unlike build.gradle, the file's existence is not checked, so the path may point to a
        // missing file.
        return Paths.get(project.getPath(), "extra.gradle");
    }

    @Nonnull
    public Path getSettingsGradle() {
        Path ret = Paths.get(project.getPath(), "settings.gradle");
        if (!ret.toFile().exists())
            throw new IllegalStateException("settings.gradle not found in " + project.getPath());
        return ret;
    }

    @Nullable
    public Path getTomcatContextXml() {
        Path file = Paths.get(project.getPath(), "modules", "core", "web", "META-INF", "context.xml");
        return Files.exists(file) ? file : null;
    }

    /**
     * Throws IllegalStateException through getModule when there is no global module, and
     * NullPointerException when the root package is null. For example, root package
     * com.example.app gives <global src>/com/example/app/app-component.xml.
     */
    public Path getAppComponentDescriptorPath() {
        GlobalModule globalAppComponent = project.getModule(GlobalModule.class);
        String filePath = project.getRootPackage().replace('.', '/') + "/app-component.xml";
        return Paths.get(globalAppComponent.getSrcPath().toString(), filePath);
    }

    @Nullable
    public Path getWebInf() {
        Path ret = Paths.get(project.getPath(), "modules", "web", "web", "WEB-INF");
        return Files.exists(ret) ? ret : null;
    }

    /**
     * Returns null at the first step that fails: web.xml is missing, no context-param matches, the
     * value is blank, or no classpath entry exists under the module's src directory. The returned
     * pair holds the relative resource path and the resolved file.
     */
    @Nullable
    public static Pair<String, Path> getAppPropertiesConfig(String projectPath, AppPropertyScope scope) {
        String moduleName = scope.getModuleName();
        Path webInf = Paths.get(projectPath, "modules", moduleName, "web", "WEB-INF");
        Path webXml = Paths.get(webInf.toString(), "web.xml");
        if (!Files.exists(webXml)) return null;

        Document doc = XmlUtils.parseXmlFile(webXml);
        // Matching uses the Java EE namespace bound as the default, so a web.xml declaring another
        // namespace finds no element and the method returns null.
        Element el = new XPathWrapper("/:web-app/:context-param[:param-name=$paramName]/:param-value")
                .bindDefaultNamespace("http://java.sun.com/xml/ns/javaee")
                .bindVariable("paramName", "appPropertiesConfig")
                .evaluateAsElement(doc);

        if (el == null) return null;

        String text = DomUtil.getText(el);
        if (StringUtils.isBlank(text)) return null;

        text = text.trim();
        // The parameter may list several whitespace-separated locations, and only the classpath:
        // entries are tried, in order. For example, with "file:a.properties
        // classpath:x/app.properties" it checks modules/<module>/src/x/app.properties and, if that
        // file exists, returns it paired with x/app.properties.
        String[] parts = text.split("\\s+");
        for (String part : parts) {
            if (part.startsWith("classpath:")) {
                String relPath = part.substring("classpath:".length());
                Path path = Paths.get(projectPath, "modules", moduleName, "src", relPath);
                if (Files.exists(path)) {
                    return new Pair<>(relPath, path);
                }
            }
        }
        return null;
    }
}
