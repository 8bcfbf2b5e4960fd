/*
 * Performs the 6.2 project upgrade in three stages that migrate runs in order: the Gradle version
 * in the root build.gradle is set to 2.13, web.xml files are updated, and a token encryption key
 * is generated when the core properties lack one. The first exception stops the remaining stages,
 * is logged through console with its root cause, and makes migrate return false, while earlier
 * writes remain. The web updates walk each module's web directory with WebXmlVisitor, then add the
 * websocket listener and async filter support to the portal web.xml and the single-war web.xml.
 */
package com.telsaria.studio.ui.pm.migrators;

import com.google.common.base.Throwables;
import com.telsaria.studio.backend.DeploymentService;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.ExceptionFormatter;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.ConsolePanel;
import com.telsaria.studio.backend.appprops.AppProperties;
import com.telsaria.studio.backend.appprops.AppSettings;
import com.telsaria.studio.backend.pm.ProjectManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import net.sf.practicalxml.DomUtil;
import net.sf.practicalxml.xpath.XPathWrapper;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Migration62 implements Migrator {

    /**
     * The listener class that addWebsocketListener looks for, and inserts when it is absent.
     */
    private static final String WEBSOCKET_INITIALIZER_CLASS = "com.vaadin.server.communication.JSR356WebsocketInitializer";

    private final Messages messages;
    private final ConsolePanel console;
    private final Project project;
    private final DeploymentService sourceWriter;
    private final AppProperties portalAppProps;
    private final AppSettings coreAppProps;
    private final ProjectManager projectGradleHelper;

    public Migration62(Messages messages,
                       ConsolePanel console,
                       Project project,
                       DeploymentService sourceWriter,
                       AppProperties portalAppProps,
                       AppSettings coreAppProps,
                       ProjectManager projectGradleHelper) {
        this.messages = messages;
        this.console = console;
        this.project = project;
        this.sourceWriter = sourceWriter;
        this.portalAppProps = portalAppProps;
        this.coreAppProps = coreAppProps;
        this.projectGradleHelper = projectGradleHelper;
    }

    @Override
    public String getVersion() {
        return "6.2";
    }

    @Override
    public String getDescription() {
        return messages.getMessage("migration_6_2.description");
    }

    @Override
    public Map<String, Boolean> getOptions() {
        return Collections.emptyMap();
    }

    @Override
    public boolean migrate(String version, Map<String, Boolean> options) {
        try {
            upgradeGradleVersion();
            upgradeWebModules();
            migrateSecurityKey();
            return true;

        } catch (Exception e) {
            console.appendError("Error migrating to " + version);
            console.appendText(ExceptionFormatter.format(Throwables.getRootCause(e), 20, true));
            return false;
        }
    }

    private void migrateSecurityKey() {
        // A key that is present and not blank is kept; only a missing or blank one is replaced.
        if (StringUtils.isBlank(coreAppProps.getProperty("cuba.keyForSecurityTokenEncryption"))) {
            // Sixteen random letters and digits drawn from a SecureRandom, then Java-escaped
            // before being stored.
            String newSecurityKey = StringEscapeUtils.escapeJava(
                    RandomStringUtils.random(16, 0, 0, true, true, null, new SecureRandom()));
            coreAppProps.setProperty("cuba.keyForSecurityTokenEncryption", newSecurityKey, null);
        }
    }

    private void upgradeGradleVersion() {
        String newVersion = "2.13";
        Path buildGradle = project.getRootModule().getBuildGradle();
        String content = StudioFiles.readString(buildGradle);
        // The text is rewritten in memory and written once; the project manager is refreshed after
        // the write, and the project model is then given the new version.
        String updated = upgradeVersionInBuildGradle(newVersion, content);
        sourceWriter.writeFile(buildGradle, updated);
        projectGradleHelper.refresh();
        project.setGradleVersion(newVersion);
    }

    private String upgradeVersionInBuildGradle(String newVersion, String content) {
        // Keeps the prefix and closing quote through $1 and $4 and swaps the number, so
        // gradleVersion = '2.12.1' becomes gradleVersion = '2.13'. The number needs at least one
        // dot, so gradleVersion = '3' is not matched, and every match in the file is replaced.
        return Pattern.compile("(\\bgradleVersion\\s*?=\\s*?['\"])(\\d+(\\.\\d+)+)(['\"])")
                .matcher(content)
                .replaceAll("$1" + newVersion + "$4");
    }

    @SneakyThrows
    private void upgradeWebModules() {
        for (Module module : project.getModules()) {
            Path webModuleDir = module.getWebPath();
            // Modules without an existing web directory are skipped.
            if (Files.exists(webModuleDir)) {
                Files.walkFileTree(webModuleDir, new WebXmlVisitor(sourceWriter, project));
            }
        }

        // single war
        addWebsocketListener(portalAppProps.getWebXmlPath());
        // Resolved under the project path; the call below returns at once when this file is
        // absent.
        Path singleWarWebXml = Paths.get(project.getPath(), "modules/web/web/WEB-INF/single-war-web.xml");
        addWebsocketListener(singleWarWebXml);
    }

    private void addWebsocketListener(Path webXml) {
        if (!Files.exists(webXml)) {
            return;
        }

        Document document = StudioXml.readDocument(webXml);
        Element rootElement = document.getDocumentElement();

        // Set by either change below; the file is written only when it is true.
        boolean modified = false;

        boolean jsr356ListenerExists = false;
        Element firstListener = null;
        // Records the first listener for placement, and stops as soon as a listener with the
        // websocket class is found.
        for (Element listener : DomUtil.getChildren(rootElement, "listener")) {
            if (firstListener == null)
                firstListener = listener;

            Element listenerClass = DomUtil.getChild(listener, "listener-class");
            if (listenerClass != null && Objects.equals(DomUtil.getText(listenerClass), WEBSOCKET_INITIALIZER_CLASS)) {
                jsr356ListenerExists = true;
                break;
            }
        }

        if (!jsr356ListenerExists) {
            Element newListener = document.createElement("listener");
            // The new listener goes before the first existing listener, or at the end of the root
            // element when there is none.
            if (firstListener != null) {
                rootElement.insertBefore(newListener, firstListener);
            } else {
                rootElement.appendChild(newListener);
            }

            Element listenerClass = DomUtil.appendChild(newListener, "listener-class");
            DomUtil.setText(listenerClass, WEBSOCKET_INITIALIZER_CLASS);
            modified = true;
        }

        // Selects the CubaHttpFilter filter element, with the default namespace bound to the Java
        // EE namespace; a document using another default namespace yields no element, and the
        // filter step is skipped.
        XPathWrapper filterXpath = new XPathWrapper("/:web-app/:filter[:filter-class='com.telsaria.cuba.web.sys.CubaHttpFilter']")
                .bindDefaultNamespace("http://java.sun.com/xml/ns/javaee");

        Element filterElement = filterXpath.evaluateAsElement(document);
        if (filterElement != null) {
            Element asyncSupported = DomUtil.getChild(filterElement, "async-supported");
            if (asyncSupported == null) {
                asyncSupported = DomUtil.appendChild(filterElement, "async-supported");
            }

            // Boolean.valueOf is true only for the text true, ignoring case, so a new empty
            // element or one reading false is set to true, while an existing true leaves modified
            // unchanged.
            boolean asyncValue = Boolean.valueOf(DomUtil.getText(asyncSupported));
            if (!asyncValue) {
                DomUtil.setText(asyncSupported, "true");
                modified = true;
            }
        }

        if (modified) {
            sourceWriter.writeFile(webXml, StudioXml.writeToString(document, project));
        }
    }

}
