/*
 * Migrates a project to 5.4. It sets the version of the global module's persistence.xml root
 * element to 2.0. When the project is based on FTS, it adds fts-gui to the gui module's
 * dependencies and to the web module's appJars. If the updateXsd option is set, it walks each
 * module's sources with SourceVersionVisitor for 5.4. The Gradle edits share one buffer that is
 * re-parsed before each module lookup, so the second insertion sees offsets that include the
 * first. A missing persistence.xml is only reported as a notification and does not stop the Gradle
 * step, while any exception makes migrate log its root cause and return false.
 */
package com.telsaria.studio.ui.migration;

import com.google.common.base.Throwables;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicates;
import com.telsaria.studio.backend.pm.ProjectParseHelper;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.common.model.base.FtsProject;
import com.telsaria.studio.ui.pm.migrators.Migrator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Migration54 implements Migrator {

    private Messages messages;
    private Project project;
    private Console migrationLog;
    private final FileProc fileWriter;
    /**
     * Receives the warning posted when no persistence.xml can be found.
     */
    private EventEngine issueReporter;
    private AstGenerator scriptParser;

    public Migration54(Messages messages, Project project, Console migrationLog,
                       FileProc fileWriter, EventEngine issueReporter, AstGenerator scriptParser) {
        this.messages = messages;
        this.project = project;
        this.migrationLog = migrationLog;
        this.fileWriter = fileWriter;
        this.issueReporter = issueReporter;
        this.scriptParser = scriptParser;
    }

    @Override
    public String getTargetVersion() {
        return "5.4";
    }

    @Override
    public String getDescription() {
        return messages.getMessage("migration_5_4.description");
    }

    @Override
    public Map<String, Boolean> getOptions() {
        Map<String, Boolean> res = new LinkedHashMap<>();
        res.put(messages.getMessage("migration_5_4.updateXsd"), true);
        return res;
    }

    @Override
    public boolean migrate(String version, Map<String, Boolean> options) {
        try {
            updatePersistenceXml();
            updateBuildGradle();
            // If the caller's map lacks this key, unboxing the null from get throws. The catch
            // then reports it, after persistence.xml and build.gradle may already be written.
            boolean updateXml = options.get(messages.getMessage("migration_5_4.updateXsd"));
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

    private void updateBuildGradle() {
        // fts-gui dependencies are added only when the project is based on FTS
        FtsProject ftsModule = project.getBaseProjectOrNull(FtsProject.class, false);
        if (ftsModule != null) {
            String buildGradle = StudioFiles.readString(project.files().getBuildGradle());
            StringBuilder sb = new StringBuilder(buildGradle);
            addFtsGuiDependency(sb);
            addFtsWebDependency(sb);
            // True only when at least one of the two insertions found its target nodes.
            if (!sb.toString().equals(buildGradle)) {
                fileWriter.writeString(project.files().getBuildGradle(), sb.toString());
            }
        }
    }

    /**
     * Needs both the guiModule block and a dependencies node inside it. If either is missing, the
     * buffer is left as it is.
     */
    private void addFtsGuiDependency(StringBuilder sb) {
        AstNode guiModuleScope = findGuiModuleNode(sb, "guiModule");
        if (guiModuleScope != AstNode.NOT_FOUND) {
            AstNode dependenciesScope = findDependenciesNode(guiModuleScope);
            if (dependenciesScope != AstNode.NOT_FOUND) {
                // The string uses double quotes, so $cubaVersion stays a Groovy interpolation that
                // Gradle resolves when the script runs.
                insertGuiDependency(sb, dependenciesScope, "compile(\"com.telsaria.fts:fts-gui:$cubaVersion\")");
            }
        }
    }

    /**
     * Follows the same pattern for webModule but targets appJars, which takes a quoted module name
     * rather than a compile line. For example, appJars('a', 'b') becomes appJars('a', 'b',
     * 'fts-gui').
     */
    private void addFtsWebDependency(StringBuilder sb) {
        AstNode webModuleScope = findGuiModuleNode(sb, "webModule");
        if (webModuleScope != AstNode.NOT_FOUND) {
            AstNode appJarsScope = findAppJarsNode(webModuleScope);
            if (appJarsScope != AstNode.NOT_FOUND) {
                insertWebDependency(sb, appJarsScope, "fts-gui");
            }
        }
    }

    /**
     * Parses the current buffer text, not the file on disk, so it sees any earlier insertion. It
     * serves the webModule lookup as well as guiModule.
     */
    private AstNode findGuiModuleNode(StringBuilder sb, String moduleNodeName) {
        AstNode buildGradleScope = scriptParser.getRootNode(sb.toString(), "build.gradle", SourceType.GROOVY);
        // the configure call of the module's block
        return ProjectParseHelper.getConfigureModuleNode(buildGradleScope, moduleNodeName).getParent();
    }

    private AstNode findDependenciesNode(AstNode node) {
        // Takes the first identifier named dependencies anywhere under node and returns its parent
        // node. The insertion point is then found inside that parent.
        return node.find(AstNodePredicates.groovyIdentifierName("dependencies")).getParent();
    }

    private AstNode findAppJarsNode(AstNode node) {
        // Takes the first identifier named appJars anywhere under node and returns its parent,
        // whose argument list receives the new entry.
        return node.find(AstNodePredicates.groovyIdentifierName("appJars")).getParent();
    }


    private void insertGuiDependency(StringBuilder sb, AstNode dependenciesScope, String dependency) {
        // Inserted at the end of the block's last statement (the closure, 50), on a new line
        // indented eight spaces.
        sb.insert(dependenciesScope.findChild(AstNodePredicates.type(50)).getLastChild().getLocationIn(sb).getEnd(),
                "\n        " + dependency);
    }

    private void insertWebDependency(StringBuilder sb, AstNode appJarsScope, String dependency) {
        // Prefixed with a comma and quoted, so it follows the existing items as one more list
        // entry.
        // 33: the argument list
        sb.insert(appJarsScope.findChild(AstNodePredicates.type(33)).getLastChild().getLocationIn(sb).getEnd(),
                ", '" + dependency + "'");
    }


    /**
     * Prefers persistence.xml at the global module's reference path. Failing that, it takes the
     * first file in the global src directory accepted by PersistenceFileFilter, in the unsorted
     * order listFiles returns. With no candidate, it posts a warning and returns, so migrate still
     * goes on to the Gradle step.
     */
    private void updatePersistenceXml() {
        Module globalModule = project.getModule(Module.Global.class);
        Path persistenceXmlPath = globalModule.getReferencePath("persistence.xml");
        if (!Files.exists(persistenceXmlPath)) {
            File[] files = globalModule.getSrcPath().toFile().listFiles(new PersistenceFileFilter(this));
            if (files.length == 0) {
                issueReporter.post(new NotificationEvent(
                        "Migration is incomplete",
                        "persistence.xml is not found in global module",
                        NotificationEvent.Type.WARNING
                ));
                return;
            }
            persistenceXmlPath = files[0].toPath();
        }
        Document persistenceXml = StudioXml.parse(persistenceXmlPath);
        Element persistenceEl = persistenceXml.getDocumentElement();
        if (persistenceEl != null) {
            // Removing first and then setting means the root always ends with version 2.0,
            // whatever it held before. The whole document is then reprinted and written back, but
            // only when a root element exists.
            persistenceEl.removeAttribute("version");
            persistenceEl.setAttribute("version", "2.0");
            fileWriter.writeString(persistenceXmlPath, StudioXml.print(persistenceXml, project));
        }
    }

    @SneakyThrows
    private void updateModuleSources() {
        for (Module module : project.getModules()) {
            Files.walkFileTree(module.getSrcPath(), new SourceVersionVisitor(fileWriter, "5.4"));
        }
    }
}
