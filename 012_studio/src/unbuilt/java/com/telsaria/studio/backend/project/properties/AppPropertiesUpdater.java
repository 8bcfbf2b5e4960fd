/*
 * Abstract base for rewriting a module's app.properties file in place. updateProperties returns
 * early when the base-project group says to skip. Otherwise it takes the first existing file among
 * the names the module property store supplies and loads it with comment preservation. Subclasses
 * change values in applyProperties, and the save is passed to the ConfigWriter as a callback.
 * mergeProperty and registerSpringConfigs are helpers for subclasses; mergeProperty writes each
 * merged value to both the file contents and the property store.
 */
package com.telsaria.studio.backend.project.properties;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.ConfigWriter;
import com.telsaria.studio.backend.baseprojects.ProjectGroupUtils;
import com.telsaria.studio.backend.properties.ModulePropertiesStore;
import com.telsaria.studio.common.FileUtils;
import com.telsaria.studio.common.CommentPreservingConfiguration;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.b.AppProject;
import com.telsaria.studio.common.model.ServiceConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AppPropertiesUpdater {
    protected Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Matches a single whitespace character; with omitEmptyStrings, runs of spaces or newlines
     * still split cleanly.
     */
    protected static Pattern WHITESPACE_PATTERN = Pattern.compile("\\s");

    protected Project project;
    protected Module module;
    protected ConfigWriter propertyCache;
    protected ModulePropertiesStore propertyResolver;
    protected ValueCache valueCache;
    protected FileResolver fileResolver;

    public AppPropertiesUpdater(Project project, Module module, ConfigWriter propertyCache, ModulePropertiesStore propertyResolver) {
        this.project = project;
        this.module = module;
        this.propertyCache = propertyCache;
        this.propertyResolver = propertyResolver;
        this.valueCache = new ValueCache(project);
        this.fileResolver = new FileResolver(project);
    }

    public void updateProperties() {
        if (ProjectGroupUtils.skipAppProperties(project.getBaseProjectsGroup())) {
            return;
        }

        // The skip check comes first, so a skipped group returns without error even when module is
        // null.
        if (module == null)
            throw new IllegalStateException("Module is null");

        Path appPropertiesPath = findAppPropertiesFile();
        // A module with none of the candidate files only logs a warning; nothing is created.
        if (appPropertiesPath == null) {
            log.warn("No app.properties file found in {}", module);
            return;
        }

        try {
            PropertiesConfiguration properties = new CommentPreservingConfiguration();
            properties.load(appPropertiesPath.toFile());

            applyProperties(properties);

            // The save runs inside the ConfigWriter callback, and a ConfigurationException there
            // is rethrown unchecked.
            propertyCache.write(appPropertiesPath, () -> {
                try {
                    properties.save(appPropertiesPath.toFile());
                } catch (ConfigurationException e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (ConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    protected abstract void applyProperties(PropertiesConfiguration config);

    /**
     * Gives one base project's contribution to a property; null or empty results are ignored by
     * mergeProperty.
     */
    protected abstract String resolveValue(AppProject project, String propertyName);

    protected void mergeProperty(PropertiesConfiguration properties, String propertyName, Predicate<String> acceptableValue) {
        List<String> packages = new ArrayList<>();

        List<AppProject> projects = project.getIncludedBaseProjects();
        // The comparator fixes the order of the contributed values in the final property.
        Collections.sort(projects, new ProjectOrderComparator(this));

        for (AppProject project : projects) {
            String value = resolveValue(project, propertyName);
            // Each distinct non-empty value is kept once, in base-project order.
            if (!Strings.isNullOrEmpty(value) && !packages.contains(value))
                packages.add(value);
        }

        List<String> oldPkgs = new ArrayList<>();

        // The previous value comes from the property store, not from the loaded file.
        String oldPropertyValue = propertyResolver.getValue(propertyName);
        if (oldPropertyValue != null) {
            // Old entries are split on whitespace, filtered by acceptableValue and deduplicated,
            // e.g. "a.jar  b.jar a.jar" gives a.jar, b.jar when both are accepted.
            Iterable<String> addedJars = Splitter.on(WHITESPACE_PATTERN).trimResults().omitEmptyStrings().split(oldPropertyValue);
            for (String jar : addedJars) {
                if (acceptableValue.apply(jar)) {
                    if (!oldPkgs.contains(jar)) {
                        oldPkgs.add(jar);
                    }
                }
            }
        }

        // ListUtils.union appends the second list to the first without removing duplicates, so new
        // [x, y] and old [y, z] give "x y y z".
        String value = Joiner.on(" ").join(ListUtils.union(packages, oldPkgs));

        properties.setProperty(propertyName, value);
        propertyResolver.setValue(propertyName, value);
    }

    /**
     * Reads the cuba.springContextConfig values, skips blank entries and paths that do not exist
     * in the module, and calls setServiceConfig once per existing file, in list order. The file
     * contents go with the file's real path. If the real path cannot be resolved, a warning is
     * logged and the loop continues.
     */
    protected void registerSpringConfigs(Module module) {
        List<String> resources = propertyResolver.getValues("cuba.springContextConfig");

        if (resources.isEmpty()) {
            return;
        }

        for (String pathStr : resources) {
            if (StringUtils.isBlank(pathStr))
                continue;

            Path path = module.resolvePath(pathStr);
            if (Files.exists(path)) {
                String context = FileUtils.readFile(path);
                try {
                    module.setServiceConfig(new ServiceConfig(module, path.toRealPath(), path.toString(), context));
                } catch (IOException e) {
                    log.warn("Cannot get real path of a spring beans config: " + path.toString());
                }
            }
        }
    }

    protected Path findAppPropertiesFile() {
        if (module == null)
            throw new IllegalStateException("Module is null");

        // Candidate names are tried in the order the property store returns them; the first
        // existing file wins, and null means none exists.
        for (String fileName : propertyResolver.getAppPropertiesFileNames()) {
            Path filePath = module.resolvePath(fileName);

            if (Files.exists(filePath))
                return filePath;
        }

        return null;
    }
}
