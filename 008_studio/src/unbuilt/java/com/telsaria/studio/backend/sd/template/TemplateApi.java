/*
 * Helper object that createTemplateVariables puts into each screen template's variables under
 * "api", giving templates access to snippets and project lookups. getSnippetPath resolves a
 * snippet first under the template manager's "snippet" directory, then through the template
 * engine's "snippet/" path. The snippet is then either rendered by the engine or run as Groovy.
 * The other methods compare the platform version, log to the notifier, pluralize names, and look
 * up entities and enums as read-only wrappers.
 */
package com.telsaria.studio.backend.sd.template;

import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.baseprojects.BaseProjectUtils;
import com.telsaria.studio.backend.javaparse.JavaSourceEditor;
import com.telsaria.studio.backend.templates.TemplateManager;
import com.telsaria.studio.common.ErrorNotifier;
import com.telsaria.studio.common.ExceptionFormatter;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.errors.TemplateException;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EnumDescriptor;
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
    private TemplateManager templateLoader;
    private ErrorNotifier console;
    private JavaSourceEditor javaParser;

    public TemplateApi(Project project, TemplateEngine templateEngine, TemplateManager templateLoader, JavaSourceEditor javaParser,
                       ErrorNotifier console) {
        this.project = project;
        this.templateEngine = templateEngine;
        this.templateLoader = templateLoader;
        this.javaParser = javaParser;
        this.console = console;
    }

    /**
     * Marks the caller's model with isError=false, then renders the snippet file with it. Any
     * failure, a missing snippet included, becomes a TemplateException that carries the snippet
     * name and the original message text.
     */
    public String processSnippet(String snippet, Map<String, Object> model) {
        try {
            Path snippetPath = getSnippetPath(snippet);
            model.put("isError", false);
            return templateEngine.process(FileUtils2.readFile(snippetPath), model);
        } catch (Exception e) {
            throw new TemplateException("Exception when process '" + snippet + "' snippet.\n" + e.getMessage());
        }
    }
    /**
     * Runs the snippet as a Groovy script whose binding is the model map itself, so entries appear
     * as variables and assignments to undeclared names land in that map. It returns the script's
     * last value, and failures are rethrown with their cause attached.
     */
    public Object evaluateScript(String snippet, Map<String, Object> model) {
        try {
            String script = FileUtils2.readFile(getSnippetPath(snippet));
            model.put("isError", false);
            return new GroovyShell(new Binding(model)).evaluate(script);
        } catch (Exception e) {
            throw new RuntimeException("Exception when process '" + snippet + "' snippet", e);
        }
    }

    /**
     * The project's templates directory takes precedence. The engine path is tried only when that
     * file is absent, and IllegalArgumentException follows if neither exists.
     */
    private Path getSnippetPath(String snippet) {
        Path path = templateLoader.getTemplatesDir().resolve("snippet").resolve(snippet);
        if (!Files.exists(path))
            path = templateEngine.resolvePath("snippet/" + snippet);

        if (!Files.exists(path))
            throw new IllegalArgumentException("Snippet '" + snippet + "' not found");

        return path;
    }

    public int compareWithCurrentPlatformVersion(String another) {
        return BaseProjectUtils.compareVersions(project.getBaseProjectsGroup().getPlatformVersion(), another);
    }

    public void log(String message) {
        console.report(message);
    }

    public String pluralForm(String name) {
        return ExceptionFormatter.pluralize(name, project);
    }

    /**
     * Returns null when the project has no entity of that name; findEnum behaves the same way for
     * enums.
     */
    public ReadOnlyEntity findEntity(String name) {
        Entity entity = project.getEntity(name);
        return entity != null ? new ReadOnlyEntity(javaParser, entity) : null;
    }

    public ReadOnlyEnum findEnum(String name) {
        EnumDescriptor enumType = project.getEnum(name);
        return enumType != null ? new ReadOnlyEnum(enumType) : null;
    }

}
