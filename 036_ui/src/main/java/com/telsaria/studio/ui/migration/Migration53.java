/*
 * Migrates a project to 5.3. When any base project is a ReportsProject, it removes every
 * reports-web webcontent(...) call from build.gradle. If the updateXsd option is set, it then
 * walks each module's sources with SourceVersionVisitor for 5.3. Any exception is logged by its
 * root cause and makes migrate return false.
 */
package com.telsaria.studio.ui.migration;

import com.google.common.base.Throwables;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.ReportsProject;
import com.telsaria.studio.ui.pm.migrators.Migrator;

import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

public class Migration53 implements Migrator {

    private Messages messages;
    private Console migrationLog;
    private final FileProc fileWriter;
    private final Project project;

    /**
     * Matches webcontent(...) with either quote style around any reports-web version, e.g.
     * webcontent("com.telsaria.reports:reports-web:5.2.0:web@zip"). Because '.' excludes line
     * breaks, a match never spans lines.
     */
    private static final Pattern reportsWebPattern =
            Pattern.compile("webcontent\\([\"']com\\.haulmont\\.reports:reports-web:.+:web@zip[\"']\\)");

    private static final Pattern reportsWebPatternFallback =
            Pattern.compile("webcontent\\([\"']com\\.haulmont\\.reports:reports-web:.+:web@zip[\"']\\)");

    public Migration53(Messages messages, Console migrationLog,
                       FileProc fileWriter, Project project) {
        this.messages = messages;
        this.migrationLog = migrationLog;
        this.fileWriter = fileWriter;
        this.project = project;
    }

    @Override
    public String getTargetVersion() {
        return "5.3";
    }

    @Override
    public String getDescription() {
        return messages.getMessage("migration_5_3.description");
    }

    @Override
    public Map<String, Boolean> getOptions() {
        Map<String, Boolean> res = new LinkedHashMap<>();
        // The localized message is the key. migrate looks it up by the same message, and
        // LinkedHashMap keeps insertion order for display.
        res.put(messages.getMessage("migration_5_3.updateXsd"), true);
        return res;
    }

    @Override
    public boolean migrate(String version, Map<String, Boolean> options) {
        try {
            updateBuildGradle();

            // A map without this key makes get return null, and the unboxing throws. The catch
            // below reports that, after build.gradle may already have been written.
            boolean updateXml = options.get(messages.getMessage("migration_5_3.updateXsd"));
            if (updateXml) {
                updateModuleSources();
            }
            return true;
        } catch (Exception e) {
            migrationLog.println("Error migrating to " + version);
            migrationLog.printlnHtml(StudioUtils.truncateStackTrace(Throwables.getRootCause(e), 20, true));
            return false;
        }
    }

    /**
     * Writes only if the text changed, so a project with no reports base project, or no matching
     * call, keeps its file as is.
     */
    private void updateBuildGradle() {
        String buildGradle = StudioFiles.readString(project.files().getBuildGradle());
        String res = removeReportsDependency(buildGradle);
        if (!res.equals(buildGradle)) {
            fileWriter.writeString(project.files().getBuildGradle(), res);
        }
    }

    /**
     * Scans all base projects and stops at the first ReportsProject; without one, the text comes
     * back unchanged. Each match runs from webcontent( through the closing quote and parenthesis
     * and is replaced with nothing. The rest of the line and its line break stay in place.
     */
    private String removeReportsDependency(String buildGradle) {
        boolean reportsExists = false;
        for (BaseProject baseProject : project.allBaseProjects()) {
            if (baseProject instanceof ReportsProject) {
                reportsExists = true;
                break;
            }
        }
        if (!reportsExists) {
            return buildGradle;
        }

        // find only decides which pattern is used. replaceAll resets the matcher and removes every
        // match from the start, including the one find located.
        Matcher matcher = reportsWebPattern.matcher(buildGradle);
        if (matcher.find()) {
            return matcher.replaceAll("");
        } else {
            return reportsWebPatternFallback.matcher(buildGradle).replaceAll("");
        }
    }

    @SneakyThrows
    private void updateModuleSources() {
        for (Module module : project.getModules()) {
            Files.walkFileTree(module.getSrcPath(), new SourceVersionVisitor(fileWriter, "5.3"));
        }
    }
}
