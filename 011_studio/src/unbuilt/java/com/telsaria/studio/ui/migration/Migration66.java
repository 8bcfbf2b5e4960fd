/*
 * Upgrades a project for version 6.6 in three steps. It sets the Gradle version in build.gradle,
 * moves Spring schema versions to 4.3 and Spring Security schemas to 4.2 through
 * SpringConfigMigrator, and strips cuba-*app.properties entries from module config files and the
 * main module's *-web.xml files. migrate runs the steps in that order inside one try block, so the
 * first exception skips the rest. That exception is written to the console panel and false is
 * returned.
 */
package com.telsaria.studio.ui.migration;

import com.google.common.base.Throwables;
import com.telsaria.studio.backend.FileService;
import com.telsaria.studio.backend.config.PortalPropertiesLoader;
import com.telsaria.studio.backend.config.WebAppPropertiesLoader;
import com.telsaria.studio.backend.config.WebPropertiesLoader;
import com.telsaria.studio.backend.project.ProjectHelper;
import com.telsaria.studio.common.CaptionFormatter;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.ConsolePanel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Migration66 implements Migration {
    private Logger log = LoggerFactory.getLogger(Migration66.class);

    private final Messages messages;
    private final com.telsaria.studio.ui.app.ConsolePanel notifier;
    private SpringConfigMigrator springMigrator;
    private final Project project;
    private final FileService fileWriter;
    private PortalPropertiesLoader portalConfigs;
    private WebAppPropertiesLoader coreConfigs;
    private WebPropertiesLoader webConfigs;
    private ProjectHelper clientConfigs;

    public Migration66(Messages messages, com.telsaria.studio.ui.app.ConsolePanel notifier,
                       SpringConfigMigrator springMigrator,
                       Project project, FileService fileWriter,
                       PortalPropertiesLoader portalConfigs, WebAppPropertiesLoader coreConfigs,
                       WebPropertiesLoader webConfigs, ProjectHelper clientConfigs) {
        this.messages = messages;
        this.notifier = notifier;
        this.springMigrator = springMigrator;
        this.project = project;
        this.fileWriter = fileWriter;
        this.portalConfigs = portalConfigs;
        this.coreConfigs = coreConfigs;
        this.webConfigs = webConfigs;
        this.clientConfigs = clientConfigs;
    }

    @Override
    public String getVersion() {
        return "6.6";
    }

    @Override
    public String getDescription() {
        return messages.getMessage("migration_6_6.description");
    }

    @Override
    public Map<String, Boolean> getOptions() {
        return Collections.emptyMap();
    }

    @Override
    public boolean migrate(String version, Map<String, Boolean> options) {
        try {

            migrateGradleVersion();

            migrateSpringVersion();

            migrateSpringConfigs();

            return true;

        } catch (Exception ex) {
            // Errors go to the console panel, and the root cause is what gets formatted.
            notifier.write("Error migrating to " + version);
            notifier.writeLine(CaptionFormatter.formatThrowable(Throwables.getRootCause(ex), 20, true));
            return false;
        }
    }

    /**
     * Web and core configs are always cleaned, while portal and desktop are cleaned only when
     * present. The desktop file is matched by entries starting with /cuba- instead of
     * classpath:cuba-.
     */
    private void migrateSpringConfigs() {
        removeAppProperties(webConfigs.getConfigPath(), true);
        removeAppProperties(coreConfigs.getConfigPath(), true);
        if (project.isPortal()) {
            removeAppProperties(portalConfigs.getConfigPath(), true);
        }
        if (project.isDesktopClient()) {
            removeAppProperties(clientConfigs.getConfigPath(), false);
        }

        Path webInf = project.getMainModule().getWebInf();
        if (webInf != null) {
            // Depth 1 includes WEB-INF itself, and the null check covers paths without a file
            // name. An IOException from listing is logged rather than failing the migration.
            try (Stream<Path> paths = Files.walk(webInf, 1)) {
                paths
                        .filter(path -> {
                            Path fileNamePath = path.getFileName();
                            return fileNamePath != null &&
                                    StringUtils.endsWith(fileNamePath.toString(), "-web.xml");
                        })
                        .forEach(file -> removeAppProperties(file, true));

            } catch (IOException e) {
                log.error("Unable remove cuba*-app.properties from single-war-web.xml file");
            }
        }
    }

    /**
     * A missing file is skipped. The regex removes each entry together with the whitespace after
     * it. For example, "classpath:cuba-web-app.properties\n  classpath:my-app.properties" becomes
     * "classpath:my-app.properties". An entry with no whitespace after it stays.
     */
    private void removeAppProperties(Path path, boolean classpath) {
        if (!Files.exists(path)) {
            return;
        }

        String content = FileUtils2.readString(path);

        String updContent = content.replaceAll(classpath ?
                        "classpath:cuba-[\\S]*?app\\.properties\\s+" : "/cuba-[\\S]*?app\\.properties\\s+", "");
        // The file is written only when something was removed.
        if (!content.equals(updContent)) {
            fileWriter.write(path, updContent);
        }
    }

    private void migrateGradleVersion() {
        Path gradleFile = project.getMainModule().getBuildGradle();
        String content = FileUtils2.readString(gradleFile);

        // In "$13.4$3" there is no group 13, so it reads as group 1, the literal 3.4, then group
        // 3. Thus gradleVersion = '3.3' becomes gradleVersion = '3.4'. Values with three numeric
        // parts, such as '2.14.1', do not match.
        content = Pattern.compile("(\\bgradleVersion\\s*?=\\s*?['\"])(\\d+\\.\\d+)(['\"])")
                .matcher(content).replaceAll("$13.4$3");

        // The file is written even if the pattern found nothing.
        fileWriter.write(gradleFile, content);
    }

    private void migrateSpringVersion() {
        // Spring schemas go to 4.3 and Spring Security schemas to 4.2.
        springMigrator.migrateSpringVersions("4.3", "4.2");
    }
}
