/*
 * Upgrades a project for 6.6 in a fixed order. It first sets gradleVersion to 3.4.1 with the same
 * pattern rewrite used for earlier versions. It then passes two Spring version strings to the
 * schema migrator. Finally, it strips cuba-*app.properties references from the core, lib, portal
 * and desktop property files and from the single-war *-web.xml files. The first exception stops
 * the later steps, is reported on the console panel, and makes migrate return false.
 */
package com.telsaria.studio.ui.pm.migrators;

import com.google.common.base.Throwables;
import com.telsaria.studio.backend.DeploymentService;
import com.telsaria.studio.backend.appprops.AppProperties;
import com.telsaria.studio.backend.appprops.AppSettings;
import com.telsaria.studio.backend.appprops.PortalAppProperties;
import com.telsaria.studio.backend.pm.GradleEditor;
import com.telsaria.studio.backend.pm.ProjectManager;
import com.telsaria.studio.common.ExceptionFormatter;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.Messages;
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

public class Migration66 implements Migrator {

    private Logger logger = LoggerFactory.getLogger(Migration66.class);

    private final Messages messages;
    private final ConsolePanel console;
    private SpringSchemaMigrator versionReplacer;
    private final Project project;
    private final DeploymentService writer;
    private PortalAppProperties webProps;
    private AppProperties libProps;
    private AppSettings coreProps;
    private GradleEditor projectManager;
    private ProjectManager dependencyManager;

    public Migration66(Messages messages, ConsolePanel console, SpringSchemaMigrator versionReplacer,
                       Project project, DeploymentService writer, PortalAppProperties webProps,
                       AppProperties libProps, AppSettings coreProps,
                       GradleEditor projectManager, ProjectManager dependencyManager) {
        this.messages = messages;
        this.console = console;
        this.versionReplacer = versionReplacer;
        this.project = project;
        this.writer = writer;
        this.webProps = webProps;
        this.libProps = libProps;
        this.coreProps = coreProps;
        this.projectManager = projectManager;
        this.dependencyManager = dependencyManager;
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
    public boolean migrate(String selectedVersion, Map<String, Boolean> options) {
        try {
            updateGradleVersion();
            renameDependencyVersion();
            migrateAppProperties();
            return true;
        } catch (Exception e) {
            console.addError("Error migrating to " + selectedVersion);
            console.addText(ExceptionFormatter.format(Throwables.getRootCause(e), 20, true));
            return false;
        }
    }

    private void migrateAppProperties() {
        // removes cuba-*app.properties references from the app property files and web.xml files

        Path corePropsPath = coreProps.getFilePath();
        // The core and lib files are always processed, and their references are matched with the
        // classpath: prefix.
        stripAppPropertiesReference(corePropsPath, true);

        Path libPropsPath = libProps.getFilePath();
        stripAppPropertiesReference(libPropsPath, true);

        if (project.isPortal()) {
            // The portal file is read from the PortalAppProperties source held in webProps.
            stripAppPropertiesReference(webProps.getFilePath(), true);
        }

        if (project.isDesktopClient()) {
            Path desktopPropertiesPath = projectManager.getDesktopPropertiesPath();
            // The desktop properties file refers to these files with a leading slash rather than
            // classpath:, so the prefix flag is false.
            stripAppPropertiesReference(desktopPropertiesPath, false);
        }

        // A null WEB-INF path means there is no single-war layout to scan.
        Path singleWarWebXml = project.getLayout().getWebInf();
        if (singleWarWebXml != null) {
            // The walk only goes one level deep. Its root can have a null file name, which the
            // filter guards against before calling endsWith.
            try (Stream<Path> entries = Files.walk(singleWarWebXml, 1)) {
                entries
                        .filter(entry -> entry.getFileName() != null
                                && StringUtils.endsWith(entry.getFileName().toString(), "-web.xml"))
                        .forEach(entry -> stripAppPropertiesReference(entry, true));
            } catch (IOException e) {
                logger.error("Unable remove cuba*-app.properties from single-war-web.xml file");
            }
        }
    }

    /**
     * Missing files are skipped. In the pattern, [\S]*? must reach app.properties without crossing
     * whitespace, and the trailing whitespace is removed along with the reference. For example,
     * "classpath:cuba-web-app.properties classpath:com/demo/web-app.properties" becomes
     * "classpath:com/demo/web-app.properties". A reference at the very end of the file with no
     * whitespace after it does not match.
     */
    private void stripAppPropertiesReference(Path file, boolean acceptClasspathPrefix) {
        if (!Files.exists(file)) return;

        String propertiesContent = StudioFiles.readString(file);

        String strippedContent = propertiesContent.replaceAll("" +
                        (acceptClasspathPrefix ? "classpath:" : "/") + "cuba-[\\S]*?app\\.properties" +
                        "\\s+", "");

        // The file is written only when something was removed, so files without a reference keep
        // their contents and timestamps.
        if (!propertiesContent.equals(strippedContent)) {
            writer.writeFile(file, strippedContent);
        }
    }

    private void updateGradleVersion() {
        String NEED_GRADLE_VERSION = "3.4.1";

        Path buildGradlePath = project.getLayout().getBuildGradle();
        String src = StudioFiles.readString(buildGradlePath);

        // For example, gradleVersion = "3.1" becomes gradleVersion = "3.4.1". The refresh and the
        // model update follow the write.
        Pattern gradleVersionPattern = Pattern.compile("(\\bgradleVersion\\s*?=\\s*?['\"])(\\d+(\\.\\d+)+)(['\"])");
        Matcher matcher = gradleVersionPattern.matcher(src);

        String content = matcher.replaceAll("$1" + NEED_GRADLE_VERSION+ "$4");
        writer.writeFile(buildGradlePath, content);
        dependencyManager.refresh();

        project.setGradleVersion(NEED_GRADLE_VERSION);
    }

    private void renameDependencyVersion() {
        String actualVersion = "4.3";
        String proposedVersion = "4.2";

        // The two literals go to the schema migrator in the order actualVersion, proposedVersion.
        // Which occurrences change is decided there.
        versionReplacer.replaceVersion(actualVersion, proposedVersion);
    }
}
