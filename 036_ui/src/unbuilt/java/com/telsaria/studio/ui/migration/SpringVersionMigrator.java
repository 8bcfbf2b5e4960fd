/*
 * Rewrites the version numbers in Spring XML schema locations in a project's Spring configuration
 * files. migrate gathers file names from config properties of the global, core, portal and desktop
 * modules, resolves each through its module and rewrites the matching URLs. Spring-security
 * schemas get the core version and every other schema gets the global version. Portal and desktop
 * modules are handled only when the project has them, and the portal module's
 * portal-security-spring.xml is also processed directly. Missing properties or files are logged at
 * debug level and skipped.
 */
package com.telsaria.studio.ui.migration;

import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.config.AppSettings;
import com.telsaria.studio.backend.config.AppProperties;
import com.telsaria.studio.backend.config.ConfigFileSet;
import com.telsaria.studio.backend.config.CoreConfig;
import com.telsaria.studio.backend.config.GlobalProperties;
import com.telsaria.studio.backend.project.reports.ReportsConfig;
import com.telsaria.studio.common.FileContents;
import com.telsaria.studio.common.model.BaseProjectsGroupModel;
import com.telsaria.studio.common.model.AppModuleType;
import com.telsaria.studio.common.model.BeanSource;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.PortalModule;
import com.telsaria.studio.common.model.Project;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpringVersionMigrator {
    /**
     * Holds the property that lists a module's Spring context files; the core and portal modules
     * also have a dispatcher variant.
     */
    private static final String SPRING_CONTEXT_CONFIG_PROPERTY = "cuba.springContextConfig";

    private Logger log = LoggerFactory.getLogger(getClass());
    private Project project;
    private FileProc fileWriter;
    private AppSettings coreConfig;
    private AppProperties desktopConfig;
    private CoreConfig globalConfig;
    private GlobalProperties portalConfig;
    private ReportsConfig springConfigLocator;

    public SpringVersionMigrator(Project project,
                                 FileProc fileWriter,
                                 AppSettings coreConfig,
                                 AppProperties desktopConfig,
                                 CoreConfig globalConfig,
                                 GlobalProperties portalConfig) {
        this.project = project;
        this.fileWriter = fileWriter;
        this.coreConfig = coreConfig;
        this.desktopConfig = desktopConfig;
        this.globalConfig = globalConfig;
        this.portalConfig = portalConfig;
    }

    /**
     * Uses one version for both spring-security schemas and all other schemas.
     */
    public void migrateAll(String version) {
        migrate(version, version);
    }

    public void migrate(String globalVersion, String coreVersion) {
        migrateConfigProperty(project.getModule(BeanSource.class),
                globalConfig, SPRING_CONTEXT_CONFIG_PROPERTY,
                globalVersion, coreVersion);

        migrateConfigProperty(project.getModule(BaseProjectsGroupModel.class),
                coreConfig, SPRING_CONTEXT_CONFIG_PROPERTY,
                globalVersion, coreVersion);

        migrateConfigProperty(project.getModule(BaseProjectsGroupModel.class),
                coreConfig, "cuba.dispatcherSpringContextConfig",
                globalVersion, coreVersion);

        if (project.isPortal()) {
            migrateConfigProperty(project.getModule(PortalModule.class),
                    portalConfig, SPRING_CONTEXT_CONFIG_PROPERTY,
                    globalVersion, coreVersion);

            migrateConfigProperty(project.getModule(PortalModule.class),
                    portalConfig, "cuba.dispatcherSpringContextConfig",
                    globalVersion, coreVersion);

            migrateSpringFile(project.getModule(PortalModule.class),
                    "portal-security-spring.xml",
                    globalVersion, coreVersion);
        }

        if (project.isDesktopClient()) {
            migrateConfigProperty(project.getModule(AppModuleType.class),
                    desktopConfig, SPRING_CONTEXT_CONFIG_PROPERTY,
                    globalVersion, coreVersion);
        }
    }

    /**
     * Unlike the 6.5 migration, every listed file is processed, not just the last one.
     */
    private void migrateConfigProperty(Module module, ConfigFileSet config, String propertyName,
                                       String globalVersion, String coreVersion) {
        List<String> springConfigs = config.getValues(propertyName);
        if (springConfigs.isEmpty()) {
            log.debug("Spring config property for module {} not found", module.getName());
            return;
        }
        for (String fileName : springConfigs) {
            migrateSpringFile(module, fileName, globalVersion, coreVersion);
        }
    }

    private void migrateSpringFile(Module module, String fileName, String globalVersion, String coreVersion) {
        // The file name is resolved through the module, and a path that does not exist is skipped
        // with a debug message.
        Path path = module.resolve(fileName);
        if (!Files.exists(path)) {
            log.debug("migrateFileSpringVersion: file {} does not exist, do nothing", path);
            return;
        }

        String fileContent = FileContents.read(path);

        // Replaces the versions in the spring schema locations:
        // spring-security schemas get coreVersion, all other schemas get globalVersion
        Pattern pattern = Pattern.compile("(http://www.springframework.org/schema/([\\w/-]+?)-)([\\d\\.]+?)(\\.xsd)");
        Matcher matcher = pattern.matcher(fileContent);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            if (matcher.group(2).contains("spring-security")) {
                // The versions become part of the replacement string, so they must contain no $ or
                // backslash, which appendReplacement would read as a group reference or an escape.
                matcher.appendReplacement(sb, "$1" + coreVersion + "$4");
            } else {
                matcher.appendReplacement(sb, "$1" + globalVersion + "$4");
            }
        }
        // appendTail copies the text after the last match, so the rest of the content is
        // preserved.
        matcher.appendTail(sb);
        // The file is written only when at least one version actually changed.
        if (!sb.toString().equals(fileContent)) {
            fileWriter.writeString(path, sb.toString());
        }
    }
}
