/*
 * Base for the per-module configurators, which rewrite a module's app.properties file from the
 * project model. A subclass picks the property scope and lists the properties to merge.
 * updateAppProperties finds the file, loads it, lets the subclass call mergeProperty for each
 * property, and saves it through the file service. mergeProperty puts the values from all base
 * projects first, in dependency order, then adds old entries that still pass a filter. The merged
 * value is written both to the loaded file and to the shared property source.
 */
package com.telsaria.studio.backend.pm.moduleconfig;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ProjectFileService;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade;
import com.telsaria.studio.backend.appprops.PropertySource;
import com.telsaria.studio.backend.pm.ProjectService;
import com.telsaria.studio.backend.pm.ProjectUtils;
import com.telsaria.studio.common.AppPropertiesConfiguration;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.model.AbstractModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.XmlResource;
import com.telsaria.studio.common.model.base.BaseProject;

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

public abstract class ModuleConfigurator {
    protected Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Matches a single whitespace character. With omitEmptyStrings, runs of spaces or newlines
     * between entries produce no empty tokens.
     */
    protected static Pattern whitespacePattern = Pattern.compile("\\s");

    protected Project project;

    /**
     * May be null when the project lacks the module. Subclasses replace it on each event, and
     * methods that need it throw when it is absent.
     */
    protected AbstractModule module;

    protected ProjectFileService fileSaver;

    /**
     * Gives both the current values that mergeProperty reads and the candidate file locations. It
     * is updated with every merged value.
     */
    protected PropertySource appProperties;

    protected EventHub eventBus;

    protected ProjectService projectService;

    protected AppPropertiesFacade facade;

    /**
     * Each predicate keeps a reference to the same project, so module changes made later are seen
     * when it is applied.
     */
    protected ModuleFileExistsPredicate existingModuleFile;
    protected MessagePackExistsPredicate messagePackFile;

    public ModuleConfigurator(Project project, AbstractModule module, ProjectFileService fileSaver,
                              PropertySource appProperties, EventHub eventBus, ProjectService projectService, AppPropertiesFacade facade) {
        this.project = project;
        this.module = module;
        this.fileSaver = fileSaver;
        this.appProperties = appProperties;
        this.eventBus = eventBus;
        this.projectService = projectService;
        this.facade = facade;

        existingModuleFile = new ModuleFileExistsPredicate(project);
        messagePackFile = new MessagePackExistsPredicate(project);
    }

    /**
     * Order: give up quietly for a read-only base project group, fail if there is no module, warn
     * and stop if no properties file exists, and otherwise load, merge and save.
     */
    public void updateAppProperties() {
        if (ProjectUtils.isReadOnly(project.getBaseProjectsGroup())) {
            return;
        }

        if (module == null) {
            throw new IllegalStateException("Module is null");
        }

        // The first existing path among the property source's file paths, resolved in the module
        // sources.
        Path file = findAppPropertiesFile();
        if (file == null) {
            logger.warn("No app.properties file found in {}", module);
            return;
        }
        try {
            PropertiesConfiguration properties = new AppPropertiesConfiguration();
            properties.load(file.toFile());

            // The subclass merges into the loaded copy. Nothing reaches disk until the save below.
            applyProperties(properties);

            // The save runs inside the file service's modify call. A ConfigurationException is
            // wrapped as unchecked to get out of the callback.
            fileSaver.modifyFile(file, () -> {
                try {
                    properties.save(file.toFile());
                } catch (ConfigurationException e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (ConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    protected abstract void applyProperties(PropertiesConfiguration properties);

    protected abstract String getScopedProperty(BaseProject baseProject, String property);

    /**
     * Example: base project A, depending on nothing, has "a/spring.xml", and B, depending on A,
     * has "b/spring.xml". The old value is "b/spring.xml x.xml gone.xml", where only x.xml passes
     * the filter. The result is "a/spring.xml b/spring.xml x.xml".
     */
    protected void mergeProperty(PropertiesConfiguration properties, String propertyName, Predicate<String> filterPredicate) {
        List<String> newPropertyValue = new ArrayList<>();

        // The dependency comparator puts projects with shorter dependency chains first. The sort
        // is stable, so projects of equal depth keep their list order.
        List<BaseProject> projects = project.getAllProjects();
        //sort so parent projects would go first
        Collections.sort(projects, new ProjectDependencyComparator());

        // Old entries that passed the filter, in their original order, without repeats.
        List<String> alreadyFilteredValue = new ArrayList<>();

        // Each project's scoped value is added as one whole string, unsplit. Empty, null and
        // duplicate values are skipped.
        for (BaseProject baseProject : projects) {
            String value = getScopedProperty(baseProject, propertyName);

            if (!Strings.isNullOrEmpty(value) && !newPropertyValue.contains(value)) {
                newPropertyValue.add(value);
            }
        }

        // The current value comes from the property source, not from the loaded file.
        String oldPropertyValue = appProperties.getValue(propertyName);
        if (oldPropertyValue != null) {
            Iterable<String> oldProperties = Splitter.on(whitespacePattern).trimResults().omitEmptyStrings().split(oldPropertyValue);

            for (String oldProperty : oldProperties) {
                // An old entry is dropped if it fails the filter, was already kept, or equals a
                // value just taken from a base project.
                if (filterPredicate.apply(oldProperty) && !alreadyFilteredValue.contains(oldProperty)
                        && !newPropertyValue.contains(oldProperty)) {
                    alreadyFilteredValue.add(oldProperty);
                }
            }
        }

        // Base project values first, then the kept old entries. The lists share no element, so the
        // union has no duplicates.
        String result = Joiner.on(" ").join(ListUtils.union(newPropertyValue, alreadyFilteredValue));
        properties.setProperty(propertyName, result);
        // Updating the source as well means later checks, such as a subclass's menu config count,
        // read the merged value.
        appProperties.setValue(propertyName, result);
    }

    /**
     * Each non-blank Spring context config name that resolves to an existing file in the module
     * sources is read and set on the module. Symbolic links are resolved into the real path.
     */
    protected void loadSpringConfigs(AbstractModule module) {
        List<String> configs = appProperties.getValues("cuba.springContextConfig");
        if (configs.isEmpty()) {
            return;
        }

        for (String configName : configs) {
            if (StringUtils.isBlank(configName))
                continue;

            Path p = module.resolveSrcPath(configName);
            if (Files.exists(p)) {
                String xml = FileUtils2.readFile(p);
                Path realPath;
                try {
                    // If the real path cannot be found, the entry is logged and skipped, and the
                    // loop goes on with the next name.
                    realPath = p.toRealPath();
                    module.setServiceConfig(new XmlResource(module, realPath, p.toString(), xml));
                } catch (IOException e) {
                    logger.warn("Cannot get real path of a spring beans config: " + p.toString());
                }
            }
        }
    }

    /**
     * Paths are tried in the order the property source gives. Returns null when none exists.
     */
    protected Path findAppPropertiesFile() {
        if (module == null) {
            throw new IllegalStateException("Module is null");
        }
        for (String appPropertyPath : appProperties.getFilePaths()) {
            Path path = module.resolveSrcPath(appPropertyPath);
            if (Files.exists(path)) {
                return path;
            }
        }
        return null;
    }
}
