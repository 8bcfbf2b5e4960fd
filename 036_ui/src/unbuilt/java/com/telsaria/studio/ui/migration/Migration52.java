package com.telsaria.studio.ui.migration;

import com.google.common.base.Throwables;
import com.telsaria.studio.backend.IssueReporter;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.properties.AppProperties;
import com.telsaria.studio.backend.properties.CoreProperties;
import com.telsaria.studio.backend.properties.GlobalProperties;
import com.telsaria.studio.backend.properties.PropertiesFiles;
import com.telsaria.studio.backend.properties.WebProperties;
import com.telsaria.studio.backend.script.ScriptNode;
import com.telsaria.studio.backend.script.ScriptParser;
import com.telsaria.studio.backend.views.ViewsEditor;
import com.telsaria.studio.common.FileUtils;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.MigrationLog;
import com.telsaria.studio.common.TextRange;
import com.telsaria.studio.common.ThrowableUtils;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.issues.Issue;
import com.telsaria.studio.common.issues.Severity;
import com.telsaria.studio.common.model.AppModule;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.PortalModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ProjectModule;
import com.telsaria.studio.common.model.ScriptType;
import com.telsaria.studio.common.model.WebModule;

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

/**
 * Migration step to 5.2. It replaces the servletApi dependency, adds the webResourcesTs
 * context-param to web.xml, moves views.xml from core to global, renames connectionUrl properties
 * and optionally updates schema versions.
 */
public class Migration52 implements Migration {

    private Messages messages;
    private MigrationLog migrationLog;
    private FileProc fileWriter;
    private Project project;
    private ScriptParser scriptParser;
    private ViewsEditor viewsEditor;
    private IssueReporter issueReporter;
    private final WebProperties webProperties;
    private final AppProperties appProperties;
    private final CoreProperties coreProperties;
    private final GlobalProperties globalProperties;
    private VersionMarker versionMarker;

    private static final Logger log = LoggerFactory.getLogger(Migration52.class);

    public Migration52(Messages messages, MigrationLog migrationLog,
                       FileProc fileWriter, Project project,
                       ScriptParser scriptParser, ViewsEditor viewsEditor,
                       IssueReporter issueReporter, WebProperties webProperties,
                       AppProperties appProperties, CoreProperties coreProperties,
                       GlobalProperties globalProperties, VersionMarker versionMarker) {
        this.messages = messages;
        this.migrationLog = migrationLog;
        this.fileWriter = fileWriter;
        this.project = project;
        this.scriptParser = scriptParser;
        this.viewsEditor = viewsEditor;
        this.issueReporter = issueReporter;
        this.webProperties = webProperties;
        this.appProperties = appProperties;
        this.coreProperties = coreProperties;
        this.globalProperties = globalProperties;
        this.versionMarker = versionMarker;
    }

    @Override
    public String getVersion() {
        return "5.2";
    }

    @Override
    public String getDescription() {
        return messages.getMessage("migration_5_2.description");
    }

    @Override
    public Map<String, Boolean> getDefaultOptions() {
        Map<String, Boolean> res = new LinkedHashMap<>();
        res.put(messages.getMessage("migration_5_2.updateXsd"), true);
        return res;
    }

    /**
     * The updateXsd option must be present in options. A missing key unboxes null and throws,
     * which is caught as a failure after the earlier steps have already written their files.
     */
    @Override
    public boolean migrate(String version, Map<String, Boolean> options) {
        try {
            updateBuildGradle();
            updateWebXml();
            moveViewsXml();
            updateDataSourceConfigs();
            markVersion();

            boolean updateXml = options.get(messages.getMessage("migration_5_2.updateXsd"));
            if (updateXml) {
                updateSchemas();
            }
            return true;
        } catch (Exception e) {
            migrationLog.error("Error migrating to " + version);
            migrationLog.details(ThrowableUtils.getStackTrace(Throwables.getRootCause(e), 20, true));
            return false;
        }
    }

    private void updateBuildGradle() {
        String buildGradle = FileUtils.readFile(project.getBuild().getBuildGradle());
        StringBuilder sb = new StringBuilder(buildGradle);
        replaceServletApiVersion(sb);
        if (!sb.toString().equals(buildGradle)) {
            fileWriter.writeString(project.getBuild().getBuildGradle(), sb.toString());
        }
    }

    /**
     * Replaces the whole value expression of servletApi in place. If the variable or its value is
     * not found, a warning is logged and the buffer is unchanged.
     */
    private void replaceServletApiVersion(StringBuilder sb) {
        ScriptNode root = scriptParser.parse(sb.toString(), "build.gradle", ScriptType.GRADLE);
        ScriptNode variable = root.find(new ServletApiFinder(this));
        if (variable == ScriptNode.NONE) {
            log.warn("servletApi variable definition not found in build.gradle");
            return;
        }
        ScriptNode valueScope = variable.getBody().getNextSibling().getFirstChild();
        if (valueScope == ScriptNode.NONE) {
            log.warn("servletApi variable value not found in build.gradle");
            return;
        }
        // The range is resolved against the current buffer, so it must be computed right before
        // the replace.
        TextRange range = valueScope.getRange(sb);
        sb.replace(range.getStart(), range.getEnd(), "'org.apache.tomcat:tomcat-servlet-api:7.0.53'");
    }

