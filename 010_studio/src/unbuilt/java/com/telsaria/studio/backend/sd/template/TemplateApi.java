/*
 * Helper object that buildTemplateParams exposes to templates under the key "api". It lets
 * template code render or run snippet files, compare platform versions, log, pluralize names, and
 * look up entities and enums as read-only wrappers. Snippets are searched first in the template
 * storage's "snippet" folder, then through the template engine's own path resolution. Both snippet
 * methods write "isError" = false into the caller's map before use.
 */
package com.telsaria.studio.backend.sd.template;

import com.telsaria.studio.backend.TemplateProcessor;
import com.telsaria.studio.backend.ast.parser.JavaParser;
import com.telsaria.studio.backend.pm.ProjectUtils;
import com.telsaria.studio.backend.templates.TemplateStorage;
import com.telsaria.studio.common.ErrorReporter;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.exceptions.TaggedRuntimeException;
import com.telsaria.studio.common.model.Entity;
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
    private TemplateProcessor templateEngine;
    private TemplateStorage templateLoader;
    private JavaParser javaParser;
    private ErrorReporter console;

    public TemplateApi(Project project, TemplateProcessor templateEngine,
                       TemplateStorage templateLoader, JavaParser javaParser, ErrorReporter console) {
        this.project = project;
        this.templateEngine = templateEngine;
        this.templateLoader = templateLoader;
        this.javaParser = javaParser;
        this.console = console;
    }

    /**
     * Renders a snippet file with the template engine. The caller's args map is modified:
     * "isError" is set to false before rendering. A failure is rethrown as a
     * TaggedRuntimeException that carries the snippet name and the cause's message.
     */
    public String processSnippet(String fileName, Map<String, Object> args) {
        try {
            Path snippetPath = getSnippetPath(fileName);
            args.put("isError", false);
            return templateEngine.render(FileUtils2.readText(snippetPath), args);
        } catch (Exception e) {
            throw new TaggedRuntimeException("Exception when process '" + fileName + "' snippet.\n" + e.getMessage());
        }
    }

    /**
     * Runs the snippet as a Groovy script whose variables are the args map and returns the
     * script's result. Any failure, including a missing snippet, is rethrown as a RuntimeException
     * with the original exception as its cause.
     */
    public Object evaluateScript(String fileName, Map<String, Object> args) {
        try {
            String text = FileUtils2.readText(getSnippetPath(fileName));
            args.put("isError", false);
            return new GroovyShell(new Binding(args)).evaluate(text);
        } catch (Exception e) {
            throw new RuntimeException("Exception when process '" + fileName + "' snippet", e);
        }
    }

    /**
     * A snippet in the storage's templates folder takes priority over one the engine resolves.
     * When neither path exists an IllegalArgumentException is thrown, which both callers wrap.
     */
    private Path getSnippetPath(String fileName) {
        Path snippetPath = templateLoader.getTemplatesPath().resolve("snippet").resolve(fileName);
        if (!Files.exists(snippetPath)) {
            snippetPath = templateEngine.resolveTemplatePath("snippet/" + fileName);
        }
        if (!Files.exists(snippetPath)) {
            throw new IllegalArgumentException("Snippet '" + fileName + "' not found");
        }
        return snippetPath;
    }

    /**
     * The current platform version is the first argument, so the sign of the result follows
     * ProjectUtils.compareVersions from the project's point of view.
     */
    public int compareWithCurrentPlatformVersion(String version) {
        String currentVersion = project.getBaseProjectsGroup().getPlatformVersion();
        return ProjectUtils.compareVersions(currentVersion, version);
    }

    public void log(String text) {
        console.log(text);
    }

    public String pluralForm(String name) {
        return StudioUtils.pluralForm(name, project);
    }

    /**
     * Looks the entity up by fully qualified name and returns null rather than throwing when none
     * is found.
     */
    public ReadOnlyEntity findEntity(String entityName) {
        Entity entity = project.findEntityByFqn(entityName);
        return entity != null ? new ReadOnlyEntity(javaParser, entity) : null;
    }

    /**
     * Returns null when the project has no enum by that name; otherwise returns a read-only
     * wrapper around it.
     */
    public ReadOnlyEnum findEnum(String enumName) {
        com.telsaria.studio.common.model.Enum enumeration = project.findEnum(enumName);
        return enumeration != null ? new ReadOnlyEnum(enumeration) : null;
    }
}
