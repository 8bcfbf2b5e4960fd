/*
 * Holds the engine shared by the module configurators. updateProperties finds the module's
 * app.properties through settings, loads it, lets the subclass's configure call mergeProperty for
 * each property, then saves it inside fileWriter.runWithNotify. Subclasses supply resolveValue,
 * which reads one property of a base project for their platform. Each merge writes its result to
 * both the loaded file and the ConfigSource settings. Subclasses may replace the module field
 * before calling updateProperties.
 */
package com.telsaria.studio.backend.appconfig;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.ProjectFileManager;
import com.telsaria.studio.backend.config.ConfigSource;
import com.telsaria.studio.backend.project.VersionUtils;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.StudioPropertiesConfiguration;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.ModuleResource;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.project.BaseProject;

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

/**
 * Actualizes properties in app properties files
 */
public abstract class ModuleConfigurator {

    protected Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Matches one whitespace character; the splitter in mergeProperty trims pieces and drops the
     * empty ones that runs of spaces produce.
     */
    protected static Pattern WHITESPACE = Pattern.compile("\\s");

    protected Project project;

    protected Module module;

    protected ProjectFileManager fileWriter;

    protected ConfigSource settings;

    public ModuleConfigurator(Project project, Module module, ProjectFileManager fileWriter, ConfigSource settings) {
        this.project = project;
        this.module = module;
        this.fileWriter = fileWriter;
        this.settings = settings;

        // Both filters keep the project reference and read its module list on each call, so
        // modules added later are still checked.
        this.fileExistsFilter = new ModuleFileExistsPredicate(project);
        this.bundleExistsFilter = new MessageBundlePredicate(project);
    }

    protected ModuleFileExistsPredicate fileExistsFilter;
    protected MessageBundlePredicate bundleExistsFilter;

    public void updateProperties() {
        // For base project groups that isPlatformAboveSix2 accepts, nothing is read or written,
        // and the null module check below is skipped.
        if(VersionUtils.isPlatformAboveSix2(project.getBaseProjectsGroup()))
            return;
        if (module == null) {
            throw new IllegalStateException("Module is null");
        }

        // A missing file is only logged and the update is skipped, so a module without
        // app.properties does not raise an error.
        Path appPropertiesPath = findAppPropertiesFile();
        if (appPropertiesPath == null) {
            log.warn("No app.properties file found in {}", module);
            return;
        }

        try {
            PropertiesConfiguration config = new StudioPropertiesConfiguration();
            config.load(appPropertiesPath.toFile());

            configure(config);
            // The save runs as the runWithNotify callback for this path; because the lambda cannot
            // throw the checked ConfigurationException, it is rethrown as RuntimeException.
            fileWriter.runWithNotify(appPropertiesPath, () -> {
                try {
                    config.save(appPropertiesPath.toFile());
                } catch (ConfigurationException e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (ConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    protected abstract void configure(PropertiesConfiguration properties);

    protected abstract String resolveValue(BaseProject baseProjectProperties, String propertyName);

    /**
     * Builds one space-separated value. Base-project values come first, in dependency order, and
     * are not filtered. Local values from settings follow and must pass the filter. Empty values,
     * repeats within each list and local values that a base project already gives are dropped. The
     * result goes to both the file and the settings.
     * Example: base gives "a.xml", settings hold " b.xml  c.xml" and only b.xml exists, so the
     * value is "a.xml b.xml".
     */
    protected void mergeProperty(PropertiesConfiguration properties, String propertyName, Predicate<String> filter) {
        List<String> projectProperties = new ArrayList<>();
        List<BaseProject> baseProjects = project.getAllBaseProjects();
        // Sorts by dependency depth, so a project's values come before those of projects that
        // depend on it; projects of equal depth keep their list order because Collections.sort is
        // stable.
        Collections.sort(baseProjects, new DependencyComparator(this));
        for (BaseProject baseProject : baseProjects) {
            String value = resolveValue(baseProject, propertyName);
            if (!Strings.isNullOrEmpty(value) && !projectProperties.contains(value)) {
                projectProperties.add(value);
            }
        }

        List<String> localProperties = new ArrayList<>();
        String settingsValue = settings.getValue(propertyName);
        if (settingsValue != null) {
            for (String localPath : Splitter.on(WHITESPACE).trimResults().omitEmptyStrings().split(settingsValue)) {
                if (filter.apply(localPath) && !localProperties.contains(localPath) && !projectProperties.contains(localPath)) {
                    localProperties.add(localPath);
                }
            }
        }

        // union appends the local list to the base list in order. When both lists are empty, the
        // result is an empty string, which still overwrites the property in the file and in
        // settings.
        String propertyValue = Joiner.on(" ").join(ListUtils.union(projectProperties, localProperties));

        properties.setProperty(propertyName, propertyValue);
        settings.setValue(propertyName, propertyValue);
    }

    protected void registerServiceConfigs(Module module) {
        // Each Spring context path is resolved against this module's source root. Blank entries
        // and paths that do not exist are skipped.
        List<String> serviceConfigs = settings.getValues("cuba.springContextConfig");
        if (serviceConfigs.isEmpty())
            return;
        for (String serviceConfig : serviceConfigs) {
            if (StringUtils.isBlank(serviceConfig))
                continue;
            Path serviceConfigPath = module.resolveSrcPath(serviceConfig);
            if (Files.exists(serviceConfigPath)) {
                String content = FileUtils2.readContent(serviceConfigPath);
                try {
                    // toRealPath can throw IOException, in which case this config is only logged
                    // and the loop goes on to the next one.
                    module.setServiceConfig(new ModuleResource(module, serviceConfigPath.toRealPath(), serviceConfigPath.toString(), content));
                } catch (IOException e) {
                    log.warn("Cannot get real path of a spring beans config: " + serviceConfigPath.toString());
                }
            }
        }
    }

    protected Path findAppPropertiesFile() {
        if (module == null) {
            throw new IllegalStateException("Module is null");
        }

        // Candidate paths are tried in settings order and the first one that exists in the module
        // wins; null means none of them exists.
        List<String> appPropertiesPaths = settings.getAppPropertiesFiles();

        for (String appPropertiesPath : appPropertiesPaths) {
            Path fileName = module.resolveSrcPath(appPropertiesPath);
            if (Files.exists(fileName)) {
                return fileName;
            }
        }
        return null;
    }
}
