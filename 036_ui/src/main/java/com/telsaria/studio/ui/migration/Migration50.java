/*
 * Migrates a project to version 5.0 by editing two of its files in sequence. migrate first
 * rewrites web/WEB-INF/web.xml under the web module: it adds UI, UIProvider and widgetset init
 * parameters to each matching application servlet and removes the background worker listener. It
 * then inserts webcontent dependencies into build.gradle after the cuba-web dependency. web.xml is
 * written to disk before build.gradle is read, so an exception in the Gradle step leaves the
 * web.xml change in place while migrate reports failure. Each insertion uses the Groovy parser to
 * find the dependencies block in the current build text.
 */
package com.telsaria.studio.ui.migration;

import com.google.common.base.Throwables;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicates;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.common.model.base.ReportsProject;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.ui.pm.migrators.Migrator;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.sf.practicalxml.DomUtil;
import net.sf.practicalxml.xpath.XPathWrapper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Migration50 implements Migrator {

    private Messages messages;
    private Console notifier;

    private Project project;
    private FileProc fileWriter;

    private AstGenerator groovyParser;

    public Migration50(Messages messages,
                       Console notifier,
                       Project project,
                       FileProc fileWriter,
                       AstGenerator groovyParser) {
        this.messages = messages;
        this.notifier = notifier;
        this.project = project;
        this.fileWriter = fileWriter;
        this.groovyParser = groovyParser;
    }

    @Override
    public String getTargetVersion() {
        return "5.0";
    }

    @Override
    public String getDescription() {
        return messages.getMessage("migration_5_0.description");
    }

    @Override
    public Map<String, Boolean> getOptions() {
        return Collections.emptyMap();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    public boolean migrate(String version, Map<String, Boolean> params) {
        try {
            migrateWebXml();
            migrateBuildGradle();

            return true;
        } catch (Exception e) {
            notifier.println("Error migrating to " + version);
            notifier.printlnHtml(StudioUtils.truncateStackTrace(Throwables.getRootCause(e), 20, true));
            return false;
        }
    }

    private void migrateWebXml() {
        Path webXmlPath = Paths.get(project.getPath(), "modules/web/web/WEB-INF/web.xml");
        Document doc = StudioXml.parse(webXmlPath);

        // The empty prefix in the XPath is bound to the javaee namespace, so only servlets in that
        // namespace whose servlet-class equals the given class are selected; a web.xml without
        // that namespace yields no servlets and no parameters are added.
        XPathWrapper xPathWrapper = new XPathWrapper("/:web-app/:servlet[:servlet-class='com.telsaria.cuba.web.sys.CubaApplicationServlet']")
                .bindDefaultNamespace("http://java.sun.com/xml/ns/javaee");
        for (Node servlet : xPathWrapper.evaluate(doc)) {
            Element uiParam = null;
            Element uiProvider = null;
            Element widgetset = null;
            // Each init-param is classified by its param-name text; if a name repeats, the last
            // matching element is the one kept.
            for (Element initParam : DomUtil.getChildren(servlet, "init-param")) {
                if ("UI".equals(DomUtil.getChild(initParam, "param-name").getTextContent())) {
                    uiParam = initParam;
                } else if ("UIProvider".equals(DomUtil.getChild(initParam, "param-name").getTextContent())) {
                    uiProvider = initParam;
                } else if ("widgetset".equals(DomUtil.getChild(initParam, "param-name").getTextContent())) {
                    widgetset = initParam;
                }
            }

            // A missing parameter is appended as a new init-param at the end of the servlet
            // element; an existing UI or UIProvider value is left untouched and only reported.
            if (uiParam == null) {
                Element initParamElem = DomUtil.appendChild((Element) servlet, "init-param");
                DomUtil.appendChild(initParamElem, "param-name").setTextContent("UI");
                DomUtil.appendChild(initParamElem, "param-value").setTextContent("com.telsaria.cuba.web.AppUI");
            } else {
                notifier.println("[web.xml migration] UI init param exists, skipping it");
            }

            if (uiProvider == null) {
                Element initParamElem = DomUtil.appendChild((Element) servlet, "init-param");
                DomUtil.appendChild(initParamElem, "param-name").setTextContent("UIProvider");
                DomUtil.appendChild(initParamElem, "param-value").setTextContent("com.telsaria.cuba.web.sys.CubaUIProvider");
            } else {
                notifier.println("[web.xml migration] UIProvider init param exists, skipping it");
            }

            // Unlike UI and UIProvider, an existing widgetset parameter is not skipped: its
            // param-value is overwritten with the new widget set class.
            if (widgetset == null) {
                Element initParamElem = DomUtil.appendChild((Element) servlet, "init-param");
                DomUtil.appendChild(initParamElem, "param-name").setTextContent("widgetset");
                DomUtil.appendChild(initParamElem, "param-value").setTextContent("com.telsaria.cuba.web.toolkit.ui.WidgetSet");
            } else {
                Element widgetsetValue = DomUtil.getChild(widgetset, "param-value");
                widgetsetValue.setTextContent("com.telsaria.cuba.web.toolkit.ui.WidgetSet");
            }
        }
        String backgroundListenerXPath = "/:web-app/:listener[:listener-class='com.telsaria.cuba.web.gui.executors.impl.BackgroundWorkerListener']";
        Element backgroundWorker =
                new XPathWrapper(backgroundListenerXPath)
                        .bindDefaultNamespace("http://java.sun.com/xml/ns/javaee")
                        .evaluateAsElement(doc);
        // Only the element returned by evaluateAsElement is detached; a null result means no such
        // listener and nothing is removed.
        if (backgroundWorker != null) {
            backgroundWorker.getParentNode().removeChild(backgroundWorker);
        }

        // The document is printed and written back even when no servlet or listener matched.
        fileWriter.writeString(webXmlPath, StudioXml.print(doc, project));
    }

    private void migrateBuildGradle() {
        final String toolkitModule = "com.telsaria.cuba:cuba-web-toolkit:";
        final String reportsModule = "com.telsaria.reports:reports-web:";

        Path gradlePath = project.files().getBuildGradle();
        String fileContents = StudioFiles.readString(gradlePath);
        // Both insertions work on the same builder, so the reports insertion sees the toolkit line
        // already added.
        StringBuilder sb = new StringBuilder(fileContents);

        // The leading newline and eight spaces put the new dependency on its own line, indented
        // like the surrounding block.
        addWebContent(sb, toolkitModule, "\n        webcontent(\"com.telsaria.cuba:cuba-web-toolkit:$cubaVersion:web@zip\")");

        boolean hasReports = hasReportsProject();
        // Reports web content is only added when some base project of the project is a
        // ReportsProject.
        if (hasReports) {
            addWebContent(sb, reportsModule, "\n        webcontent(\"com.telsaria.reports:reports-web:$cubaVersion:web@zip\")");
        }

        // Comparing with the original text avoids rewriting build.gradle when neither insertion
        // happened.
        if (!sb.toString().equals(fileContents)) {
            fileWriter.writeString(project.files().getBuildGradle(), sb.toString());
        }

    }

    /**
     * Scans every base project and returns on the first ReportsProject; an empty list gives false.
     */
    private boolean hasReportsProject() {
        for (BaseProject baseProject : project.allBaseProjects()) {
            if (baseProject instanceof ReportsProject) {
                return true;
            }
        }

        return false;
    }

    private void addWebContent(StringBuilder sb, String moduleName, String text) {
        // The current builder text is reparsed on every call so node offsets match the text after
        // earlier insertions; only the first dependencies block found is edited.
        List<AstNode> dependenciesNodes =
                groovyParser.getRootNode(sb.toString(), "build.gradle", SourceType.GROOVY)
                        .findAll(new DependenciesBlockFilter(this));
        if (dependenciesNodes.isEmpty()) {
            return;
        }
        // 50: the block's closure
        AstNode dependenciesNode = dependenciesNodes.get(0).findChild(AstNodePredicates.type(50));

        // text is inserted after the cuba-web dependency, unless the module is already declared
        AstNode webContentNode = dependenciesNode.findChild(new TextNodeFilter("com.telsaria.cuba:cuba-web:"));
        // Both conditions must hold: the cuba-web dependency is found, and no child of the block
        // matches moduleName. For example, if the cuba-web entry ends at offset 420, text is
        // inserted at 420 and everything after it shifts right by the length of text.
        if (webContentNode != AstNode.NOT_FOUND &&
                dependenciesNode.findChild(new TextNodeFilter(moduleName)) == AstNode.NOT_FOUND) {
            sb.insert(webContentNode.getLocationIn(sb).getEnd(), text);
        }
    }
}
