/*
 * Per-project service that gives templates and scripts a set of helpers. It renders or evaluates
 * snippet files found under the template engine's "snippet/" directory. It also exposes project
 * lookups: the namespace, platform-version comparison, pluralization, and read-only entity and
 * enum views. Snippet handling reads the file through getSnippetPath, marks the data map with
 * isError=false, then hands the map to TemplateEngine or to a GroovyShell.
 */
package com.telsaria.studio.backend.template;

import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.readonly.ReadOnlyEntity;
import com.telsaria.studio.backend.model.readonly.ReadOnlyEnum;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.StudioFiles;
import com.telsaria.studio.backend.util.StudioUtils;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;

public class TemplateApi {

    private static final NotificationGroup LOG_ONLY_GROUP = NotificationGroup.logOnlyGroup("Template Api Logs");

    private final StudioProject studioProject;
    private Project project;

    private TemplateEngine templateEngine;

    public TemplateApi(Project project) {
        this.project = project;
        this.templateEngine = TemplateEngine.getInstance();
        this.studioProject = StudioProject.getInstance(project);
    }

    public static TemplateApi getInstance(Project project) {
        return ServiceManager.getService(project, TemplateApi.class);
    }

    @SuppressWarnings("unused")
    public String processSnippet(String snippet, Map<String, Object> data) {
        try {
            Path path = getSnippetPath(snippet);
            data.put("isError", false);
            return templateEngine.processString(StudioFiles.readString(path), data);
        } catch (Exception e) {
            throw new RuntimeException("Exception when process '" + snippet + "' snippet." + '\n' + e.getMessage());
        }
    }

    public Object evaluateScript(String snippet, Map<String, Object> data) {
        try {
            String script = StudioFiles.readString(this.getSnippetPath(snippet));
            data.put("isError", false);
            // The binding uses the data map as its variables, so the script reads map entries by
            // name, and the result is the value of the script's last expression.
            GroovyShell shell = new GroovyShell(new Binding(data));

            return shell.evaluate(script);
        } catch (Exception e) {
            throw new RuntimeException("Exception when process '" + snippet + "' snippet", e);
        }
    }

    /**
     * A name such as "entity/view" is looked up as "snippet/entity/view" under the template path;
     * IllegalArgumentException is thrown when no file exists there, and both callers wrap it.
     */
    private Path getSnippetPath(String snippet) {
        Path path = templateEngine.getTemplatePath("snippet/" + snippet);
        if (!Files.exists(path)) {
            throw new IllegalArgumentException("Snippet '" + snippet + "' not found");
        }
        return path;
    }

    @SuppressWarnings("unused")
    public int compareWithCurrentPlatformVersion(String version) {
        // The project's current platform version is passed first, so the sign of the result
        // follows PlatformVersion.compare with the project version on the left.
        return PlatformVersion.compare(PlatformVersion.getVersion(project), version);
    }

    @SuppressWarnings("unused")
    public String getNamespace() {
        return StudioProject.getInstance(project).getNamespace();
    }

    @SuppressWarnings("unused")
    public void log(String msg) {
        // Uses a log-only notification group, so the message goes to the event log rather than a
        // popup.
        LOG_ONLY_GROUP.createNotification(msg, NotificationType.INFORMATION).notify(project);
    }

    @SuppressWarnings("unused")
    public String pluralForm(String singleClassName) {
        return StudioUtils.pluralForm(singleClassName, project);
    }

    @SuppressWarnings("unused")
    public ReadOnlyEntity findEntity(String entityName) {
        Entity entity = StudioProject.getInstance(project).getEntity(entityName);
        // Returns null when no entity of that name exists; otherwise wraps the entity in a
        // read-only view.
        return entity != null ? new ReadOnlyEntity(project, entity) : null;
    }

    @SuppressWarnings("unused")
    public ReadOnlyEnum findEnum(String enumName) {
        com.telsaria.studio.backend.model.Enum enumeration = studioProject.getEnum(enumName);
        return enumeration != null ? new ReadOnlyEnum(enumeration) : null;
    }

    @SuppressWarnings("unused")
    public String escapeKotlinDollar(String str) {
        // Both the pattern and the replacement are escaped, so every literal dollar gains a
        // backslash: "${name}" becomes "\${name}".
        return str.replaceAll("\\$",  Matcher.quoteReplacement("\\$"));
    }
}
