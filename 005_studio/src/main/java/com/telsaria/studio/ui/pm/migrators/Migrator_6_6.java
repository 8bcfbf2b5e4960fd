/*
 * Upgrades a project to version 6.6 in three steps run by migrate: it sets gradleVersion in
 * build.gradle to 3.4.1 and regenerates the Gradle wrapper, moves Spring schema versions in the
 * modules' Spring XML files to 4.3 (security 4.2) through SpringVersionMigrator, and strips
 * cuba-*app.properties entries from web.xml files and the desktop app file. The steps share the
 * injected Project and write through FileProc. Any exception stops the remaining steps and makes
 * migrate report failure, and files written by earlier steps stay as they are.
 */
package com.telsaria.studio.ui.pm.migrators;

import com.google.common.base.Throwables;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.appprops.CoreAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.PortalAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.WebAppPropertiesLoader;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.backend.pm.ProjectWriter;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.ConsolePanel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Migrator_6_6 implements Migrator {
    private Logger log = LoggerFactory.getLogger(Migrator_6_6.class);

    private final Messages msg;
    private final ConsolePanel console;
    private SpringVersionMigrator springVersionMigrator;

    private final Project project;
    private final FileProc fileProc;

    private PortalAppPropertiesLoader portalAppPropertiesLoader;
    private WebAppPropertiesLoader webAppPropertiesLoader;
    private CoreAppPropertiesLoader coreAppPropertiesLoader;

    private ProjectWriter projectWriter;

    private ProjectControl projectControl;

    public Migrator_6_6(Messages msg, ConsolePanel console,
                        SpringVersionMigrator springVersionMigrator,
                        Project project, FileProc fileProc,
                        PortalAppPropertiesLoader portalAppPropertiesLoader, WebAppPropertiesLoader webAppPropertiesLoader,
                        CoreAppPropertiesLoader coreAppPropertiesLoader, ProjectWriter projectWriter, ProjectControl projectControl) {
        this.msg = msg;
        this.console = console;
        this.springVersionMigrator = springVersionMigrator;

        this.project = project;
        this.fileProc = fileProc;

        this.portalAppPropertiesLoader = portalAppPropertiesLoader;
        this.webAppPropertiesLoader = webAppPropertiesLoader;
        this.coreAppPropertiesLoader = coreAppPropertiesLoader;

        this.projectWriter = projectWriter;

        this.projectControl = projectControl;
    }

    @Override
    public String getTargetVersion() {
        return "6.6";
    }

    @Override
    public String getDescription() {
        return msg.get("migration_6_6.description");
    }

    @Override
    public Map<String, Boolean> getOptions() {
        // There are no user-selectable options, and migrate ignores the options map it receives.
        return Collections.emptyMap();
    }

    @Override
    public boolean migrate(String newVersion, Map<String, Boolean> options) {
        try {
            updateBuildGradle();
            migrateSpringVersion();
            removeCubaAppProperties();
            return true;
        } catch (Exception e) {
            console.println("Error migrating to " + newVersion);
            // Only the root cause is printed, trimmed by StudioUtils.truncateStackTrace with a
            // limit of 20.
            console.printlnHtml(StudioUtils.truncateStackTrace(Throwables.getRootCause(e), 20, true));
            return false;
        }
    }

    /**
     * Core and web web.xml files are always processed, the portal one only for portal projects,
     * and the desktop app file only for desktop projects. Every *-web.xml directly in WEB-INF is
     * processed after them, and missing files are skipped by the overload below.
     */
    private void removeCubaAppProperties() {
        removeCubaAppProperties(coreAppPropertiesLoader.getWebXmlPath(), true);
        removeCubaAppProperties(webAppPropertiesLoader.getWebXmlPath(), true);

        if (project.isPortal()) {
            removeCubaAppProperties(portalAppPropertiesLoader.getWebXmlPath(), true);
        }
        if (project.isDesktopClient()) {
            removeCubaAppProperties(projectWriter.getDesktopAppPath(), false);
        }

        Path webInfPath = project.files().getWebInf();
        if (webInfPath != null) {
            // Depth 1 visits WEB-INF and its direct children only, so a file such as
            // single-war-web.xml matches the suffix. An IOException while listing is logged and
            // the method returns normally.
            try (Stream<Path> paths = Files.walk(webInfPath, 1)) {
                paths
                        .filter(path -> path.getFileName() != null
                                && StringUtils.endsWith(path.getFileName().toString(), "-web.xml"))
                        .forEach(path -> removeCubaAppProperties(path, true));
            } catch (IOException e) {
                log.error("Unable remove cuba*-app.properties from single-war-web.xml file");
            }
        }
    }

    private void removeCubaAppProperties(Path sourcePath, boolean isWebXml) {
        if (!Files.exists(sourcePath)) {
            return;
        }

        String source = StudioFiles.readString(sourcePath);

        // Each pattern also removes the whitespace after the entry. For example,
        // "classpath:cuba-web-app.properties classpath:web-app.properties" becomes
        // "classpath:web-app.properties". An entry with no whitespace after it is not matched.
        String regex = isWebXml ? "classpath:cuba-[\\S]*?app\\.properties\\s+" :
                "/cuba-[\\S]*?app\\.properties\\s+";

        String processedSource = source.replaceAll(regex, "");

        // The file is written only when something was removed.
        if (!source.equals(processedSource)) {
            fileProc.writeString(sourcePath, processedSource);
        }
    }

    private void updateBuildGradle() {
        String gradleVersion = "3.4.1";
        Path buildGradlePath = project.files().getBuildGradle();
        String contents = StudioFiles.readString(buildGradlePath);

        // Group 1 keeps the key, the equals sign and the opening quote, and group 4 is the closing
        // quote, because group 3 is the repeated dot part. For example, gradleVersion = '3.3'
        // becomes gradleVersion = '3.4.1'. A version without a dot, such as '3', does not match.
        Pattern pattern = Pattern.compile("(\\bgradleVersion\\s*?=\\s*?['\"])(\\d+(\\.\\d+)+)(['\"])");

        Matcher matcher = pattern.matcher(contents);
        contents = matcher.replaceAll("$1" + gradleVersion + "$4");

        fileProc.writeString(buildGradlePath, contents);

        // The wrapper is regenerated only after build.gradle is written, and the project model
        // records the new version last.
        projectControl.createGradleWrapper();
        project.setGradleVersion(gradleVersion);
    }

    private void migrateSpringVersion() {
        springVersionMigrator.migrateSpringVersion("4.3", "4.2");
    }
}
