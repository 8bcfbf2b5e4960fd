/*
 * Moves a project to 6.2 in three steps. It sets gradleVersion in the root build.gradle to 2.13,
 * brings web descriptors to the 3.0 schema with async support and a websocket initializer
 * listener, and fills in a core encryption key property when it is blank. Web descriptors are
 * handled in two passes: every web.xml under each module's web path goes through WebXmlUpdater,
 * then the web app's configured web.xml and single-war-web.xml get listener and filter edits here.
 * Any exception stops the remaining steps and is reported.
 */
package com.telsaria.studio.ui.migration;

import com.google.common.base.Throwables;
import com.telsaria.studio.backend.FileWriter;
import com.telsaria.studio.backend.config.AppSettings;
import com.telsaria.studio.backend.config.CoreConfig;
import com.telsaria.studio.common.DefaultMessages;
import com.telsaria.studio.common.FileContents;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.XmlDocuments;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.ConsolePanel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import net.sf.practicalxml.DomUtil;
import net.sf.practicalxml.xpath.XPathWrapper;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Migration62 implements Migration {

    /**
     * The listener class that updateWebXml adds to each descriptor it edits when the class is not
     * already registered.
     */
    private static final String websocketInitializerClass = "com.vaadin.server.communication.JSR356WebsocketInitializer";

    private final Messages messages;
    private final ConsolePanel notifications;
    private final Project project;
    private final FileWriter fileWriter;
    private final AppSettings webAppConfig;
    private final CoreConfig coreConfig;

    public Migration62(Messages messages, ConsolePanel notifications, Project project,
                       FileWriter fileWriter, AppSettings webAppConfig, CoreConfig coreConfig) {
        this.messages = messages;
        this.notifications = notifications;
        this.project = project;
        this.fileWriter = fileWriter;
        this.webAppConfig = webAppConfig;
        this.coreConfig = coreConfig;
    }

    @Override public String getVersion() {
        return "6.2";
    }

    @Override public String getDescription() {
        return messages.getMessage("migration_6_2.description");
    }

    @Override public Map<String, Boolean> getParameters() {
        return Collections.emptyMap();
    }

    @Override public boolean migrate(String version, Map<String, Boolean> options) {
        try {
            updateGradleVersion();
            updateWebModules();
            migrateSecurityTokenKey();
            return true;
        } catch (Exception ex) {
            notifications.showError("Error migrating to " + version);
            notifications.showDetails(DefaultMessages.formatException(Throwables.getRootCause(ex), 20, true));
            return false;
        }
    }

    private void migrateSecurityTokenKey() {
        String keyForSecurityToken = coreConfig.getValue("cuba.keyForSecurityTokenEncryption");
        if (StringUtils.isBlank(keyForSecurityToken)) {
            // A key is generated only when the value is missing or blank, so an existing key is
            // kept; the new one is 16 letters and digits drawn from SecureRandom.
            String key = RandomStringUtils.random(16, 0, 0, true, true, null, new SecureRandom());
            key = StringEscapeUtils.escapeJava(key);
            coreConfig.setValue("cuba.keyForSecurityTokenEncryption", key, null);
        }
    }

    private void updateGradleVersion() {
        Path buildGradle = project.getRootModule().getBuildGradle();
        String content = FileContents.read(buildGradle);

        // Group 1 is the key with its opening quote, group 2 a two-part version and group 3 the
        // closing quote. In $12.13$3, Java reads $1 followed by the literal 2.13, because there is
        // no group 12. So gradleVersion = '2.10' becomes gradleVersion = '2.13', while a
        // three-part version such as '2.12.1' does not match and is left alone.
        String updated = Pattern.compile("(\\bgradleVersion\\s*?=\\s*?['\"])(\\d+\\.\\d+)(['\"])")
                .matcher(content)
                .replaceAll("$12.13$3");

        // Written back even when nothing matched.
        fileWriter.write(buildGradle, updated);
    }

    /**
     * Lets the IOException from walkFileTree escape unchecked, so the catch in migrate reports it.
     */
    @SneakyThrows
    private void updateWebModules() {
        for (Module module : (Set<Module>) project.getModules()) {
            Path webPath = module.getWebPath();
            if (Files.exists(webPath)) {
                Files.walkFileTree(webPath, new WebXmlUpdater(fileWriter, project));
            }
        }
        // After the tree walk, the listener and filter edits go to the web app's configured
        // descriptor and then to single-war-web.xml.
        updateWebXml(webAppConfig.getWebXml());

        Path singleWarWebXmlPath = Paths.get(project.getPath(), "modules/web/web/WEB-INF/single-war-web.xml");
        updateWebXml(singleWarWebXmlPath);
    }

    private void updateWebXml(Path filePath) {
        if (!Files.exists(filePath)) //maybe single-war-web.xml
            return;
        Document document = XmlDocuments.load(filePath);
        Element webAppEl = document.getDocumentElement();
        //update listeners
        Element firstListener = null;
        boolean wsListenerFound = false;
        boolean modified = false;

        // The first listener is remembered so a new one can be placed before it; the loop stops as
        // soon as a listener-class text exactly equals the initializer class.
        for (Element listenerEl : (List<Element>) DomUtil.getChildren(webAppEl, "listener")) {
            if (firstListener == null) {
                firstListener = listenerEl;
            }
            Element listenerClassEl = DomUtil.getChild(listenerEl, "listener-class");
            if (listenerClassEl != null && Objects.equals(DomUtil.getText(listenerClassEl), websocketInitializerClass)) {
                wsListenerFound = true;
                break;
            }
        }
        if (!wsListenerFound) {
            Element newListenerEl = document.createElement("listener");
            // If the descriptor has no listener at all, the new one is appended at the end of
            // web-app.
            if (firstListener != null) {
                webAppEl.insertBefore(newListenerEl, firstListener);
            } else {
                webAppEl.appendChild(newListenerEl);
            }
            Element listenerClassEl = DomUtil.appendChild(newListenerEl, "listener-class");
            DomUtil.setText(listenerClassEl, websocketInitializerClass);
            modified = true;
        }

        //update filter
        XPathWrapper filterXpath = new XPathWrapper("/:web-app/:filter"
                + "[:filter-class='com.telsaria.cuba.web.sys.CubaHttpFilter']")
                .bindDefaultNamespace("http://java.sun.com/xml/ns/javaee");
        // Matches only a filter in the javaee namespace whose filter-class is exactly
        // CubaHttpFilter.
        Element filterEl = filterXpath.evaluateAsElement(document);
        if (filterEl != null) {
            Element asyncSupportedEl = DomUtil.getChild(filterEl, "async-supported");
            if (asyncSupportedEl == null) {
                asyncSupportedEl = DomUtil.appendChild(filterEl, "async-supported");
            }
            // Boolean.valueOf is case-insensitive and reads missing or empty text as false, so a
            // freshly appended element is always set to true and marks the file modified. Text
            // with spaces, such as " true ", also reads as false and is rewritten.
            if (!Boolean.valueOf(DomUtil.getText(asyncSupportedEl))) {
                DomUtil.setText(asyncSupportedEl, "true");
                modified = true;
            }
        }


        // Serialized and written only when a listener was added or the filter changed.
        if (modified) {
            String updatedContent = XmlDocuments.serialize(document, project);
            fileWriter.write(filePath, updatedContent);
        }
    }
}
