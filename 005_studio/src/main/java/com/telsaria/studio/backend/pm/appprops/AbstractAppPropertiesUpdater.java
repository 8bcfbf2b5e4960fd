/*
 * Updates one module's app properties file from the project's base projects. update() finds the
 * file, loads it, hands it to the subclass's updateProperties, saves it through fileProc and then
 * reloads appPropertiesLoader. updateProperty is the merging helper for subclasses: it writes each
 * result both to the file and to the loader, so the two agree even before the reload. The loader
 * is the state shared by all steps: it supplies the candidate file names, receives every changed
 * value and is reloaded last.
 */
package com.telsaria.studio.backend.pm.appprops;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.appprops.AbstractAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade;
import com.telsaria.studio.backend.pm.ProjectCreator;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioPropertiesConfiguration;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ServiceConfig;
import com.telsaria.studio.common.model.base.BaseProject;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for updaters that keep a module's app properties file in step with the project's base
 * projects: the file is loaded, a subclass updates its list properties, and it is written back.
 */
public abstract class AbstractAppPropertiesUpdater {
    protected Logger log = LoggerFactory.getLogger(getClass());

    protected Project project;
    protected Module module;
    protected FileProc fileProc;
    protected AbstractAppPropertiesLoader appPropertiesLoader;
    protected EventEngine eventEngine;
    protected ProjectCreator projectCreator;
    protected AppPropertiesFacade appPropertiesFacade;

    /**
     * Both predicates are built from the project in the constructor and are passed to
     * updateProperty to decide which existing tokens count as the project's own.
     */
    protected Predicate<String> ownFilePredicate;
    protected Predicate<String> ownMessagePackPredicate;

    public AbstractAppPropertiesUpdater(Project project, @Nullable Module module, FileProc fileProc,
                                        AbstractAppPropertiesLoader appPropertiesLoader, EventEngine eventEngine,
                                        ProjectCreator projectCreator, AppPropertiesFacade appPropertiesFacade) {
        this.project = project;
        this.module = module;
        this.fileProc = fileProc;
        this.appPropertiesLoader = appPropertiesLoader;
        this.eventEngine = eventEngine;
        this.projectCreator = projectCreator;
        this.appPropertiesFacade = appPropertiesFacade;
        this.ownFilePredicate = new OwnFilePredicate(project);
        this.ownMessagePackPredicate = new OwnMessagePackPredicate(project);
    }

    /**
     * Called after the file is loaded and before it is saved; only the changes made to this
     * configuration are written.
     */
    protected abstract void updateProperties(PropertiesConfiguration properties);

    /**
     * The result goes through StudioUtils.fromAdditiveProperty before use, and a blank result is
     * skipped, so a base project may return null, blank or additive values.
     */
    protected abstract String getBaseProjectAppProperty(BaseProject baseProject, String name);

    /**
     * Rewrites the module's first existing app properties file. Nothing is written when the
     * module has none.
     */
    public void update() {
        // The constructor accepts a null module, but update needs the module's source path to find
        // the file.
        if (module == null)
            throw new IllegalStateException("Module is null");

        Path path = findAppPropertiesFile();
        if (path == null) {
            log.warn("No app properties file found in {}", module);
            return;
        }
        try {
            PropertiesConfiguration properties = new StudioPropertiesConfiguration();
            properties.load(path.toFile());
            // The factory is set after load, so the default reader parses the file and only saving
            // goes through MessagesWriter.
            properties.setIOFactory(new PropertiesConfiguration.DefaultIOFactory() {
                @Override
                public PropertiesConfiguration.PropertiesWriter createPropertiesWriter(Writer out, char delimiter) {
                    return new LocMessageLoader.MessagesWriter(out, delimiter);
                }
            });

            updateProperties(properties);

            // The lambda cannot throw the checked ConfigurationException, so it is rethrown
            // unchecked, like the load failure below.
            fileProc.wrapWritingFile(path, () -> {
                try {
                    properties.save(path.toFile());
                } catch (ConfigurationException e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (ConfigurationException e) {
            throw new RuntimeException(e);
        }
        // Runs only when loading and saving succeeded, because any failure has already thrown.
        appPropertiesLoader.load();
    }

    /**
     * The base projects' values come first, in project order and without repeats, then the
     * existing values that the predicate accepts as the project's own. An additive value ("+...")
     * keeps only the own values, because the base values are added to it when it is read. The
     * result is set both in the file and in the loader.
     */
    protected void updateProperty(PropertiesConfiguration properties, String name, Predicate<String> ownPredicate) {
        String oldValue = properties.getString(name);
        boolean additive = StudioUtils.isAdditiveProperty(oldValue);

        List<String> values = new ArrayList<>();
        if (!additive) {
            for (BaseProject baseProject : project.allBaseProjects()) {
                String baseValue = StudioUtils.fromAdditiveProperty(getBaseProjectAppProperty(baseProject, name));
                if (StringUtils.isBlank(baseValue)) {
                    continue;
                }
                // A token repeated across base projects stays at its first position. Example:
                // bases "a b" and "b c", old value "c d" with d accepted as own, gives "a b c d".
                for (String token : baseValue.trim().split("\\s+")) {
                    if (!values.contains(token)) {
                        values.add(token);
                    }
                }
            }
        }

        String ownValue = StudioUtils.fromAdditiveProperty(oldValue);
        if (StringUtils.isNotBlank(ownValue)) {
            for (String token : ownValue.trim().split("\\s+")) {
                // Own tokens that the predicate rejects are dropped, so stale values that are not
                // the project's own disappear from the file.
                if (ownPredicate.apply(token) && !values.contains(token)) {
                    values.add(token);
                }
            }
        }

        // An empty result removes the property instead of writing an empty value, and an absent
        // property stays absent.
        if (values.isEmpty()) {
            if (oldValue != null) {
                properties.clearProperty(name);
                appPropertiesLoader.setProperty(name, null);
            }
            return;
        }
        // In the additive case only own tokens remain: old value "+x y" with only x accepted gives
        // "+x".
        String value = (additive ? "+" : "") + Joiner.on(" ").join(values);
        properties.setProperty(name, value);
        appPropertiesLoader.setProperty(name, value);
    }

    /**
     * Registers the module's own spring context files as its service config. Blank entries and
     * files that do not exist are skipped.
     */
    protected void registerSpringContextConfig(Module module) {
        // The paths come from the loader's merged values, not from the file just written, and each
        // one is resolved against the module's source directory.
        for (String pathStr : appPropertiesLoader.getProperties("cuba.springContextConfig")) {
            if (StringUtils.isBlank(pathStr))
                continue;

            Path path = module.getSrcPath().resolve(pathStr);
            if (Files.exists(path)) {
                try {
                    // toRealPath can fail with an IOException; that entry is then skipped with a
                    // warning and the loop goes on.
                    module.setServiceConfig(new ServiceConfig(module, path.toRealPath(), pathStr, StudioFiles.readString(path)));
                } catch (IOException e) {
                    log.warn("Cannot get real path of a spring beans config: " + path);
                }
            }
        }
    }

    @Nullable
    protected Path findAppPropertiesFile() {
        // The loader's file-name order sets the priority: the first name that exists under the
        // source directory wins.
        for (String fileName : appPropertiesLoader.getFileNames()) {
            Path path = module.getSrcPath().resolve(fileName);
            if (Files.exists(path))
                return path;
        }
        return null;
    }
}
