/*
 * Rewrites the version in versioned Spring schema URLs (name-x.y.xsd) inside the Spring XML files
 * of a project's modules, using one version for Spring Security schemas and another for all other
 * schemas. The public methods visit the core, web, portal and desktop modules. For each one,
 * migrateModuleSpringVersion reads the file list from the module's app properties.
 * migrateFileSpringVersion then resolves each name against the module, substitutes the versions
 * and writes only files that changed.
 */
package com.telsaria.studio.ui.pm.migrators;

import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.appprops.AbstractAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.CoreAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.DesktopAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.PortalAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.WebAppPropertiesLoader;
import com.telsaria.studio.backend.pm.appprops.WebAppPropertiesUpdater;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.model.Module;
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
     * This property names a module's Spring XML files; web and portal also list dispatcher files
     * under cuba.dispatcherSpringContextConfig.
     */
    private static final String SPRING_CONTEXT_CONFIG = "cuba.springContextConfig" ;

    private Logger log = LoggerFactory.getLogger(getClass());

    private Project project;
    private FileProc fileProc;

    private WebAppPropertiesLoader webAppPropertiesLoader;
    private DesktopAppPropertiesLoader desktopAppPropertiesLoader;
    private CoreAppPropertiesLoader coreAppPropertiesLoader;
    private PortalAppPropertiesLoader portalAppPropertiesLoader;

    private WebAppPropertiesUpdater webAppPropertiesUpdater;

    public SpringVersionMigrator(Project project, FileProc fileProc, WebAppPropertiesLoader webAppPropertiesLoader, DesktopAppPropertiesLoader desktopAppPropertiesLoader, CoreAppPropertiesLoader coreAppPropertiesLoader, PortalAppPropertiesLoader portalAppPropertiesLoader) {
        this.project = project;
        this.fileProc = fileProc;

        this.webAppPropertiesLoader = webAppPropertiesLoader;
        this.desktopAppPropertiesLoader = desktopAppPropertiesLoader;
        this.coreAppPropertiesLoader = coreAppPropertiesLoader;
        this.portalAppPropertiesLoader = portalAppPropertiesLoader;
    }

    /**
     * Uses the same version for Spring and Spring Security schemas.
     */
    public void migrateSpringVersion(String springVersion) {
        migrateSpringVersion(springVersion, springVersion);
    }

    /**
     * Core and web are always processed, with web handled once per property. Portal files, plus
     * the fixed portal-security-spring.xml, are processed only for portal projects, and desktop
     * files only for desktop projects.
     */
    public void migrateSpringVersion(String springVersion, String springSecurityVersion) {
        migrateModuleSpringVersion(project.getModule(Module.Core.class),
                coreAppPropertiesLoader,
                SPRING_CONTEXT_CONFIG, springVersion, springSecurityVersion);

        migrateModuleSpringVersion(project.getModule(Module.Web.class),
                webAppPropertiesLoader,
                SPRING_CONTEXT_CONFIG, springVersion, springSecurityVersion);

        migrateModuleSpringVersion(project.getModule(Module.Web.class),
                webAppPropertiesLoader,
                "cuba.dispatcherSpringContextConfig", springVersion, springSecurityVersion);

        if (project.isPortal()) {
            migrateModuleSpringVersion(project.getModule(Module.Portal.class),
                    portalAppPropertiesLoader,
                    SPRING_CONTEXT_CONFIG, springVersion, springSecurityVersion);

            migrateModuleSpringVersion(project.getModule(Module.Portal.class),
                    portalAppPropertiesLoader,
                    "cuba.dispatcherSpringContextConfig", springVersion, springSecurityVersion);

            migrateFileSpringVersion(project.getModule(Module.Portal.class),
                    "portal-security-spring.xml",
                    springVersion, springSecurityVersion);
        }

        if (project.isDesktopClient()) {
            migrateModuleSpringVersion(project.getModule(Module.Desktop.class),
                    desktopAppPropertiesLoader,
                    SPRING_CONTEXT_CONFIG, springVersion, springSecurityVersion);
        }
    }

    /**
     * An empty list logs at debug level and changes nothing; otherwise each listed name is
     * migrated in order.
     */
    private void migrateModuleSpringVersion(Module module, AbstractAppPropertiesLoader propertiesLoader, String configProperty, String springVersion, String springSecurityVersion) {
        List<String> springConfigs = propertiesLoader.getProperties(configProperty);

        if (springConfigs.isEmpty()) {
            log.debug("Spring config property for module {} not found", module.getName());

            return;
        }

        for (String fileName : springConfigs) {
            migrateFileSpringVersion(module, fileName, springVersion, springSecurityVersion);
        }
    }

    private void migrateFileSpringVersion(Module module, String fileName, String springVersion, String springSecurityVersion) {
        Path path = module.getReferencePath(fileName);
        if (!Files.exists(path)) {
            log.debug("migrateFileSpringVersion: file {} does not exist, do nothing", path);
            return;
        }

        String fileContent = StudioFiles.readString(path);

        // Group 2 is the schema path before the last dash and group 3 is the version. For example,
        // ".../schema/beans/spring-beans-4.2.xsd" gives group 2 "beans/spring-beans" and group 3
        // "4.2", and with springVersion 4.3 it becomes spring-beans-4.3.xsd. An unversioned URL
        // such as spring-beans.xsd does not match.
        Matcher matcher = Pattern.compile("(http://www.springframework.org/schema/([\\w/-]+?)-)([\\d\\.]+?)(\\.xsd)").matcher(fileContent);

        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            // A path such as "security/spring-security" takes springSecurityVersion; every other
            // schema takes springVersion.
            if (matcher.group(2).contains("spring-security")) {
                matcher.appendReplacement(sb, "$1" + springSecurityVersion + "$4");
            } else {
                matcher.appendReplacement(sb, "$1" + springVersion + "$4");
            }
        }
        matcher.appendTail(sb);

        // The file is written only when a version actually changed.
        if (!sb.toString().equals(fileContent)) {
            fileProc.writeString(path, sb.toString());
        }
    }
}
