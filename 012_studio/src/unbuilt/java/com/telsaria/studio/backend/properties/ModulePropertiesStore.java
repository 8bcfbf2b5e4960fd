/*
 * Holds the merged key/value properties of one module's resource files and writes single changes
 * back while keeping file comments. Subclasses choose which files make up resourceFiles and which
 * definition type the store serves; reload reads those files in order into the properties map.
 * Public reads and writes are wrapped in task objects run through the shared background executor.
 * Because the store registers itself on the event bus, settings change events from other sources,
 * when their type matches, make it reload from disk.
 */
package com.telsaria.studio.backend.properties;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.BackgroundExecutor;
import com.telsaria.studio.backend.BaseSourcesLoader;
import com.telsaria.studio.backend.ConfigWriter;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.common.CommentPreservingConfiguration;
import com.telsaria.studio.common.PropertyValues;
import com.telsaria.studio.common.ResourceLocator;
import com.telsaria.studio.common.events.SettingsChangedEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.b.AppProject;
import com.telsaria.studio.common.model.b.PropertyDefinitionType;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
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

import javax.annotation.Nullable;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ModulePropertiesStore {

    protected Logger logger = LoggerFactory.getLogger(getClass());

    protected ResourceLocator settings;

    /**
     * Read in list order, so when two files define the same key, the later file wins.
     */
    protected List<String> resourceFiles = new ArrayList<>();

    protected Map<String, String> properties = new HashMap<>();

    protected Project project;

    protected String moduleName;

    protected BaseSourcesLoader resourceLocator;

    protected EventBus eventPublisher;

    protected ConfigWriter fileWriter;

    protected BackgroundExecutor executor;

    /**
     * Set only by loadIfNeeded; reload does not change it.
     */
    private boolean loaded;

    public ModulePropertiesStore(ResourceLocator settings, Project project, String moduleName,
                                 BaseSourcesLoader resourceLocator,
                                 EventBus eventPublisher, ConfigWriter fileWriter,
                                 BackgroundExecutor executor) {
        this.settings = settings;
        this.project = project;
        this.moduleName = moduleName;
        this.resourceLocator = resourceLocator;
        this.eventPublisher = eventPublisher;
        this.fileWriter = fileWriter;
        this.executor = executor;
        // Registering in the constructor means each store receives events as soon as it is
        // created.
        eventPublisher.register(this);
    }

    public abstract void load();

    /**
     * Clearing first drops keys that were removed from the files since the last read.
     */
    protected void reload() {
        properties.clear();
        resourceFiles.forEach(this::loadFile);
    }

    private void loadIfNeeded() {
        if (!loaded) {
            load();
            loaded = true;
        }
    }

    public boolean hasProperty(String key) {
        return executor.execute(new HasPropertyTask(this, key));
    }

    public List<String> getValues(String key) {
        return executor.execute(new GetValuesTask(this, key));
    }

    public List<String> getDefaultValues(String key) {
        return executor.execute(new GetDefaultValuesTask(this, key));
    }

    @Nullable
    public String getValue(String key) {
        List<String> values = getValues(key);
        // Values are joined with single spaces and nulls are skipped, so ["a", "b"] gives "a b";
        // an empty list gives null rather than an empty string.
        return values.isEmpty() ? null : Joiner.on(' ').skipNulls().join(values);
    }

    @Nullable
    public String getDefaultValue(String key) {
        List<String> values = getDefaultValues(key);
        return values.isEmpty() ? null : Joiner.on(' ').skipNulls().join(values);
    }

    /**
     * Collects whitespace-separated tokens from each base project's value for the key, without
     * duplicates and in first-seen order: "a b" then "b c" gives a, b, c.
     */
    private Set<String> collectTokens(String key) {
        Set<String> valuesSet = new LinkedHashSet<>();
        for (AppProject appProject : project.getBaseProjects()) {
            String value = appProject.getPropertyValue(getDefinitionType(), key);
            value = PropertyValues.normalize(value);
            if (StringUtils.isNotBlank(value)) {
                String[] tokens = value.split("\\s+");
                valuesSet.addAll(Arrays.asList(tokens));
            }
        }
        return valuesSet;
    }

    protected abstract PropertyDefinitionType getDefinitionType();

    public void setValue(String key, String value) {
        executor.execute(new SetValueTask(this, key, value));
    }

    public void setValueWithDefault(String key, @Nullable String value, @Nullable String defaultValue) {
        executor.execute(new SetValueWithDefaultTask(this, value, key, defaultValue));
    }

    /**
     * The returned list is a read-only view, so later changes to resourceFiles show through it.
     */
    public List<String> getFiles() {
        loadIfNeeded();
        return Collections.unmodifiableList(resourceFiles);
    }

    /**
     * Looks first under modules/<moduleName>/src of the project, then asks the sources loader. A
     * file found by neither is logged and skipped instead of failing the whole reload. Files are
     * read as UTF-8, not the ISO-8859-1 that Properties.load uses for byte streams.
     */
    protected void loadFile(String fileName) {
        Path file = resolvePath(fileName);
        if (!Files.exists(file)) {
            Path resolved = file;
            file = resourceLocator.findResource(fileName);
            if (file == null) {
                logger.warn("Resource {} not found. Check web.xml file", resolved.toAbsolutePath().toString());
                return;
            }
        }
        Properties props = new Properties();
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file.toFile()), "UTF-8")) {
            props.load(reader);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        for (String name : props.stringPropertyNames()) {
            properties.put(name, props.getProperty(name));
        }
    }

    protected Path resolvePath(String file) {
        return Paths.get(project.getPath(), "modules", moduleName, "src", file);
    }

    /**
     * Returns false without writing when settings are read-only or the file is missing at the
     * module path; unlike loadFile, it has no fallback lookup. It returns true both when a write
     * is handed to the writer and when the stored value is already equal.
     */
    protected boolean saveProperty(String fileName, String name, @Nullable String value, @Nullable String comment) {
        if (settings.isReadOnly())
            return false;

        Path path = resolvePath(fileName);
        if (!Files.exists(path)) {
            logger.warn("Unable to save property " + name + " - file doesn't exist: " + path);
            return false;
        }

        try {
            PropertiesConfiguration config = new CommentPreservingConfiguration();
            config.load(path.toFile());
            config.setIOFactory(new CommentedFileIOFactory(this));
            // A null value removes the key. A comment is attached only when a value is set and the
            // comment is non-empty.
            if (!Objects.equals(value, config.getProperty(name))) {
                if (value != null) {
                    config.setProperty(name, value);
                    if (!Strings.isNullOrEmpty(comment)) {
                        config.getLayout().setComment(name, comment);
                    }
                } else {
                    config.clearProperty(name);
                }

                fileWriter.write(path, new SaveConfigurationTask(this, config, path));
            }
            return true;
        } catch (ConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    @Subscribe
    public void onModuleChanged(SettingsChangedEvent event) {
        // Any store as the source is ignored, including other stores, so saves made by one store
        // do not make every store reload.
        if (event.getSource() instanceof ModulePropertiesStore)
            return;

        if (event.getType() == getDefinitionType()) {
            reload();
        }
    }
}
