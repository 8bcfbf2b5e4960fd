/*
 * Base for services that keep listener source models in step with files on disk. A file event
 * other than a delete runs inside the project's app lock. In that step the subclass builds a
 * SourceElement for the path, and reloadListener reads the file text into it and parses it. File
 * events are ignored while no core module is known; a core module event looks it up again.
 * generateSource instead fills an element from a language-specific template.
 */
package com.telsaria.studio.backend.listener;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ProjectFileService;
import com.telsaria.studio.backend.SourcesLoader;
import com.telsaria.studio.backend.TemplateProcessor;
import com.telsaria.studio.common.ErrorReporter;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.FileChangeEvent.Type;
import com.telsaria.studio.common.events.ModelEntityEvent;
import com.telsaria.studio.common.model.AbstractModule;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceElement;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractListener {

    protected Logger logger = LoggerFactory.getLogger(getClass());

    protected Project project;
    protected ProjectFileService appLock;
    /**
     * Not assigned in this class; parseListener calls it, so it has to be set before any parse
     * runs.
     */
    protected AbstractListenerParser parser;
    protected EventHub sourceFinder;
    protected SourcesLoader sourceWriter;
    protected TemplateProcessor templateEngine;

    protected AbstractModule projectGroup;
    protected ErrorReporter errorReporter;

    public AbstractListener(Project project,
                            ProjectFileService appLock,
                            EventHub sourceFinder,
                            SourcesLoader sourceWriter,
                            TemplateProcessor templateEngine,
                            ErrorReporter errorReporter) {
        this.project = project;
        this.appLock = appLock;
        this.sourceFinder = sourceFinder;
        this.sourceWriter = sourceWriter;
        this.templateEngine = templateEngine;
        this.errorReporter = errorReporter;

        // Null when the project has no core module, which makes onFileChanged do nothing until
        // onCoreChanged finds one.
        projectGroup = project.findModule(CoreModule.class);
    }

    public void loadSource(SourceElement listener) {
        Path ref = listener.getReferencePath();
        // The file is read outside the lock, so the lock is held only for setSource. Without a
        // reference path the old source stays and only a warning is logged.
        if (ref != null) {
            String source = FileUtils2.readString(ref);
            project.getAppLock()
                    .execute(() ->
                            listener.setSource(source));
        } else {
            logger.warn("Cannot find source for {} listener", listener.getFqn());
        }
    }

    public void parseListener(SourceElement listener) {
        try {
            // Language switch and parse run as one locked step, since the parser keeps the
            // language as shared state across calls.
            project.getAppLock().execute(() -> {
                parser.setLanguage(listener.getLanguage());
                parser.parse(listener);
            });
        } catch (Exception ex) {
            final String message = "Error parsing listener " + listener.getFqn() + ". Some functionality will not be available.";
            logger.error(message, ex);
            errorReporter.report(message);
        }
    }

    @Nullable
    public abstract SourceElement createListener(Path modelPath);

    public void reloadListener(SourceElement listener) {
        // Order matters: parsing reads getSource, so the text must be loaded first.
        loadSource(listener);
        parseListener(listener);
    }

    @Subscribe
    public void onFileChanged(FileChangeEvent event) {
        if (projectGroup == null) {
            return;
        }

        Path modelPath = event.getPath();
        // Deleted paths are skipped; a null from createListener means there is nothing to reload.
        if (event.getType() != Type.DELETE) {
            project.getAppLock().execute(() -> {
                SourceElement listener = createListener(modelPath);
                if (listener != null) {
                    reloadListener(listener);
                }
            });
        }
    }

    @Subscribe
    public void onCoreChanged(ModelEntityEvent event) {
        if (event.getModule().matches("core")) {
            projectGroup = project.findModule(CoreModule.class);
        }
    }

    protected String listenerPackage() {
        // For a root package of com.example.app this gives com.example.app.listener.
        return project.getRootPackage() + ".listener";
    }

    public void generateSource(SourceElement sourceElement, String packageName, Language language) {
        Map<String, String> contextVariables = new HashMap<>();
        contextVariables.put("copyright", templateEngine.renderOrKeep(project.getCopyright(), packageName, project.getName()));
        contextVariables.put("classComment", templateEngine.renderOrKeep(project.getClassComment(), packageName, project.getName()));
        sourceElement.setLanguage(language);
        sourceElement.setSource(templateEngine.renderResource(getTemplateName(language), contextVariables));
    }

    protected abstract String getTemplateName(Language language);
}
