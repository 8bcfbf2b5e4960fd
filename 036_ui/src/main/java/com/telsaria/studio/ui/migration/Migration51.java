/*
 * Migrates a project to 5.1. migrate runs four steps in a fixed order. First, the web, desktop and
 * portal property files get new metadata and persistence config values, partly copied from core.
 * Second, build.gradle gets a clearMessagesCache task in two module blocks. Third, the Spring
 * version is marked as 3.1. Fourth, every module's source tree is walked by SourceVersionVisitor.
 * Any exception stops the steps after it, is logged with its root cause and makes migrate return
 * false, while files written by earlier steps stay changed. updateMetadataXml and its two finder
 * helpers are not called from migrate.
 */
package com.telsaria.studio.ui.migration;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.telsaria.studio.backend.gradle.config.ReportsConfigurator;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.appprops.CoreAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.DesktopAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.PortalAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.WebAppPropertiesLoader;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.pm.ProjectParseHelper;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.ui.pm.migrators.Migrator;
import com.telsaria.studio.ui.pm.migrators.SpringVersionMigrator;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import net.sf.practicalxml.DomUtil;
import net.sf.practicalxml.xpath.XPathWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Migration51 implements Migrator {

    private Logger log = LoggerFactory.getLogger(getClass());

    private Messages messages;
    private Project project;
    private FileProc fileWriter;
    private AstGenerator scriptParser;
    private Console migrationLog;
    private WebAppPropertiesLoader webProperties;
    private DesktopAppPropertiesLoader desktopProperties;
    private CoreAppPropertiesLoader coreProperties;
    private PortalAppPropertiesLoader portalProperties;

    private SpringVersionMigrator springVersionMigrator;

    private ReportsConfigurator reportsConfig;

    /**
     * Inserted right after the end of the deployConf task's text. The two leading newlines put the
     * new task in its own paragraph, and the last line makes deployConf depend on it, so the cache
     * clearing runs whenever deployConf does.
     */
    private static final String clearMessagesTaskScript = "\n\n" +
            "    task clearMessagesCache(type: CubaClearMessagesCache) {\n" +
            "        appName = 'app'\n" +
            "    }\n" +
            "    deployConf.dependsOn clearMessagesCache";

    public Migration51(Messages messages, Project project, FileProc fileWriter,
                       AstGenerator scriptParser, Console migrationLog, WebAppPropertiesLoader webProperties,
                       DesktopAppPropertiesLoader desktopProperties, CoreAppPropertiesLoader coreProperties,
                       PortalAppPropertiesLoader portalProperties, SpringVersionMigrator springVersionMigrator) {
        this.messages = messages;
        this.project = project;
        this.fileWriter = fileWriter;
        this.scriptParser = scriptParser;
        this.migrationLog = migrationLog;
        this.webProperties = webProperties;
        this.desktopProperties = desktopProperties;
        this.coreProperties = coreProperties;
        this.portalProperties = portalProperties;
        this.springVersionMigrator = springVersionMigrator;
    }

    @Override
    public String getTargetVersion() {
        return "5.1";
    }

    @Override
    public String getDescription() {
        return messages.getMessage("migration_5_1.description");
    }

    @Override
    public Map<String, Boolean> getOptions() {
        // No options are offered, so migrate never reads the map it receives.
        return Collections.emptyMap();
    }

    @Override
    public boolean migrate(String version, Map<String, Boolean> options) {
        try {
            updateConfigProperties();
            updateBuildGradle();
            markVersion();
            updateModuleSources();
            return true;
        } catch (Exception e) {
            migrationLog.println("Error migrating to " + version);
            migrationLog.printlnHtml(StudioUtils.truncateStackTrace(Throwables.getRootCause(e), 20, true));
            return false;
        }
    }

    /**
     * Web gets its own metadata list with the GUI and web metadata files appended, and desktop
     * gets only the GUI one. Web and portal receive core's persistence list as read, while desktop
     * receives it after filterWorkflowPersistence. Each setPropertyAndSave call saves its file at
     * once, so a failure part way leaves the earlier property files already changed.
     */
    protected void updateConfigProperties() {
        // Read once from core before any write, so web, desktop and portal all receive the core value.
        String persistenceConfig = coreProperties.getProperty("cuba.persistenceConfig");

        String metadataConfig = webProperties.getProperty("cuba.metadataConfig");
        // The leading space in the literal separates the old list from the new names. For example,
        // "a.xml b.xml" becomes "a.xml b.xml cuba-gui-metadata.xml cuba-web-metadata.xml".
        webProperties.setPropertyAndSave("cuba.metadataConfig", metadataConfig + " cuba-gui-metadata.xml cuba-web-metadata.xml", null);
        webProperties.setPropertyAndSave("cuba.persistenceConfig", persistenceConfig, null);

        metadataConfig = desktopProperties.getProperty("cuba.metadataConfig");
        desktopProperties.setPropertyAndSave("cuba.metadataConfig", metadataConfig + " cuba-gui-metadata.xml", null);
        desktopProperties.setPropertyAndSave("cuba.persistenceConfig", "cuba-persistence.xml persistence.xml", null);
        desktopProperties.setPropertyAndSave("cuba.persistenceConfig", filterWorkflowPersistence(persistenceConfig, "workflow-persistence.xml"), null);

        portalProperties.setPropertyAndSave("cuba.persistenceConfig", "cuba-persistence.xml persistence.xml", null);
        portalProperties.setPropertyAndSave("cuba.persistenceConfig", persistenceConfig, null);
    }

    /**
     * Splits on single spaces, drops empty pieces, trims each one and keeps only those
     * WorkflowFileFilter accepts for fileName, then rejoins them with one space. For "a.xml
     * b.xml" the pieces are a.xml and b.xml, so runs of spaces collapse to one. An empty or
     * all-space input yields an empty string. The filter is applied lazily while Joiner iterates.
     */
    private String filterWorkflowPersistence(String files, String fileName) {
        Iterable<String> iterable = Iterables.filter(Splitter.on(' ').omitEmptyStrings().trimResults().split(files),
                new WorkflowFileFilter(this, fileName));
        return Joiner.on(' ').join(iterable);
    }

    /**
     * Both module blocks are edited in the same buffer, and the file is written only if the text
     * changed. A project whose blocks already have the task, or have no deployConf task, keeps its
     * file untouched.
     */
    protected void updateBuildGradle() {
        String buildGradle = StudioFiles.readString(project.files().getBuildGradle());
        StringBuilder sb = new StringBuilder(buildGradle);

        addClearMessagesTask(sb, "webModule");
        // guiModule is parsed after webModule's insertion, so its node offsets already account for
        // the added text.
        addClearMessagesTask(sb, "guiModule");

        if (!sb.toString().equals(buildGradle)) {
            fileWriter.writeString(project.files().getBuildGradle(), sb.toString());
        }
    }

    protected void markVersion() {
        // Delegates to the shared SpringVersionMigrator with 3.1. This runs before the source
        // walk, so a failure here leaves the sources unvisited.
        springVersionMigrator.migrateSpringVersion("3.1");
    }

    /**
     * Re-parses the buffer on each call, because an insertion for one module shifts every later
     * offset. The task goes in only when the module block holds a node matched by DeployConfFinder
     * and none matched by ClearTaskFinder. The second check keeps a repeated run from adding the
     * task twice. Every other case only logs.
     */
    private void addClearMessagesTask(StringBuilder sb, String moduleName) {
        AstNode root = scriptParser.getRootNode(sb.toString(), "build.gradle", SourceType.GROOVY);
        // the configure call of the module's block
        AstNode moduleScript = ProjectParseHelper.getConfigureModuleNode(root, moduleName).getParent();
        AstNode deployConf = moduleScript.find(new DeployConfFinder(this));
        if (deployConf != AstNode.NOT_FOUND) {
            AstNode clearMessages = moduleScript.find(new ClearTaskFinder(this));
            if (clearMessages == AstNode.NOT_FOUND) {
                // The offset is the end of the deployConf task, resolved against the current
                // buffer text.
                sb.insert(
                        deployConf.getLocationIn(sb).getEnd(),
                        clearMessagesTaskScript
                );
            } else {
                log.info("clearMessagesCache task already exists in build.gradle");
            }
        } else {
            log.info("deployConf task not found. clearMessagesCache can not be added to build.gradle");
        }
    }

    @Deprecated
    protected void updateMetadataXml() {
        List<Entity> entities = findNonPersistentEntities();
        if (entities.isEmpty())
            return;
        Path file = findMetadataXml();

        Document document = StudioXml.parse(file);
        String nsUri = StudioXml.getDefaultNamespace(document);

        // The empty prefix on each step is bound to the document's default namespace, so the path
        // matches namespaced elements. The result is the text of every class element under
        // metadata-model.
        XPathWrapper xPathWrapper = new XPathWrapper("//:metadata-model/:class/text()")
                .bindDefaultNamespace(nsUri);
        List<String> classes = xPathWrapper.evaluateAsStringList(document);

        Element rootEl = document.getDocumentElement();
        Element metadataModelEl = DomUtil.getChild(rootEl, "metadata-model");


        // classes is read once before the loop, so the duplicate check compares only against names
        // already in the file, not against ones added here.
        for (Entity entity : entities) {
            if (!classes.contains(entity.getFqn())) {
                DomUtil.appendChild(metadataModelEl, "class")
                        .setTextContent(entity.getFqn());
            }
        }

        fileWriter.writeString(file, StudioXml.print(document, project));
    }

    /**
     * Looks only at the top level of modules/global/src and takes the first entry
     * MetadataFileFilter accepts. Directory stream order is not defined, so with several matches
     * any one of them may come back. An IOException or no match is logged, and null is returned.
     */
    protected Path findMetadataXml() {
        Path file = null;
        Path globalSrcDir = Paths.get(project.getPath(), "modules", "global", "src");
        try (DirectoryStream<Path> paths = Files.newDirectoryStream(globalSrcDir, new MetadataFileFilter(this))) {
            for (Path path : paths) {
                file = path;
                break;
            }
        } catch (IOException e) {
            log.error("Error searching metadata.xml", e);
        }
        if (file == null) log.error("metadata.xml not found");
        return file;
    }

    /**
     * Keeps the order of project.getEntities(). An empty result makes updateMetadataXml return
     * before touching any file.
     */
    protected List<Entity> findNonPersistentEntities() {
        List<Entity> entities = new ArrayList<>();
        for (Entity entity : project.getEntities()) {
            if (!entity.isPersistentEntity()) {
                entities.add(entity);
            }
        }
        return entities;
    }

    @SneakyThrows
    private void updateModuleSources() {
        for (Module module : project.getModules()) {
            Files.walkFileTree(module.getSrcPath(), new SourceVersionVisitor(fileWriter, "5.1"));
        }
    }
}
