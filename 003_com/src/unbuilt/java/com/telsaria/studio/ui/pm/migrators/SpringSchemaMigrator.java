/*
 * Rewrites version numbers in Spring schema URLs across a project's Spring XML config files.
 * migrateSpringVersions visits the core and web modules, and also the portal and desktop modules
 * when the project has them. Each module's file list comes from its own properties source, and
 * each existing file goes to migrateConfigFile. There, security schema URLs get the security
 * version and all other matched Spring schema URLs get the Spring version. A file is written back
 * only if its text changed, and migrateToVersion passes one version for both.
 */
package com.telsaria.studio.ui.pm.migrators;

import com.telsaria.studio.backend.DeploymentService;
import com.telsaria.studio.backend.appprops.AppProperties;
import com.telsaria.studio.backend.appprops.AppPropertiesSource;
import com.telsaria.studio.backend.appprops.AppSettings;
import com.telsaria.studio.backend.appprops.DesktopAppProperties;
import com.telsaria.studio.backend.appprops.PortalAppProperties;
import com.telsaria.studio.backend.pm.cache.ProjectCache;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.model.BeanAnnotation;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.PortalDependencyGroup;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.WebModule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for migrating between different versions of Spring Framework.
 * In particular, replaces versions of Spring schemas in application configuration files.
 */
public class SpringSchemaMigrator {

    /**
     * Property that lists a module's Spring context files; the web and portal modules also read
     * the dispatcher context property.
     */
    private static final String SPRING_CONTEXT_CONFIG_PROPERTY = "cuba.springContextConfig";

    private Logger log = LoggerFactory.getLogger(getClass());

    private Project model;
    private DeploymentService fileWriter;

    private AppProperties webProperties;
    private DesktopAppProperties desktopProperties;
    private AppSettings coreProperties;
    private PortalAppProperties portalProperties;
    private ProjectCache projectCache;

    public SpringSchemaMigrator(Project model,
                                DeploymentService fileWriter,
                                AppProperties webProperties,
                                DesktopAppProperties desktopProperties,
                                AppSettings coreProperties,
                                PortalAppProperties portalProperties) {
        this.model = model;
        this.fileWriter = fileWriter;

        this.webProperties = webProperties;
        this.desktopProperties = desktopProperties;
        this.coreProperties = coreProperties;
        this.portalProperties = portalProperties;
    }

    public void migrateToVersion(String version) {
        migrateSpringVersions(version, version);
    }

    public void migrateSpringVersions(String currentSpringVersion, String currentSecurityVersion) {
        // Core files are resolved against the module returned for BeanAnnotation.class and listed
        // by coreProperties.
        migrateModuleConfigs(model.getModule(BeanAnnotation.class), coreProperties, SPRING_CONTEXT_CONFIG_PROPERTY,
                currentSpringVersion, currentSecurityVersion);

        migrateModuleConfigs(model.getModule(WebModule.class), webProperties, SPRING_CONTEXT_CONFIG_PROPERTY,
                currentSpringVersion, currentSecurityVersion);
        migrateModuleConfigs(model.getModule(WebModule.class), webProperties, "cuba.dispatcherSpringContextConfig",
                currentSpringVersion, currentSecurityVersion);

        if (model.isPortal()) {
            migrateModuleConfigs(model.getModule(PortalDependencyGroup.class), portalProperties, SPRING_CONTEXT_CONFIG_PROPERTY,
                    currentSpringVersion, currentSecurityVersion);
            migrateModuleConfigs(model.getModule(PortalDependencyGroup.class), portalProperties, "cuba.dispatcherSpringContextConfig",
                    currentSpringVersion, currentSecurityVersion);
            // The portal security file is migrated by its fixed name rather than through a
            // property list.
            migrateConfigFile(model.getModule(PortalDependencyGroup.class), "portal-security-spring.xml",
                    currentSpringVersion, currentSecurityVersion);
        }

        if (model.isDesktopClient()) {
            migrateModuleConfigs(model.getModule(DesktopModule.class), desktopProperties, SPRING_CONTEXT_CONFIG_PROPERTY,
                    currentSpringVersion, currentSecurityVersion);
        }
    }

    private void migrateModuleConfigs(Module module, AppPropertiesSource properties, String property,
                                      String currentSpringVersion, String currentSecurityVersion) {
        // An empty list only logs at debug level, using the module's name.
        List configs = properties.getList( property);
        if (configs.isEmpty()) {
            log.debug("Spring config property for module {} not found", module.getName());
            return;
        }
        for (String config : (List<String>) configs) {
            migrateConfigFile(module, config, currentSpringVersion, currentSecurityVersion);
        }
    }

    private void migrateConfigFile(Module module, String config, String currentSpringVersion, String currentSecurityVersion) {
        // Paths are resolved by the module, and missing files are skipped.
        Path path = module.getFile(config);
        if (!Files.exists(path)) {
            log.debug("migrateFileSpringVersion: file {} does not exist, do nothing", path);
            return;
        }
        String xml = StudioFiles.readString(path);
        // Group 1 is the URL up to the dash before the version, group 2 the schema path, group 3
        // the version and group 4 ".xsd"; e.g. a URL ending in beans/spring-beans-3.1.xsd gives
        // group 2 "beans/spring-beans" and group 3 "3.1". Schema URLs without a version before
        // ".xsd" don't match and are left unchanged.
        Pattern pattern = Pattern.compile("(http://www.springframework.org/schema/([\\w/-]+?)-)([\\d\\.]+?)(\\.xsd)");
        Matcher matcher = pattern.matcher(xml);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            // Security schemas are recognised by "spring-security" in the schema path.
            if (matcher.group(2).contains("spring-security")) {
                matcher.appendReplacement(sb, "$1" + currentSecurityVersion + "$4");
            } else {
                matcher.appendReplacement(sb, "$1" + currentSpringVersion + "$4");
            }
        }
        // Copies the text after the last match so the rest of the file is kept.
        matcher.appendTail(sb);

        // Files whose text did not change are not rewritten.
        if (!sb.toString().equals(xml)) {
            fileWriter.write(path, sb.toString());
        }
    }
}
