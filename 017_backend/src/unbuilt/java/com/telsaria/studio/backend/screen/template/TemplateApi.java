/*
 * Exposes helpers to templates, which ScreenTemplateGenerator puts into the engine parameters
 * under the name api: rendering or evaluating snippet files, comparing platform versions, logging,
 * pluralizing, and finding entities and enums. Snippets are looked up in the project templates
 * directory first and then among the engine resources. Lookups wrap model objects in read-only
 * types and return null when nothing is found.
 */
package com.telsaria.studio.backend.screen.template;

import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.platform.PlatformVersions;
import com.telsaria.studio.backend.source.parser.JavaParser;
import com.telsaria.studio.backend.template.TemplateLoader;
import com.telsaria.studio.common.FileUtils;
import com.telsaria.studio.common.InflectionUtils;
import com.telsaria.studio.common.TemplateUtils;
import com.telsaria.studio.common.exception.StudioException;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EnumModel;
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
    private TemplateLoader templateLoader;
    private JavaParser javaParser;
    private TemplateUtils console;

    public TemplateApi(Project project,
                       TemplateEngine templateEngine,
                       TemplateLoader templateLoader,
                       JavaParser javaParser,
                       TemplateUtils console) {
        this.project = project;
        this.templateEngine = templateEngine;
        this.templateLoader = templateLoader;
        this.javaParser = javaParser;
        this.console = console;
    }

    /**
     * Sets isError to false in the caller's map before rendering, so the map must be mutable. Any
     * failure, including a missing snippet, becomes a StudioException that carries only the
     * original message.
     */
    public String processSnippet(String snippetFile, Map<String, Object> properties) {
        try {
            Path snippetPath = getSnippetPath(snippetFile);
            properties.put("isError", false);
            return templateEngine.processTemplate(FileUtils.readFile(snippetPath), properties);
        } catch (Exception e) {
            throw new StudioException("Exception when process '" + snippetFile + "' snippet.\n" + e.getMessage());
        }
    }

    /**
     * Runs the snippet as a Groovy script, with the caller's map as its variables, and returns the
     * script's result; failures are wrapped in a RuntimeException that keeps the cause.
     */
    public Object evaluateScript(String snippetFile, Map<String, Object> properties) {
        try {
            String script = FileUtils.readFile(getSnippetPath(snippetFile));
            properties.put("isError", false);
            Binding binding = new Binding(properties);
            GroovyShell shell = new GroovyShell(binding);
            return shell.evaluate(script);
        } catch (Exception e) {
            throw new RuntimeException("Exception when process '" + snippetFile + "' snippet", e);
        }
    }

    // project snippets take precedence over the built-in ones
    private Path getSnippetPath(String snippetFile) {
        // For example, snippet name x is looked for at templates/snippet/x and then as the engine
        // resource snippet/x; if neither exists, IllegalArgumentException is thrown.
        Path p = templateLoader.getTemplatesDir().resolve("snippet").resolve(snippetFile);

        if (!Files.exists(p)) {
            p = templateEngine.getResourcePath("snippet/" + snippetFile);
        }

        if (!Files.exists(p)) {
            throw new IllegalArgumentException("Snippet '" + snippetFile + "' not found");
        }

        return p;
    }

    /**
     * Passes the project's platform version as the first argument and base as the second to
     * PlatformVersions.compare and returns its result unchanged.
     */
    public int compareWithCurrentPlatformVersion(String base) {
        return PlatformVersions.compare(project.getBaseProjectsGroup().getPlatformVersion(), base);
    }

    public void log(String message) {
        console.log(message);
    }

    public String pluralForm(String str) {
        return InflectionUtils.pluralize(str, project);
    }

    public ReadOnlyEntity findEntity(String entityName) {
        Entity entity = project.findEntity(entityName);
        // The found entity is wrapped together with the parser in a ReadOnlyEntity; an unknown
        // name gives null.
        return entity != null ? new ReadOnlyEntity(javaParser, entity) : null;
    }

    public ReadOnlyEnum findEnum(String enumFqn) {
        EnumModel enumModel = project.findEnum(enumFqn);
        return enumModel != null ? new ReadOnlyEnum(enumModel) : null;
    }
}
