/*
 * Migrates a project to 5.2 through steps that migrate runs in a fixed order. It rewrites the
 * servletApi value in build.gradle and adds a webResourcesTs context-param to the web module's
 * web.xml. It moves views.xml from core to global, updating VCS and copying the views config
 * property. It renames connectionUrl to connectionUrlList in each app module's properties file and
 * marks Spring 3.2. If the updateXsd option is set, it also walks every module's sources with
 * SourceVersionVisitor. The views.xml step reports a missing source, an existing target or a
 * failed move as notifications rather than exceptions, so the steps after it still run. Any thrown
 * exception stops migration, its root cause is logged and migrate returns false.
 */
package com.telsaria.studio.ui.migration;

import com.google.common.base.Throwables;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.appprops.AbstractAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.CoreAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.DesktopAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.PortalAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.WebAppPropertiesLoader;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.vcs.VcsSupport;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.Location;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.ui.pm.migrators.Migrator;
import com.telsaria.studio.ui.pm.migrators.SpringVersionMigrator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import lombok.SneakyThrows;
import net.sf.practicalxml.DomUtil;
import net.sf.practicalxml.xpath.XPathWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Migration52 implements Migrator {

    private Messages messages;
    private Console migrationLog;
    private FileProc fileWriter;
    private Project project;
    private AstGenerator scriptParser;
    /**
     * Removes the file from version control at its old place and registers it at the new one
     * around the views.xml move.
     */
    private VcsSupport vcsSupport;
    /**
     * Receives the user-facing notifications that report an incomplete views.xml move.
     */
    private EventEngine issueReporter;
    private final WebAppPropertiesLoader webProperties;
    private final DesktopAppPropertiesLoader desktopProperties;
    private final CoreAppPropertiesLoader coreProperties;
    private final PortalAppPropertiesLoader portalProperties;
    private SpringVersionMigrator springVersionMigrator;

    private static final Logger log = LoggerFactory.getLogger(Migration52.class);

    public Migration52(Messages messages, Console migrationLog,
                       FileProc fileWriter, Project project,
                       AstGenerator scriptParser, VcsSupport vcsSupport,
                       EventEngine issueReporter, WebAppPropertiesLoader webProperties,
                       DesktopAppPropertiesLoader desktopProperties, CoreAppPropertiesLoader coreProperties,
                       PortalAppPropertiesLoader portalProperties, SpringVersionMigrator springVersionMigrator) {
        this.messages = messages;
        this.migrationLog = migrationLog;
        this.fileWriter = fileWriter;
        this.project = project;
        this.scriptParser = scriptParser;
        this.vcsSupport = vcsSupport;
        this.issueReporter = issueReporter;
        this.webProperties = webProperties;
        this.desktopProperties = desktopProperties;
        this.coreProperties = coreProperties;
        this.portalProperties = portalProperties;
        this.springVersionMigrator = springVersionMigrator;
    }

    @Override
    public String getTargetVersion() {
        return "5.2";
    }

    @Override
    public String getDescription() {
        return messages.getMessage("migration_5_2.description");
    }

    @Override
    public Map<String, Boolean> getOptions() {
        // The option's key is the localized updateXsd message, with a default of true. migrate
        // looks it up by the same message, so both calls must resolve to identical text.
        // LinkedHashMap keeps the order the options are shown in.
        Map<String, Boolean> res = new LinkedHashMap<>();
        res.put(messages.getMessage("migration_5_2.updateXsd"), true);
        return res;
    }

    @Override
    public boolean migrate(String version, Map<String, Boolean> options) {
        try {
            updateBuildGradle();
            updateWebXml();
            moveViewsXml();
            updateDataSourceConfigs();
            markVersion();

            // If the caller's map lacks this key, get returns null and unboxing it throws
            // NullPointerException. The catch then turns that into a false result, after the
            // earlier steps have already written their files.
            boolean updateXml = options.get(messages.getMessage("migration_5_2.updateXsd"));
            if (updateXml) {
                updateSchemas();
            }
            return true;
        } catch (Exception e) {
            migrationLog.println("Error migrating to " + version);
            migrationLog.printlnHtml(StudioUtils.truncateStackTrace(Throwables.getRootCause(e), 20, true));
            return false;
        }
    }

    /**
     * The file is written only when replaceServletApiVersion changed the text. If the variable or
     * its value is missing, the buffer stays as read and nothing is written.
     */
    private void updateBuildGradle() {
        String buildGradle = StudioFiles.readString(project.files().getBuildGradle());
        StringBuilder sb = new StringBuilder(buildGradle);
        replaceServletApiVersion(sb);
        if (!sb.toString().equals(buildGradle)) {
            fileWriter.writeString(project.files().getBuildGradle(), sb.toString());
        }
    }

    /**
     * Finds the node ServletApiFinder matches, takes the first child of its next sibling as the
     * value, and replaces that value's whole text range. The replacement string carries its own
     * quotes, so the result is the quoted tomcat-servlet-api 7.0.53 coordinate.
     */
    private void replaceServletApiVersion(StringBuilder sb) {
        AstNode root = scriptParser.getRootNode(sb.toString(), "build.gradle", SourceType.GROOVY);
        AstNode variable = root.find(new ServletApiFinder(this));
        if (variable == AstNode.NOT_FOUND) {
            log.warn("servletApi variable definition not found in build.gradle");
            return;
        }
        // the value under the assignment (124) that follows the name
        AstNode valueScope = variable.getNextSibling().getFirstChild();
        if (valueScope == AstNode.NOT_FOUND) {
            log.warn("servletApi variable value not found in build.gradle");
            return;
        }
        Location range = valueScope.getLocationIn(sb);
        // The range is taken from the live buffer, so start and end are valid offsets into sb at
        // this moment.
        sb.replace(range.getStart(), range.getEnd(), "'org.apache.tomcat:tomcat-servlet-api:7.0.53'");
    }

    private void updateWebXml() {
        Path webXmlPath = Paths.get(project.getPath(), "modules/web/web/WEB-INF/web.xml");

        Document webXml = StudioXml.parse(webXmlPath);
        String nsUri = StudioXml.getDefaultNamespace(webXml);

        // Selects a context-param whose param-name text is webResourcesTs. The empty prefixes are
        // bound to the document's default namespace, so a namespaced web.xml still matches.
        String selector = String.format("//:context-param[:param-name/text()='%s']", "webResourcesTs");
        Element param = new XPathWrapper(selector)
                .bindDefaultNamespace(nsUri)
                .evaluateAsElement(webXml);

        if (param == null) {
            Element rootElement = webXml.getDocumentElement();
            Element firstListener = DomUtil.getChild(rootElement, "listener");
            // The new element is created in the document's default namespace to match its
            // siblings. If getChild finds no listener and returns null, DOM insertBefore with a
            // null reference appends the param as the last child.
            param = rootElement.getOwnerDocument().createElementNS(nsUri, "context-param");
            rootElement.insertBefore(param, firstListener);

            DomUtil.appendChild(param, "description").setTextContent("Web resources version for correct caching in browser");
            DomUtil.appendChild(param, "param-name").setTextContent("webResourcesTs");
            DomUtil.appendChild(param, "param-value").setTextContent("${webResourcesTs}");
        }

        // Written back even when the param already existed, so the file always passes through
        // StudioXml.print.
        fileWriter.writeString(webXmlPath, StudioXml.print(webXml, project));
    }

    /**
     * Moves core's views.xml into global only when the core file exists and the global one does
     * not. Each of those two failing checks posts a notification and returns without touching
     * files, VCS or properties.
     */
    private void moveViewsXml() {
        Path coreViewsXml = Paths.get(project.getPath(), "modules/core/src/views.xml");
        if (!Files.exists(coreViewsXml)) {
            issueReporter.post(new NotificationEvent(
                    "Migration is incomplete",
                    "views.xml is not found in core module",
                    NotificationEvent.Type.WARNING
            ));
            return;
        }

        Path globalViewsXml = Paths.get(project.getPath(), "modules/global/src/views.xml");
        if (Files.exists(globalViewsXml)) {
            issueReporter.post(new NotificationEvent(
                    "Migration is incomplete",
                    "views.xml already exists in global module",
                    NotificationEvent.Type.INFO
            ));
            return;
        }

        // The VCS removal must run while the file is still in core, and the addition only after the
        // move succeeded.
        vcsSupport.removeFile(coreViewsXml);

        try {
            Files.move(coreViewsXml, globalViewsXml);
            vcsSupport.addFile(globalViewsXml, true);
        } catch (IOException e) {
            // A failed move is reported rather than thrown. The method returns before copying
            // properties, so web, desktop and portal keep their old views config.
            issueReporter.post(new NotificationEvent(
                    "Migration is incomplete",
                    "Error moving views.xml: " + e,
                    NotificationEvent.Type.ERROR
            ));
            return;
        }

        // Properties are copied only after a successful move. The core value goes to web, desktop and
        // portal.
        String viewsConfig = coreProperties.getProperty("cuba.viewsConfig");
        webProperties.setPropertyAndSave("cuba.viewsConfig", viewsConfig, null);
        desktopProperties.setPropertyAndSave("cuba.viewsConfig", viewsConfig, null);
        portalProperties.setPropertyAndSave("cuba.viewsConfig", viewsConfig, null);
    }

    @SneakyThrows
    private void updateSchemas() {
        for (Module module : project.getModules()) {
            Files.walkFileTree(module.getSrcPath(), new SourceVersionVisitor(fileWriter, "5.2"));
        }
    }

    /**
     * getModuleOrNull returns null for modules the project lacks. Those are skipped by
     * renameConnectionUrl.
     */
    private void updateDataSourceConfigs() {
        renameConnectionUrl(project.getModuleOrNull(Module.Core.class), coreProperties);
        renameConnectionUrl(project.getModuleOrNull(Module.Web.class), webProperties);
        renameConnectionUrl(project.getModuleOrNull(Module.Desktop.class), desktopProperties);
        renameConnectionUrl(project.getModuleOrNull(Module.Portal.class), portalProperties);
    }

    /**
     * Tries the loader's file names in order against the module and stops at the first path that
     * exists. If none exists, the variable is left at the last candidate and the second exists
     * check rejects it; with an empty name list it stays null. An existing file is rewritten even
     * when nothing in it matched.
     */
    private void renameConnectionUrl(@Nullable Module module, AbstractAppPropertiesLoader configFiles) {
        if (module == null) return;

        Path appPropertiesPath = null;
        for (String appPropFile : configFiles.getFileNames()) {
            appPropertiesPath = module.getReferencePath(appPropFile);
            if (Files.exists(appPropertiesPath)) {
                break;
            }
        }
        if (appPropertiesPath != null && Files.exists(appPropertiesPath)) {
            // The dot is escaped and both ends need a word boundary. So cuba.connectionUrl=x
            // becomes cuba.connectionUrlList=x, while an existing cuba.connectionUrlList is left
            // alone, because no boundary falls between Url and List.
            String content = StudioFiles.readString(appPropertiesPath)
                    .replaceAll("\\bcuba\\.connectionUrl\\b", "cuba.connectionUrlList");
            fileWriter.writeString(appPropertiesPath, content);
        }
    }

    private void markVersion() {
        // Delegates to SpringVersionMigrator with 3.2. It runs before the optional schema walk, so
        // a failure here also skips that walk.
        springVersionMigrator.migrateSpringVersion("3.2");
    }
}
