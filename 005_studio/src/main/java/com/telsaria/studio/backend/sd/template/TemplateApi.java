/*
 * Gives templates a set of helpers: it renders snippet files through the template engine, runs
 * snippet files as Groovy scripts, compares platform versions, writes to the console, makes plural
 * forms and looks up entities and enums as read-only wrappers. Both snippet methods find their
 * file through getSnippetPath, which checks the project's own template directory before the
 * engine's templates.
 */
package com.telsaria.studio.backend.sd.template;

import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.template.TemplateLoader;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.backend.exceptions.SilentException;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.readonly.ReadOnlyEntity;
import com.telsaria.studio.common.model.readonly.ReadOnlyEnum;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * API for code templates and snippets
 *
 */
public class TemplateApi {
    private final Project project;

    private TemplateEngine templateEngine;

    private TemplateLoader templateLoader;

    private JavaParser javaParser;

    private Console console;

    public TemplateApi(Project project,
                       TemplateEngine templateEngine,
                       TemplateLoader templateLoader,
                       JavaParser javaParser,
                       Console console) {
        this.project = project;
        this.templateEngine = templateEngine;
        this.templateLoader = templateLoader;
        this.javaParser = javaParser;
        this.console = console;
    }

    /**
     * The caller's binding map is changed in place: isError is set to false before rendering. Any
     * failure, including a missing snippet, becomes a SilentException that carries only the
     * original message, not the cause.
     */
    public String processSnippet(String snippetRelativePath, Map<String, Object> binding) {
        try {
            Path snippetPath = getSnippetPath(snippetRelativePath);
            binding.put("isError", false);
            return templateEngine.processString(StudioFiles.readString(snippetPath), binding);
        } catch (Exception e) {
            throw new SilentException("Exception when process '" + snippetRelativePath + "' snippet.\n"
                    + e.getMessage());
        }
    }

    /**
     * The caller's map backs the Groovy Binding, and the script's last value is returned. Failures
     * are wrapped in a RuntimeException that keeps the cause.
     */
    public Object evaluateScript(String snippetRelativePath, Map<String, Object> binding) {
        try {
            Path snippetPath = getSnippetPath(snippetRelativePath);
            String source = StudioFiles.readString(snippetPath);
            binding.put("isError", false);
            GroovyShell shell = new GroovyShell(new Binding(binding));
            return shell.evaluate(source);
        } catch (Exception e) {
            throw new RuntimeException("Exception when process '" + snippetRelativePath + "' snippet", e);
        }
    }

    /**
     * For a relative path "a/b", this tries <projectTemplateDir>/snippet/a/b first, so a project
     * copy takes priority. Then it tries the engine's "snippet/a/b". If neither exists it throws
     * IllegalArgumentException.
     */
    private Path getSnippetPath(String snippetRelativePath) {
        Path projectTemplateDir = templateLoader.getProjectTemplateDir();
        Path snippetPath = projectTemplateDir.resolve("snippet").resolve(snippetRelativePath);
        if (!Files.exists(snippetPath)) {
            snippetPath = templateEngine.getTemplatePath("snippet/" + snippetRelativePath);
        }
        if (!Files.exists(snippetPath)) {
            throw new IllegalArgumentException("Snippet '" + snippetRelativePath + "' not found");
        }
        return snippetPath;
    }

    public int compareWithCurrentPlatformVersion(String platformVersion) {
        // The current platform version is passed first, so the sign of the result is relative to
        // the project's version.
        return BaseProjectVersions.compare(project.getBaseProjectsGroup().getPlatformVersion(), platformVersion);
    }

    public void log(String msg) {
        console.println(msg);
    }

    public String pluralForm(String word) {
        return StudioUtils.pluralForm(word, project);
    }

    public ReadOnlyEntity findEntity(String fqn) {
        Entity entity = project.getEntity(fqn);
        // Returns null when the project has no entity with this name; findEnum below does the same
        // for enums.
        return entity != null ? new ReadOnlyEntity(javaParser, entity) : null;
    }

    public ReadOnlyEnum findEnum(String fqn) {
        com.telsaria.studio.common.model.Enum anEnum = project.getEnum(fqn);
        return anEnum != null ? new ReadOnlyEnum(anEnum) : null;
    }
}
