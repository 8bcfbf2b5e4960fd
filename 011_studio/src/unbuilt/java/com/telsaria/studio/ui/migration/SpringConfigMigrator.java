/*
 * Rewrites the version number in versioned Spring XSD schema locations inside a project's Spring
 * XML files. Spring Security schemas get one version and all other schemas get another.
 * migrateSpringVersions picks the files: every entry of the context config properties read through
 * the web, core, portal and desktop loaders, plus a fixed portal-security-spring.xml for portal
 * projects. Portal and desktop are handled only when the project has them. Each file is resolved
 * against its module, rewritten in memory and written back only if its text changed.
 */
package com.telsaria.studio.ui.migration;

import com.telsaria.studio.backend.FileService;
import com.telsaria.studio.backend.config.AppProperties;
import com.telsaria.studio.backend.config.DesktopPropertiesLoader;
import com.telsaria.studio.backend.config.PortalPropertiesLoader;
import com.telsaria.studio.backend.config.WebAppPropertiesLoader;
import com.telsaria.studio.backend.config.WebPropertiesLoader;
import com.telsaria.studio.backend.project.resolve.ValueResolver;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.model.ApplicationMenu;
import com.telsaria.studio.common.model.BeanFileType;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.PortalModuleDependencies;
import com.telsaria.studio.common.model.Project;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpringConfigMigrator {
    private static final String SPRING_CONTEXT_PROPERTY = "cuba.springContextConfig";
    private Logger log = LoggerFactory.getLogger(getClass());

    private Project project;
    private FileService fileWriter;
    private WebAppPropertiesLoader coreConfigs;
    private DesktopPropertiesLoader desktopConfigs;
    private WebPropertiesLoader webConfigs;
    private PortalPropertiesLoader portalConfigs;
    private ValueResolver resolver;

    public SpringConfigMigrator(Project project, FileService fileWriter,
                                WebAppPropertiesLoader coreConfigs, DesktopPropertiesLoader desktopConfigs,
                                WebPropertiesLoader webConfigs, PortalPropertiesLoader portalConfigs) {
        this.project = project;
        this.fileWriter = fileWriter;
        this.coreConfigs = coreConfigs;
        this.desktopConfigs = desktopConfigs;
        this.webConfigs = webConfigs;
        this.portalConfigs = portalConfigs;
    }

    /**
     * The same version is used for both Spring and Spring Security schemas.
     */
    public void migrateAll(String version) {
        migrateSpringVersions(version, version);
    }

    public void migrateSpringVersions(String springVersion, String springSecurityVersion) {
        migrateConfigsOfType(project.getModule(BeanFileType.class), webConfigs,
                SPRING_CONTEXT_PROPERTY, springVersion, springSecurityVersion);

        migrateConfigsOfType(project.getModule(ApplicationMenu.class), coreConfigs,
                SPRING_CONTEXT_PROPERTY, springVersion, springSecurityVersion);
        // Core, and portal below, also go through the files listed in
        // cuba.dispatcherSpringContextConfig.
        migrateConfigsOfType(project.getModule(ApplicationMenu.class), coreConfigs,
                "cuba.dispatcherSpringContextConfig", springVersion, springSecurityVersion);
        if (project.isPortal()) {
            migrateConfigsOfType(project.getModule(PortalModuleDependencies.class), portalConfigs,
                    SPRING_CONTEXT_PROPERTY, springVersion, springSecurityVersion);
            migrateConfigsOfType(project.getModule(PortalModuleDependencies.class), portalConfigs,
                    "cuba.dispatcherSpringContextConfig", springVersion, springSecurityVersion);
            // portal-security-spring.xml is migrated by name whether or not a property lists it.
            // If a property also lists it, the second pass changes nothing and writes nothing.
            migrateFile(project.getModule(PortalModuleDependencies.class), "portal-security-spring.xml",
                    springVersion, springSecurityVersion);
        }
        if (project.isDesktopClient()) {
            migrateConfigsOfType(project.getModule(DesktopModule.class), desktopConfigs,
                    SPRING_CONTEXT_PROPERTY, springVersion, springSecurityVersion);
        }
    }

    private void migrateConfigsOfType(Module module, AppProperties configs,
                                      String property, String springVersion, String springSecurityVersion) {
        // Every listed file is migrated, not only the last one. An empty list just logs at debug
        // level.
        List xmlFiles = configs.getValues(property);
        if (xmlFiles.isEmpty()) {
            log.debug("Spring config property for module {} not found", module.getName());
            return;
        }

        for (String xmlFile : (List<String>) xmlFiles) {
            migrateFile(module, xmlFile, springVersion, springSecurityVersion);
        }
    }

    private void migrateFile(Module module, String xmlFile,
                             String springVersion, String springSecurityVersion) {
        Path path = module.resolve(xmlFile);

        if (!Files.exists(path)) {
            log.debug("migrateFileSpringVersion: file {} does not exist, do nothing", path);
            return;
        }

        String bootstrapSource = FileUtils2.readString(path);

        // Group 2 is the schema path before the version and group 3 is the dotted version. For
        // example, beans/spring-beans-4.1.xsd gives group 2 beans/spring-beans and group 3 4.1.
        // Schema locations with no version before .xsd do not match.
        Pattern pattern = Pattern.compile("(http://www.springframework.org/schema/([\\w/-]+?)-)([\\d\\.]+?)(\\.xsd)");

        Matcher matcher = pattern.matcher(bootstrapSource);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            // A path containing spring-security, such as security/spring-security-4.0.xsd, takes
            // the security version.
            if (matcher.group(2).contains("spring-security")) {
                // For version 4.2 the replacement is "$14.2$4". Since there is no group 14, it is
                // read as group 1, the literal 4.2, then group 4.
                matcher.appendReplacement(result, "$1" + springSecurityVersion + "$4");
            } else {
                matcher.appendReplacement(result, "$1" + springVersion + "$4");
            }
        }
        // appendTail copies the text after the last match, so the rest of the file is kept.
        matcher.appendTail(result);

        // Unchanged text is not written, so a run with the same versions leaves the file alone.
        if (!result.toString().equals(bootstrapSource)) {
            fileWriter.write(path, result.toString());
        }
    }
}
