/*
 * Finds the main project files on disk, such as Gradle scripts, the Tomcat context, WEB-INF and
 * the app component descriptor, from the project's root path. The required build and settings
 * scripts throw when missing, while the optional context.xml and WEB-INF locations return null. A
 * static helper reads web.xml to find which classpath properties file it names.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.backend.appprops.AppPropertiesFacade;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.StudioXml;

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

public class ProjectFiles {

	private Project project;

	public ProjectFiles(Project project) {
		this.project = project;
	}

	@Nonnull
	public Path getBuildGradle() {
		Path path = Paths.get(project.getPath(), "build.gradle");
		if (!path.toFile().exists()) {
			throw new IllegalStateException("build.gradle not found in " + project.getPath());
		}
		return path;
	}

	@Nonnull
	public Path getExtraGradle() {
		// The path is returned without any existence check, unlike build.gradle and
		// settings.gradle.
		return Paths.get(project.getPath(), "extra.gradle");
	}

	@Nonnull
	public Path getSettingsGradle() {
		Path path =  Paths.get(project.getPath(), "settings.gradle");
		if (!path.toFile().exists()) {
			throw new IllegalStateException("settings.gradle not found in " + project.getPath());
		}
		return path;
	}

	@Nullable
	public Path getTomcatContextXml() {
		Path path = Paths.get(project.getPath(), "modules", "core", "web", "META-INF", "context.xml");
		return Files.exists(path) ? path : null;
	}

	public Path getAppComponentDescriptorPath() {
		// Expects the project to supply a Global module. Root package "com.acme.app" resolves to
		// com/acme/app/app-component.xml under that module's src directory.
		Module.Global globalModule = project.getModule(Module.Global.class);
		String appComponentXmlPath = project.getRootPackage().replace('.', '/') + "/app-component.xml";
		return Paths.get(globalModule.getSrcPath().toString(), appComponentXmlPath);
	}

	@Nullable
	public Path getWebInf() {
		Path path =  Paths.get(project.getPath(), "modules", "web", "web", "WEB-INF");
		return Files.exists(path) ? path : null;
	}


	@Nullable
	public static Pair<String, Path> getAppPropertiesFile(String projectPath, AppPropertiesFacade.Scope scope) {
		String moduleName = scope.getModuleName();
		Path webXmlPath = Paths.get(projectPath, "modules", moduleName, "web", "WEB-INF", "web.xml");
		if (!Files.exists(webXmlPath)) {
			return null;
		}
		Document document = StudioXml.parse(webXmlPath);
		// The XPath selects the param-value of the context-param named appPropertiesConfig in the
		// Java EE namespace bound as the default.
		Element contextParamValueElement = new XPathWrapper("/:web-app/:context-param[:param-name=$paramName]/:param-value")
				.bindDefaultNamespace("http://java.sun.com/xml/ns/javaee")
				.bindVariable("paramName", "appPropertiesConfig")
				.<Element>evaluateAsElement(document);

		if (contextParamValueElement == null) {
			return null;
		}
		String appPropertiesConfig = DomUtil.getText(contextParamValueElement);

		if (StringUtils.isBlank(appPropertiesConfig)) {
			return null;
		}

		// The value is split on runs of whitespace, and entries without the "classpath:" prefix
		// are skipped. For "classpath:app.properties file:/x", the file name is "app.properties",
		// looked for under modules/<module>/src.
		String[] resourceNames = appPropertiesConfig.trim().split("\\s+");
		for (String resource : resourceNames) {
			if (resource.startsWith("classpath:")) {
				String fileName = resource.substring(("classpath:").length());
				Path appPropertiesPath = Paths.get(projectPath, "modules", moduleName, "src", fileName);
				if (Files.exists(appPropertiesPath)) {
					// The first listed classpath entry that exists on disk wins.
					return new Pair<>(fileName, appPropertiesPath);
				}
			}
		}
		return null;
	}

}