    private void updateWebXml() {
        Path webXmlPath = Paths.get(project.getPath(), "modules/web/web/WEB-INF/web.xml");

        Document webXml = XmlUtils.readDocument(webXmlPath);
        String nsUri = XmlUtils.getDefaultNamespace(webXml);

        // Matches a context-param whose param-name text is webResourcesTs. The element is only
        // created when absent, so reruns add no second one.
        String selector = String.format("//:context-param[:param-name/text()='%s']", "webResourcesTs");
        Element param = new XPathWrapper(selector)
                .bindDefaultNamespace(nsUri)
                .evaluateAsElement(webXml);

        if (param == null) {
            Element rootElement = webXml.getDocumentElement();
            Element firstListener = DomUtil.getChild(rootElement, "listener");
            param = rootElement.getOwnerDocument().createElementNS(null, "context-param");
            // Per DOM, a null reference node makes insertBefore append. Without any listener, the
            // param goes to the end of the root element.
            rootElement.insertBefore(param, firstListener);

            DomUtil.appendChild(param, "description").setTextContent("Web resources version for correct caching in browser");
            DomUtil.appendChild(param, "param-name").setTextContent("webResourcesTs");
            // The placeholder is written as literal text and not expanded here.
            DomUtil.appendChild(param, "param-value").setTextContent("${webResourcesTs}");
        }

        // Written back even when the param already existed, so the file always passes through
        // XmlUtils.toXml.
        fileWriter.writeString(webXmlPath, XmlUtils.toXml(webXml, project));
    }

    /**
     * Problems are reported as issues and the method returns, so the rest of the migration
     * continues. A missing core file or an existing global file leaves both files untouched.
     */
    private void moveViewsXml() {
        Path coreViewsXml = Paths.get(project.getPath(), "modules/core/src/views.xml");
        if (!Files.exists(coreViewsXml)) {
            issueReporter.report(new Issue(
                    "Migration is incomplete",
                    "views.xml is not found in core module",
                    Severity.WARNING
            ));
            return;
        }

        Path globalViewsXml = Paths.get(project.getPath(), "modules/global/src/views.xml");
        if (Files.exists(globalViewsXml)) {
            issueReporter.report(new Issue(
                    "Migration is incomplete",
                    "views.xml already exists in global module",
                    Severity.INFO
            ));
            return;
        }

        // beforeMove must run while the file is still in core, and afterMove only after the move
        // succeeded.
        viewsEditor.beforeMove(coreViewsXml);

        try {
            Files.move(coreViewsXml, globalViewsXml);
            viewsEditor.afterMove(globalViewsXml, true);
        } catch (IOException e) {
            issueReporter.report(new Issue(
                    "Migration is incomplete",
                    "Error moving views.xml: " + e,
                    Severity.ERROR
            ));
            return;
        }

        // Properties are copied only after a successful move. The core value goes to web, app and
        // global.
        String viewsConfig = coreProperties.getProperty("cuba.viewsConfig");
        webProperties.setProperty("cuba.viewsConfig", viewsConfig, null);
        appProperties.setProperty("cuba.viewsConfig", viewsConfig, null);
        globalProperties.setProperty("cuba.viewsConfig", viewsConfig, null);
    }

    /**
     * IOException from the file walk propagates unchecked into migrate's catch block.
     */
    @SneakyThrows
    private void updateSchemas() {
        for (ProjectModule module : project.getModules()) {
            Files.walkFileTree(module.getSrcPath(), new SourceVersionVisitor(fileWriter, "5.2"));
        }
    }

    /**
     * findModule can return null for modules the project lacks. Those are skipped by
     * renameConnectionUrl. The portal module is paired with the global properties files.
     */
    private void updateDataSourceConfigs() {
        renameConnectionUrl(project.findModule(CoreModule.class), coreProperties);
        renameConnectionUrl(project.findModule(WebModule.class), webProperties);
        renameConnectionUrl(project.findModule(AppModule.class), appProperties);
        renameConnectionUrl(project.findModule(PortalModule.class), globalProperties);
    }

    private void renameConnectionUrl(@Nullable ProjectModule module, PropertiesFiles configFiles) {
        if (module == null) return;

        Path appPropertiesPath = null;
        // Stops at the first candidate file that exists. The path is null only when getFileNames
        // is empty.
        for (String appPropFile : configFiles.getFileNames()) {
            appPropertiesPath = module.resolve(appPropFile);
            if (Files.exists(appPropertiesPath)) {
                break;
            }
        }
        if (appPropertiesPath != null) {
            // The word boundaries leave cuba.connectionUrlList itself unmatched, because "L"
            // follows "Url", so a rerun does not produce cuba.connectionUrlListList.
            String content = FileUtils.readFile(appPropertiesPath)
                    .replaceAll("\\bcuba\\.connectionUrl\\b", "cuba.connectionUrlList");
            fileWriter.writeString(appPropertiesPath, content);
        }
    }

    private void markVersion() {
        versionMarker.mark("3.2");
    }
}
