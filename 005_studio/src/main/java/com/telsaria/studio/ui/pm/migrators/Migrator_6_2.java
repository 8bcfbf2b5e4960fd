/*
 * Upgrades a project to platform version 6.2 in three steps run by migrate. First it pins
 * gradleVersion in build.gradle to 2.13 and regenerates the Gradle wrapper. Next it moves web.xml
 * files to the 3.0 servlet schema with async support. Last, it makes sure the core app properties
 * hold a key for security token encryption. The web.xml work runs in two passes: WebXmlVisitor
 * walks each module's web directory to rewrite schema locations, the version attribute and
 * app_servlet, and then updateListenerAndFilterInWebXml adds the websocket initializer listener
 * and async support on the filter in two known web.xml paths.
 */
package com.telsaria.studio.ui.pm.migrators;

import com.google.common.base.Throwables;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.appprops.CoreAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.WebAppPropertiesLoader;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.ConsolePanel;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.practicalxml.DomUtil;
import net.sf.practicalxml.xpath.XPathWrapper;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Migrator_6_2 implements Migrator {
    /**
     * Listener class that updateListenerAndFilterInWebXml looks for and, when absent, registers;
     * matching is by the exact text of listener-class.
     */
    private static final String JSR_356_WEB_SOCKET_INITIALIZER = "com.vaadin.server.communication.JSR356WebsocketInitializer";

    private final Messages msg;
    private final ConsolePanel console;

    private final Project project;
    private final FileProc fileProc;
    private final WebAppPropertiesLoader webAppPropertiesLoader;
    private final CoreAppPropertiesLoader coreAppPropertiesLoader;
    private final ProjectControl projectControl;

    public Migrator_6_2(Messages msg, ConsolePanel console, Project project, FileProc fileProc,
                        WebAppPropertiesLoader webAppPropertiesLoader,
                        CoreAppPropertiesLoader coreAppPropertiesLoader, ProjectControl projectControl) {
        this.msg = msg;
        this.console = console;
        this.project = project;
        this.fileProc = fileProc;
        this.webAppPropertiesLoader = webAppPropertiesLoader;
        this.coreAppPropertiesLoader = coreAppPropertiesLoader;
        this.projectControl = projectControl;
    }

    @Override
    public String getTargetVersion() {
        return "6.2";
    }

    @Override
    public String getDescription() {
        return msg.get("migration_6_2.description");
    }

    @Override
    public Map<String, Boolean> getOptions() {
        return Collections.emptyMap();
    }

    @Override
    public boolean migrate(String newVersion, Map<String, Boolean> options) {
        // Steps run in a fixed order and an exception ends the run at the failing step; files
        // written by earlier steps stay as written, and false is returned after the root cause is
        // shown on the console.
        try {
            updateBuildGradle();

            updateWebXml();

            updateAppProperties();

            return true;
        } catch (Exception e) {
            console.println("Error migrating to " + newVersion);
            console.printlnHtml(StudioUtils.truncateStackTrace(Throwables.getRootCause(e), 20, true));
            return false;
        }
    }

    private void updateAppProperties() {
        // An existing non-blank key is kept, so running this migration again leaves the property
        // untouched; only a missing or blank value leads to generating one.
        String keyForSecurityTokenEncryption = coreAppPropertiesLoader.getProperty("cuba.keyForSecurityTokenEncryption");

        if (StringUtils.isBlank(keyForSecurityTokenEncryption)) {
            // Sixteen characters drawn from letters and digits, with SecureRandom as the
            // randomness source.
            keyForSecurityTokenEncryption = RandomStringUtils.random(16, 0, 0, true, true, null, new SecureRandom());
            // The value is escaped by Java string rules before the properties loader saves it.
            keyForSecurityTokenEncryption = StringEscapeUtils.escapeJava(keyForSecurityTokenEncryption);

            coreAppPropertiesLoader.setPropertyAndSave(
                    "cuba.keyForSecurityTokenEncryption",
                    keyForSecurityTokenEncryption, null
            );
        }
    }

    private void updateBuildGradle() {
        String gradleVersion = "2.13";

        Path buildGradlePath = project.files().getBuildGradle();
        String contents = StudioFiles.readString(buildGradlePath);

        // Group 1 keeps the key, spacing and opening quote, and group 4 keeps the closing quote;
        // group 2 is a dotted version with at least one dot, so gradleVersion = '2.10' becomes
        // gradleVersion = '2.13' while a bare '2' is not matched; every occurrence in the file is
        // replaced.
        Pattern versionPattern = Pattern.compile("(\\bgradleVersion\\s*?=\\s*?['\"])(\\d+(\\.\\d+)+)(['\"])");
        Matcher matcher = versionPattern.matcher(contents);
        contents = matcher.replaceAll("$1" +gradleVersion + "$4");

        // Written back unconditionally, then the wrapper is regenerated and the project model
        // records the new version, so both agree with build.gradle.
        fileProc.writeString(buildGradlePath, contents);

        projectControl.createGradleWrapper();
        project.setGradleVersion(gradleVersion);
    }

    private void updateWebXml() throws IOException {
        // Each module's web directory is walked recursively, and modules without one are skipped;
        // files named web.xml, in any letter case, get the schema, version and app_servlet
        // updates.
        for (Module module : project.getModules()) {
            Path webPath = module.getWebPath();
            if (Files.exists(webPath))
                Files.walkFileTree(webPath, new WebXmlVisitor(fileProc, project));
        }

        // Listener and filter changes come after the walk and apply only to the web.xml named by
        // the web app properties and to the single-WAR descriptor; each is parsed from disk and
        // skipped if it doesn't exist.
        updateListenerAndFilterInWebXml(webAppPropertiesLoader.getWebXmlPath());

        updateListenerAndFilterInWebXml(Paths.get(project.getPath(), "modules/web/web/WEB-INF/single-war-web.xml"));
    }

    @SuppressWarnings("ConstantConditions")
    private void updateListenerAndFilterInWebXml(Path webXmlPath) {
        if (!Files.exists(webXmlPath)) {
            return;
        }

        Document webXmlDoc = StudioXml.parse(webXmlPath);
        Element rootElem = webXmlDoc.getDocumentElement();

        // Set whenever the document is modified; the file is rewritten only when this is true, so
        // an already migrated web.xml is left as is.
        boolean toWrite = false;

        boolean listenerAlreadyExist = false;

        // firstListenerElem - to insert new listener element before existing
        Element firstListenerElem = null;

        // find listener element
        for (Element listenerElem : DomUtil.getChildren(rootElem, "listener")) {
            // The first listener is recorded before the class check, so the insertion point is
            // known whether the match comes later or never; the loop stops at the first listener
            // whose listener-class text equals the initializer.
            if (firstListenerElem == null) {
                firstListenerElem = listenerElem;
            }

            Element listenerClassElem = DomUtil.getChild(listenerElem, "listener-class");
            if (listenerClassElem == null) {
                continue;
            }

            String listenerClassValue = DomUtil.getText(listenerClassElem);
            if (Objects.equals(listenerClassValue, JSR_356_WEB_SOCKET_INITIALIZER)) {
                listenerAlreadyExist = true;
                break;
            }
        }

        // insert new listener element
        if (!listenerAlreadyExist) {
            // Placed before the first existing listener, or appended as the last child of the root
            // when there are no listeners, with a single listener-class child.
            Element listenerElem = webXmlDoc.createElement("listener");
            if (firstListenerElem != null) {
                rootElem.insertBefore(listenerElem, firstListenerElem);
            } else {
                rootElem.appendChild(listenerElem);
            }

            Element listenerClassElem = DomUtil.appendChild(listenerElem, "listener-class");
            DomUtil.setText(listenerClassElem, JSR_356_WEB_SOCKET_INITIALIZER);

            toWrite = true;
        }

        // cuba filter
        Element cubaFilterElem = new XPathWrapper("/:web-app/:filter[:filter-class='com.telsaria.cuba.web.sys.CubaHttpFilter']")
                .bindDefaultNamespace("http://java.sun.com/xml/ns/javaee")
                .evaluateAsElement(webXmlDoc);

        // Only a filter whose filter-class is CubaHttpFilter, looked up with the javaee namespace
        // bound as default, is touched; if none is found this part makes no change.
        if (cubaFilterElem != null) {
            Element asyncSupportedElem = DomUtil.getChild(cubaFilterElem, "async-supported");
            if (asyncSupportedElem == null) {
                asyncSupportedElem = DomUtil.appendChild(cubaFilterElem, "async-supported");
            }

            // Boolean.valueOf treats anything but true in any letter case as false, including the
            // empty text of a freshly appended element, so a new element or a value such as no is
            // set to true.
            if (!Boolean.valueOf(DomUtil.getText(asyncSupportedElem))) {
                DomUtil.setText(asyncSupportedElem, "true");

                toWrite = true;
            }
        }

        if (toWrite) {
            // Serialized through StudioXml.print with the project, replacing the whole file.
            fileProc.writeString(webXmlPath, StudioXml.print(webXmlDoc, project));
        }
    }

    /**
     * File visitor used by updateWebXml; it always continues the walk, and it only reads and
     * rewrites files named web.xml, writing back through the given FileProc.
     */
    public static class WebXmlVisitor extends SimpleFileVisitor<Path> {

        private FileProc fileProc;
        private Project project;

        public WebXmlVisitor(FileProc fileProc, Project project) {
            this.fileProc = fileProc;
            this.project = project;
        }

        @Override
        public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
            String fileName = path.getFileName().toString();

            if ("web.xml".equalsIgnoreCase(fileName)) {
                String webXmlSource = StudioFiles.readString(path);
                // The schema location is fixed on the raw text first; a change there alone is
                // enough to rewrite the file.
                String processedWebXmlSource = updateSchemaVersion(webXmlSource);

                boolean toWrite = !Objects.equals(webXmlSource, processedWebXmlSource);

                // Parsing the already updated text means the printed document carries the new
                // schema location.
                Document document = StudioXml.parseSafe(processedWebXmlSource, "web-app");
                Element rootElem = document.getDocumentElement();

                // ensure version
                String version = rootElem.getAttribute("version");
                // Any value other than exactly 3.0, including a missing attribute, which DOM reads
                // as an empty string, is set to 3.0.
                if (!Objects.equals(version, "3.0")) {
                    rootElem.setAttribute("version", "3.0");

                    toWrite = true;
                }

                // ensure app_servlet async-supported
                Element servletElem = new XPathWrapper("/:web-app/:servlet[:servlet-name='app_servlet']")
                        .bindDefaultNamespace("http://java.sun.com/xml/ns/javaee")
                        .evaluateAsElement(document);
                if (servletElem != null) {
                    Element asyncSupportedElem = DomUtil.getChild(servletElem, "async-supported");
                    // Unlike the filter check, the text is trimmed and compared case-sensitively,
                    // so True or a missing element leads to setting it to true.
                    if (asyncSupportedElem == null || !"true".equals(StringUtils.trim(DomUtil.getText(asyncSupportedElem)))) {
                        toWrite = true;

                        if (asyncSupportedElem == null) {
                            asyncSupportedElem = DomUtil.appendChild(servletElem, "async-supported");
                        }

                        DomUtil.setText(asyncSupportedElem, "true");
                    }
                }

                if (toWrite) {
                    fileProc.writeString(path, StudioXml.print(document, project));
                }
            }
            return FileVisitResult.CONTINUE;
        }

        private String updateSchemaVersion(String webXmlSource) {
            // Replaces any web-app_N_M.xsd location in the javaee namespace, e.g. web-app_2_5.xsd
            // becomes web-app_3_0.xsd; a location already at 3_0 is replaced by itself, so the
            // caller sees no change.
            Pattern versionPattern = Pattern.compile("(?:http://java.sun.com/xml/ns/javaee/web-app_(?:\\d+_\\d+)\\.xsd)");
            Matcher matcher = versionPattern.matcher(webXmlSource);
            return matcher.replaceAll("http://java.sun.com/xml/ns/javaee/web-app_3_0.xsd");
        }
    }
}
