/*
 * Upgrades a project to version 6.2 in three ordered steps: it sets gradleVersion in the root
 * build file, moves web.xml descriptors to Servlet 3.0 with async support and the JSR-356
 * websocket listener, and generates a security token key when none is set. The web.xml work has
 * two parts: a WebXmlVisitor walk over every module's web directory, then listener and filter
 * edits in the core web.xml and the single-war descriptor. The first exception stops the run and
 * is written to the console panel, and earlier writes stay in place.
 */
package com.telsaria.studio.ui.migration;

import com.google.common.base.Throwables;
import com.telsaria.studio.backend.FileService;
import com.telsaria.studio.backend.properties.AppPropertiesLoader;
import com.telsaria.studio.backend.properties.WebAppPropertiesLoader;
import com.telsaria.studio.common.CaptionFormatter;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.XmlParser;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.ConsolePanel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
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

    private static final String JSR356_INITIALIZER = "com.vaadin.server.communication.JSR356WebsocketInitializer";

    private final Messages messages;

    private final ConsolePanel reporter;

    private final Project project;

    private final FileService fileStore;

    private final WebAppPropertiesLoader coreProperties;
    private final AppPropertiesLoader appProperties;

    public Migration62(Messages messages, ConsolePanel reporter, Project project, FileService fileStore, WebAppPropertiesLoader coreProperties, AppPropertiesLoader appProperties) {
        this.messages = messages;
        this.reporter = reporter;
        this.project = project;
        this.fileStore = fileStore;
        this.coreProperties = coreProperties;
        this.appProperties = appProperties;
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
    public boolean migrate(String baseVersion, Map<String, Boolean> parameters) {
        try {
            updateGradleVersion();
            migrateWebApps();
            generateSecurityTokenKey();
            return true;
        } catch (Exception e) {
            reporter.write("Error migrating to " + baseVersion);
            reporter.writeLine(CaptionFormatter.format(Throwables.getRootCause(e), 20, true));
            return false;
        }
    }

    /**
     * A key is created only when the property is missing or whitespace-only, so an existing key is
     * kept. The new key has 16 alphanumeric characters drawn with SecureRandom and goes through
     * Java escaping before it is stored in the app properties.
     */
    private void generateSecurityTokenKey() {
        String keyForSecurityTokenEncryption = appProperties.getValue("cuba.keyForSecurityTokenEncryption");

        if (StringUtils.isBlank(keyForSecurityTokenEncryption)) {
            String randomKey = RandomStringUtils.random(16, 0, 0, true, true, null, new SecureRandom());
            randomKey = StringEscapeUtils.escapeJava(randomKey);
            appProperties.setValue("cuba.keyForSecurityTokenEncryption", randomKey, null);
        }
    }

    private void updateGradleVersion() {
        Path buildGradlePath = project.getBaseProject().getBuildGradle();
        String contents = FileUtils2.readText(buildGradlePath);

        // Group 1 captures gradleVersion, the equals sign and the opening quote, and group 2 a
        // two-part version. Because the closing quote must follow directly, a three-part value
        // such as 2.10.1 does not match and is left as it is.
        Pattern pattern = Pattern.compile("(\\bgradleVersion\\s*?=\\s*?['\"])(\\d+\\.\\d+)(['\"])");
        Matcher matcher = pattern.matcher(contents);
        // With only three groups, $12 reads as group 1 followed by the literal 2, so gradleVersion
        // = '2.10' becomes gradleVersion = '2.13'. The file is written even when nothing matched.
        contents = matcher.replaceAll("$12.13$3");

        fileStore.write(buildGradlePath, contents);
    }

    /**
     * SneakyThrows lets the IOException from walkFileTree propagate unchecked, and the catch in
     * migrate reports it.
     */
    @SneakyThrows
    private void migrateWebApps() {
        for (Module module : project.getModules()) {
            Path webPath = module.getWebPath();
            // Modules without an existing web directory are skipped.
            if (Files.exists(webPath)) {
                Files.walkFileTree(webPath, new WebXmlVisitor(fileStore, project));
            }
        }
        addWebsocketListener(coreProperties.getWebXmlPath());
        // Both descriptor paths are passed whether or not they exist; addWebsocketListener returns
        // early for a missing file.
        addWebsocketListener(Paths.get(project.getPath(), "modules/web/web/WEB-INF/single-war-web.xml"));
    }

    private void addWebsocketListener(Path coreWebXmlPath) {
        if (!Files.exists(coreWebXmlPath)) {
            return;
        }
        Document webXmlDoc = XmlParser.parse(coreWebXmlPath);

        Element rootElem = webXmlDoc.getDocumentElement();

        // The first listener element becomes the insertion point, so the new listener goes ahead
        // of every existing listener; if there are none, it is appended to the root.
        Element insertBefore = null;
        boolean changed = false;
        boolean upgradeListenerExists = false;
        for (Element listenerElem : DomUtil.getChildren(rootElem, "listener")) {
            if (insertBefore == null) {
                insertBefore = listenerElem;
            }
            Element listenerClassElem = DomUtil.getChild(listenerElem, "listener-class");
            if (listenerClassElem != null && Objects.equals(DomUtil.getText(listenerClassElem), JSR356_INITIALIZER)) {
                upgradeListenerExists = true;
                // Once the initializer is found, no insertion happens, so the remaining listeners
                // need not be scanned.
                break;
            }
        }

        if (!upgradeListenerExists) {
            Element listenerElem = webXmlDoc.createElement("listener");
            if (insertBefore != null) {
                rootElem.insertBefore(listenerElem, insertBefore);
            } else {
                rootElem.appendChild(listenerElem);
            }

            Element listenerClassElem = DomUtil.appendChild(listenerElem, "listener-class");
            DomUtil.setText(listenerClassElem, JSR356_INITIALIZER);
            changed = true;
        }

        // The default namespace is bound to the Java EE namespace, so the filter is found only in
        // descriptors that use that namespace; otherwise the filter step is skipped.
        Element cubaHttpFilterElem = new XPathWrapper(
                "/:web-app/:filter[:filter-class='com.telsaria.cuba.web.sys.CubaHttpFilter']")
                .bindDefaultNamespace("http://java.sun.com/xml/ns/javaee")
                .evaluateAsElement(webXmlDoc);
        if (cubaHttpFilterElem != null) {
            Element asyncSupportedElem = DomUtil.getChild(cubaHttpFilterElem, "async-supported");
            if (asyncSupportedElem == null) {
                asyncSupportedElem = DomUtil.appendChild(cubaHttpFilterElem, "async-supported");
            }
            // Boolean.valueOf accepts true in any letter case, so TRUE is kept, while an empty or
            // padded value is overwritten with true.
            if (!Boolean.valueOf(DomUtil.getText(asyncSupportedElem))) {
                DomUtil.setText(asyncSupportedElem, "true");
                changed = true;
            }
        }

        // The document is serialized and written only when a listener was added or the filter flag
        // changed.
        if (changed) {
            fileStore.write(coreWebXmlPath, XmlParser.serialize(webXmlDoc, project));
        }
    }
}
