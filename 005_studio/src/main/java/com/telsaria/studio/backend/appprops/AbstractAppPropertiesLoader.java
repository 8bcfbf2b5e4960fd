/*
 * Keeps one module's application properties in memory, merged from an ordered list of properties
 * files, and writes single keys back to disk. Subclasses fill fileNames and properties in load().
 * The property accessors run under appLock and call initialize() first, so the first such call
 * triggers load(). Reads resolve additive values by putting values inherited from base projects of
 * the same scope before the module's own values. Writes update the map, then the last writable
 * file in the list. The instance registers on the event engine and reloads when a non-loader
 * source posts a change for its scope.
 */
package com.telsaria.studio.backend.appprops;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.AppLock;
import com.telsaria.studio.backend.BaseSources;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.StudioPropertiesConfiguration;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.events.AppPropertiesSourceChangeEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractAppPropertiesLoader {

    protected Logger log = LoggerFactory.getLogger(getClass());

    protected Config config;

    /**
     * Ordered file names, resolved under the module's src directory or through baseSources; later
     * files override earlier keys on load and are tried first on save.
     */
    protected List<String> fileNames = new ArrayList<>();
    /**
     * Merged key to raw value map; values may carry the additive form recognised by StudioUtils.
     */
    protected Map<String, String> properties = new HashMap<>();

    protected Project project;
    protected String moduleName;
    protected BaseSources baseSources;
    protected EventEngine eventEngine;
    protected FileProc fileProc;
    protected AppLock appLock;
    /**
     * Set only after load() returns inside initialize() and never reset, so later loads happen
     * only through explicit load() or reloadProperties() calls.
     */
    private boolean initialized;

    public AbstractAppPropertiesLoader(Config config, Project project,
                                       String moduleName, BaseSources baseSources,
                                       EventEngine eventEngine, FileProc fileProc,
                                       AppLock appLock) {
        this.config = config;
        this.project = project;
        this.moduleName = moduleName;
        this.baseSources = baseSources;
        this.eventEngine = eventEngine;
        this.fileProc = fileProc;
        this.appLock = appLock;
        // Registering here lets @Subscribe methods of this class and its subclasses receive
        // events; it runs before any subclass constructor body.
        eventEngine.register(this);
    }

    public abstract void load();

    /**
     * Rebuilds the map from the current fileNames without running load(), so the file list itself
     * is not re-derived.
     */
    protected void reloadProperties() {
        properties.clear();
        // Order matters: each file's keys overwrite earlier ones, so for a key present in two
        // files the later file's value wins.
        fileNames.forEach(this::loadProperties);
    }

    private void initialize() {
        if (!initialized) {
            load();
            initialized = true;
        }
    }

    /**
     * Looks only at this module's stored raw value; base projects are not consulted.
     */
    public boolean isAdditiveProperty(String key) {
        return appLock.execute(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                initialize();

                String value = properties.get(key);

                return StudioUtils.isAdditiveProperty(value);
            }
        });
    }

    /**
     * Own values only: the additive form is stripped and the rest split on whitespace; absent or
     * blank gives an empty list.
     */
    public List<String> getOwnProperties(String key) {
        return appLock.execute(new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                initialize();

                String value = properties.get(key);

                String processedValue = StudioUtils.fromAdditiveProperty(value);
                if (StringUtils.isBlank(processedValue)) {
                    return Collections.emptyList();
                }

                // Arrays.asList returns a fixed-size list, so callers cannot add to it.
                return Arrays.asList(processedValue.split("\\s+"));
            }
        });
    }

    /**
     * A blank or missing own value yields the inherited values alone; an additive own value yields
     * inherited values followed by own values; a plain own value replaces inheritance entirely.
     */
    public List<String> getProperties(String key) {
        return appLock.execute(new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                initialize();

                String value = properties.get(key);
                if (StringUtils.isBlank(value)) {
                    return new ArrayList<>(getPropertyFromBaseProjects(key));
                } else {
                    boolean additiveProperty = StudioUtils.isAdditiveProperty(value);
                    if (additiveProperty) {
                        String processedValue = StudioUtils.fromAdditiveProperty(value);
                        // An additive value whose own part is blank returns an empty list, and the
                        // inherited values are not returned either.
                        if (StringUtils.isBlank(processedValue)) {
                            return Collections.emptyList();
                        }

                        List<String> processedValues = Arrays.asList(processedValue.split("\\s+"));
                        // Example: base projects giving "a b" and an additive own value whose
                        // stripped part is "b c" yield [a, b, b, c]; only the inherited part is
                        // de-duplicated.
                        List<String> result = new ArrayList<>(getPropertyFromBaseProjects(key));
                        result.addAll(processedValues);
                        return result;
                    } else {
                        return Arrays.asList(value.split("\\s+"));
                    }
                }
            }
        });
    }

    @Nullable
    public String getOwnProperty(String key) {
        List<String> properties = getOwnProperties(key);
        // Joins with single spaces, so runs of whitespace in the file collapse; returns null, not
        // an empty string, when nothing is found.
        return properties.isEmpty() ? null : Joiner.on(' ').skipNulls().join(properties);
    }

    @Nullable
    public String getProperty(String key) {
        List<String> properties = getProperties(key);
        return properties.isEmpty() ? null : Joiner.on(' ').skipNulls().join(properties);
    }

    /**
     * Walks base projects in the order allBaseProjects() gives; the LinkedHashSet keeps first-seen
     * order and drops values repeated across base projects.
     */
    private Set<String> getPropertyFromBaseProjects(String key) {
        Set<String> result = new LinkedHashSet<>();
        for (BaseProject baseProject : project.allBaseProjects()) {
            String baseProjectProperty = baseProject.getProperty(getPropertyScope(), key);
            baseProjectProperty = StudioUtils.fromAdditiveProperty(baseProjectProperty);
            if (StringUtils.isNotBlank(baseProjectProperty)) {
                result.addAll(Arrays.asList(baseProjectProperty.split("\\s+")));
            }
        }
        return result;
    }

    protected abstract BaseProject.PropertyScope getPropertyScope();

    /**
     * Changes only the in-memory map; nothing is written to disk and no event is posted.
     */
    public void setProperty(String key, String value) {
        appLock.execute(new Runnable() {
            @Override
            public void run() {
                initialize();

                properties.put(key, value);
            }
        });
    }

    /**
     * Memory is updated first, then persisted; a null value removes the key from the map and is
     * passed on so saveProperty clears it from the file too.
     */
    public void setPropertyAndSave(String key, @Nullable String value, @Nullable String comment) {
        appLock.execute(new Runnable() {
            @Override
            public void run() {
                initialize();

                if (value != null) {
                    properties.put(key, value);
                } else {
                    properties.remove(key);
                }

                List<String> list = new ArrayList<>(fileNames);
                // Try the files from the last one; the first successful save wins
                Collections.reverse(list);

                // saveProperty returns false in read-only mode or when the file is missing under
                // the module's src, so the loop falls back to earlier files; if none succeeds the
                // change stays in memory only.
                for (String fileName : list) {
                    if (saveProperty(fileName, key, value, comment))
                        break;
                }
            }
        });
    }

    /**
     * Unlike the property accessors, this triggers loading without taking appLock; the returned
     * view reflects later changes to fileNames.
     */
    public List<String> getFileNames() {
        initialize();
        return Collections.unmodifiableList(fileNames);
    }

    /**
     * Tries the module's src directory first, then baseSources; a file found in neither place is
     * skipped with a warning. Content is read as UTF-8, read errors become RuntimeException, and
     * each key overwrites any existing entry.
     */
    protected void loadProperties(String fileName) {
        Path path = getPropertiesFilePath(fileName);
        if (!Files.exists(path)) {
            Path projectPath = path;
            path = baseSources.getAbsolutePath(fileName);
            if (path == null) {
                log.warn("Resource {} not found. Check web.xml file", projectPath.toAbsolutePath().toString());
                return;
            }
        }
        Properties props = new Properties();
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(path.toFile()), "UTF-8")) {
            props.load(reader);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        for (String key : props.stringPropertyNames()) {
            properties.put(key, props.getProperty(key));
        }
    }

    protected Path getPropertiesFilePath(String fileName) {
        // Example: project path /p, module core and file app.properties give
        // /p/modules/core/src/app.properties.
        return Paths.get(project.getPath(), "modules", moduleName, "src", fileName);
    }

    /**
     * Loads the whole file into a PropertiesConfiguration, edits one key and saves it back with
     * LocMessageLoader.MessagesWriter. Returns true whenever the file exists, even if nothing
     * needed writing.
     */
    protected boolean saveProperty(String fileName, String key, @Nullable String value, @Nullable String comment) {
        if (config.isReadOnlyMode()) {
            return false;
        }

        Path path = getPropertiesFilePath(fileName);

        // Saving never falls back to baseSources; only files under the module's src are written.
        if (!Files.exists(path)) {
            log.warn("Unable to save property " + key + " - file doesn't exist: " + path);
            return false;
        }
        try {
            PropertiesConfiguration properties = new StudioPropertiesConfiguration();
            properties.load(path.toFile());
            properties.setIOFactory(new PropertiesConfiguration.DefaultIOFactory() {
                @Override
                public PropertiesConfiguration.PropertiesWriter createPropertiesWriter(Writer out, char delimiter) {
                    return new LocMessageLoader.MessagesWriter(out, delimiter);
                }
            });
            Object previousValue = properties.getProperty(key);
            // Equal values skip the write entirely; an absent key compared with a null value also
            // counts as equal, so removing a missing key writes nothing.
            if (!Objects.equals(value, previousValue)) {
                if (value != null) {
                    properties.setProperty(key, value);
                    // A comment is attached only when a value is set; it is ignored on removal.
                    if (!Strings.isNullOrEmpty(comment)) {
                        properties.getLayout().setComment(key, comment);
                    }
                } else {
                    properties.clearProperty(key);
                }
                // The save runs inside fileProc.wrapWritingFile for this path; a
                // ConfigurationException thrown there is rethrown unchecked.
                fileProc.wrapWritingFile(path, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            properties.save(path.toFile());
                        } catch (ConfigurationException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
            }
            return true;
        } catch (ConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    @Subscribe
    public void onAppPropertiesSourceChange(AppPropertiesSourceChangeEvent event) {
        // Events whose source is any properties loader, this one or a sibling, are ignored, so
        // loader-posted change events never trigger a reload here.
        if (event.getSource() instanceof AbstractAppPropertiesLoader) {
            return;
        }

        BaseProject.PropertyScope propertyScope = event.getPropertyScope();
        // Only a change in this loader's own scope rebuilds the map.
        if (propertyScope == getPropertyScope()) {
            reloadProperties();
        }
    }
}
