/*
 * Helper placed in every screen template's context under the "api" key by ScreenGenerator.
 * Templates use it to render snippet files, evaluate Groovy snippet scripts, compare platform
 * versions, log messages, pluralize names and look up entities or enums. Snippets are resolved
 * under the template store's "snippet" folder first and through the template engine second.
 * Lookups return read-only wrappers, or null when nothing is found.
 */
package com.telsaria.studio.backend.screens.template;

import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.source.parser.DbConnection;
import com.telsaria.studio.backend.templates.TemplateStore;
import com.telsaria.studio.common.NameUtils;
import com.telsaria.studio.common.PathKeys;
import com.telsaria.studio.common.TextUtils;
import com.telsaria.studio.common.exception.TemplateException;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EnumType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.readonly.ReadOnlyEntity;
import com.telsaria.studio.common.model.readonly.ReadOnlyEnum;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public class TemplateApi {

    private final Project project;
    private TemplateEngine templateEngine;
    private TemplateStore templateLoader;
    private DbConnection javaParser;
    private TextUtils console;

    public TemplateApi(Project project,
                       TemplateEngine templateEngine,
                       TemplateStore templateLoader,
                       DbConnection javaParser,
                       TextUtils console) {
        this.project = project;
        this.templateEngine = templateEngine;
        this.templateLoader = templateLoader;
        this.javaParser = javaParser;
        this.console = console;
    }

    /**
     * Sets "isError" to false in the caller's own map before rendering, so the context passed in
     * is changed. Any failure, including a missing snippet, is rethrown as a TemplateException
     * with the path and the original message.
     */
    public String processSnippet(String path, Map<String, Object> context) {
        try {
            Path snippetPath = getSnippetPath(path);

            context.put("isError", false);
            return templateEngine.process(PathKeys.readContent(snippetPath), context);
        } catch (Exception e) {
            throw new TemplateException("Exception when process '" + path + "' snippet.\n" + e.getMessage());
        }
    }

    /**
     * Runs the snippet file as a Groovy script whose variables are the context entries and returns
     * the script's result. As in processSnippet, "isError" is first set to false, and failures are
     * wrapped in a RuntimeException with the cause attached.
     */
    public Object evaluateScript(String path, Map<String, Object> context) {
        try {
            Path scriptPath = getSnippetPath(path);
            String scriptText = PathKeys.readContent(scriptPath);

            context.put("isError", false);

            GroovyShell shell = new GroovyShell(new Binding(context));
            return shell.evaluate(scriptText);
        } catch (Exception e) {
            throw new RuntimeException("Exception when process '" + path + "' snippet", e);
        }
    }

    /**
     * Tries <templatesPath>/snippet/<path> first and falls back to the engine's resolution of
     * "snippet/<path>". For example, "forms/grid.xml" is looked up in the store's folder before
     * the engine's. An IllegalArgumentException is thrown when the file exists in neither place.
     */
    private Path getSnippetPath(String path) {
        Path result = templateLoader.getTemplatesPath().resolve("snippet").resolve(path);
        if (!Files.exists(result)) {
            result = templateEngine.resolvePath("snippet/" + path);
        }

        if (!Files.exists(result)) {
            throw new IllegalArgumentException("Snippet '" + path + "' not found");
        }

        return result;
    }

    /**
     * Passes the base project group's platform version as the first argument and the given version
     * as the second to ProjectUtils.compareVersions.
     */
    public int compareWithCurrentPlatformVersion(String version) {
        String currentPlatformVersion = project.getBaseProjectsGroup().getPlatformVersion();
        return com.telsaria.studio.backend.project.ProjectUtils.compareVersions(currentPlatformVersion, version);
    }

    public void log(String message) {
        console.print(message);
    }

    public String pluralForm(String entityName) {
        return NameUtils.pluralForm(entityName, project);
    }

    /**
     * Returns null when the project has no entity of that class; otherwise the entity is wrapped
     * together with javaParser in a ReadOnlyEntity.
     */
    public ReadOnlyEntity findEntity(String className) {
        Entity entity = project.findEntity(className);
        return entity != null ? new ReadOnlyEntity(javaParser, entity) : null;
    }

    public ReadOnlyEnum findEnum(String className) {
        EnumType enumType = project.findEnum(className);
        return enumType != null ? new ReadOnlyEnum(enumType) : null;
    }
}
