package com.telsaria.studio.ui.migration;

import com.google.common.base.Throwables;
import com.telsaria.studio.backend.IssueReporter;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.gradle.GradleScripts;
import com.telsaria.studio.backend.script.ScriptMatchers;
import com.telsaria.studio.backend.script.ScriptNode;
import com.telsaria.studio.backend.script.ScriptParser;
import com.telsaria.studio.common.FileUtils;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.MigrationLog;
import com.telsaria.studio.common.ThrowableUtils;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.issues.Issue;
import com.telsaria.studio.common.issues.Severity;
import com.telsaria.studio.common.model.GlobalModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ProjectModule;
import com.telsaria.studio.common.model.ScriptType;
import com.telsaria.studio.common.model.base.FtsProject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Migration step to 5.4. It sets the persistence.xml version to 2.0, adds fts-gui dependencies for
 * FTS-based projects and optionally updates schema versions in module sources.
 */
public class Migration54 implements Migration {

    private Messages messages;
    private Project project;
    private MigrationLog migrationLog;
    private final FileProc fileWriter;
    private IssueReporter issueReporter;
    private ScriptParser scriptParser;

    public Migration54(Messages messages, Project project, MigrationLog migrationLog,
                       FileProc fileWriter, IssueReporter issueReporter, ScriptParser scriptParser) {
        this.messages = messages;
        this.project = project;
        this.migrationLog = migrationLog;
        this.fileWriter = fileWriter;
        this.issueReporter = issueReporter;
        this.scriptParser = scriptParser;
    }

    @Override
    public String getVersion() {
        return "5.4";
    }

    @Override
    public String getDescription() {
        return messages.getMessage("migration_5_4.description");
    }

    @Override
    public Map<String, Boolean> getDefaultOptions() {
        Map<String, Boolean> res = new LinkedHashMap<>();
        res.put(messages.getMessage("migration_5_4.updateXsd"), true);
        return res;
    }

    /**
     * persistence.xml is updated before build.gradle. The updateXsd option must be present,
     * otherwise unboxing null throws and the migration is reported as failed.
     */
    @Override
    public boolean migrate(String version, Map<String, Boolean> options) {
        try {
            updatePersistenceXml();
            updateBuildGradle();
            boolean updateXml = options.get(messages.getMessage("migration_5_4.updateXsd"));
            if (updateXml) {
                updateModuleSources();
            }
            return true;
        } catch (Exception e) {
            migrationLog.error("Error migrating to " + version);
            migrationLog.details(ThrowableUtils.getStackTrace(Throwables.getRootCause(e), 20, true));
            return false;
        }
    }

    private void updateBuildGradle() {
        // fts-gui dependencies are added only when the project is based on FTS
        FtsProject ftsModule = project.findBaseProject(FtsProject.class, false);
        if (ftsModule != null) {
            String buildGradle = FileUtils.readFile(project.getBuild().getBuildGradle());
            StringBuilder sb = new StringBuilder(buildGradle);
            // The web step reparses the buffer, so it sees offsets already shifted by the gui
            // insertion.
            addFtsGuiDependency(sb);
            addFtsWebDependency(sb);
            if (!sb.toString().equals(buildGradle)) {
                fileWriter.writeString(project.getBuild().getBuildGradle(), sb.toString());
            }
        }
    }

    /**
     * Does nothing when the guiModule block or its dependencies block is absent.
     */
    private void addFtsGuiDependency(StringBuilder sb) {
        ScriptNode guiModuleScope = findGuiModuleNode(sb, "guiModule");
        if (guiModuleScope != ScriptNode.NONE) {
            ScriptNode dependenciesScope = findDependenciesNode(guiModuleScope);
            if (dependenciesScope != ScriptNode.NONE) {
                insertGuiDependency(sb, dependenciesScope, "compile(\"com.telsaria.fts:fts-gui:$cubaVersion\")");
            }
        }
    }

    private void addFtsWebDependency(StringBuilder sb) {
        ScriptNode webModuleScope = findGuiModuleNode(sb, "webModule");
        if (webModuleScope != ScriptNode.NONE) {
            ScriptNode appJarsScope = findAppJarsNode(webModuleScope);
            if (appJarsScope != ScriptNode.NONE) {
                insertWebDependency(sb, appJarsScope, "fts-gui");
            }
        }
    }

    /**
     * Used for both guiModule and webModule. It parses the current buffer each time, so ranges
     * match text changed by earlier inserts.
     */
    private ScriptNode findGuiModuleNode(StringBuilder sb, String moduleNodeName) {
        ScriptNode buildGradleScope = scriptParser.parse(sb.toString(), "build.gradle", ScriptType.GRADLE);
        return GradleScripts.findModuleBlock(buildGradleScope, moduleNodeName);
    }

    private ScriptNode findDependenciesNode(ScriptNode node) {
        return node.getBody()
                .find(ScriptMatchers.named("dependencies"));
    }

    private ScriptNode findAppJarsNode(ScriptNode node) {
        return node.getBody()
                .find(ScriptMatchers.named("appJars"));
    }


    private void insertGuiDependency(StringBuilder sb, ScriptNode esDependencies, String dependency) {
        // Inserted at the end of the node following the block's last child, on a new line indented
        // eight spaces.
        sb.insert(esDependencies.getLastChild().getNextSibling().getRange(sb).getEnd(), "\n        " + dependency);
    }

    private void insertWebDependency(StringBuilder sb, ScriptNode esDependencies, String dependency) {
        // Prefixed with a comma and quoted, so it follows the existing items as one more list
        // entry.
        sb.insert(esDependencies.getLastChild().getNextSibling().getRange(sb).getEnd(), ", '" + dependency + "'");
    }


    /**
     * Prefers persistence.xml in the global module. Otherwise it takes the first file
     * PersistenceFileFilter accepts in the global source directory, and the order among several is
     * unspecified. With none, a warning issue is reported and nothing is written.
     */
    private void updatePersistenceXml() {
        ProjectModule globalModule = project.getModule(GlobalModule.class);
        Path persistenceXmlPath = globalModule.resolve("persistence.xml");
        if (!Files.exists(persistenceXmlPath)) {
            File[] files = globalModule.getSrcPath().toFile().listFiles(new PersistenceFileFilter(this));
            if (files.length == 0) {
                issueReporter.report(new Issue(
                        "Migration is incomplete",
                        "persistence.xml is not found in global module",
                        Severity.WARNING
                ));
                return;
            }
            persistenceXmlPath = files[0].toPath();
        }
        Document persistenceXml = XmlUtils.readDocument(persistenceXmlPath);
        Element persistenceEl = persistenceXml.getDocumentElement();
        // Only the version attribute of the root element changes; the rest of the document is
        // written back as read.
        if (persistenceEl != null) {
            persistenceEl.removeAttribute("version");
            persistenceEl.setAttribute("version", "2.0");
            fileWriter.writeString(persistenceXmlPath, XmlUtils.toXml(persistenceXml, project));
        }
    }

    /**
     * IOException from the file walk propagates unchecked into migrate's catch block.
     */
    @SneakyThrows
    private void updateModuleSources() {
        for (ProjectModule module : project.getModules()) {
            Files.walkFileTree(module.getSrcPath(), new SourceVersionVisitor(fileWriter, "5.4"));
        }
    }
}
