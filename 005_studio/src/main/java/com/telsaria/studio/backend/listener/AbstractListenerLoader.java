package com.telsaria.studio.backend.listener;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.BaseSources;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.model.AbstractListener;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceType;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractListenerLoader {
    protected Logger log = LoggerFactory.getLogger(getClass());

    protected Project project;

    protected FileProc fileProc;

    protected AbstractListenerParser listenerParser;

    protected EventEngine eventEngine;

    protected BaseSources baseSources;

    protected TemplateEngine templateEngine;

    protected Module core;

    protected Console console;

    public AbstractListenerLoader(Project project, FileProc fileProc, EventEngine eventEngine,
                                  BaseSources baseSources, TemplateEngine templateEngine,
                                  Console console) {
        this.project = project;
        this.fileProc = fileProc;
        this.eventEngine = eventEngine;
        this.baseSources = baseSources;
        this.templateEngine = templateEngine;
        this.console = console;

        // Null when the project has no core module; onFileChange checks for this before doing
        // anything.
        this.core = project.getModuleOrNull(Module.Core.class);
    }

    public void loadSource(AbstractListener listener) {
        Path source = listener.getReferencePath();
        if (source != null) {
            // The file is read outside the lock, and only the assignment of the source runs under
            // it.
            String content = StudioFiles.readString(source);

            project.getAppLock().execute(() -> listener.setSource(content));
        } else {
            log.warn("Cannot find source for {} listener", listener.getFqn());
        }
    }

    public void populate(AbstractListener listener) {
        // Parse failures are logged and printed to the console instead of thrown, so callers such
        // as load carry on and the listener keeps its source with whatever fields the parser
        // reset.
        try {
            project.getAppLock().execute(() -> {
                // The parser is shared, so its language must be switched to this listener's before
                // each parse.
                listenerParser.setSourceType(listener.getLanguage());
                listenerParser.sourceToAttributes(listener);
            });
        } catch (Exception e) {
            String errorMsg = "Error parsing listener " +
                    listener.getFqn() + ". Some functionality will not be available.";
            log.error(errorMsg, e);
            console.println(errorMsg);
        }
    }

    @Nullable
    public abstract AbstractListener getListener(Path path);

    /**
     * The order matters: populate parses listener.getSource(), so the file must be loaded first.
     */
    public void load(AbstractListener listener) {
        loadSource(listener);
        populate(listener);
    }

    @Subscribe
    public void onFileChange(FileChangeEvent event) {
        if (core == null) return;
        Path path = event.getPath();

        // Deletes are skipped here; for other changes the listener mapped to the path, if there is
        // one, is reloaded and reparsed.
        if (event.getType() != FileChangeEvent.Type.DELETE) {
            project.getAppLock().execute(() -> {
                AbstractListener listener = getListener(path);
                if (listener != null) load(listener);
            });
        }
    }

    @Subscribe
    public void onProjectChange(ProjectChangeEvent event) {
        if (event.getChanges().isChanged("core")) {
            core = project.getModuleOrNull(Module.Core.class);
        }
    }

    /**
     * For example, a root package of com.example gives com.example.listener.
     */
    protected String generatePackageName() {
        return project.getRootPackage() + ".listener";
    }

    /**
     * Both comment templates are expanded against the given package and the project name; the
     * language is set before the template, chosen by sourceType, produces the new source.
     */
    public void refreshSource(AbstractListener listener, String listenerPackage, SourceType sourceType) {
        Map<String, Object> binding = new HashMap<>();
        binding.put("copyright", templateEngine.processCommentString(project.getCopyright(),
                listenerPackage, project.getName()));
        binding.put("classComment", templateEngine.processCommentString(project.getClassComment(),
                listenerPackage, project.getName()));

        listener.setLanguage(sourceType);

        String source = templateEngine.processFile(getTemplateName(sourceType), binding);
        listener.setSource(source);
    }

    protected abstract String getTemplateName(SourceType sourceType);
}
