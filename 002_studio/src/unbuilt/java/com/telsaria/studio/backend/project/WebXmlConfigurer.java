/*
 * Updates the web module's web.xml at modules/web/web/WEB-INF/web.xml. When
 * VersionUtils.isAfter62Snapshot is false for the base projects group, the app_servlet element
 * gets UI and UIProvider init params if they are missing, and its widgetset param value is set.
 * Web toolkit projects also get a webResourcesTs context param if missing. Lookups use XPath with
 * the document's default namespace bound to the empty prefix. The serialized document is always
 * written back, even when nothing changed; only a missing file stops the write, with a warning.
 */
package com.telsaria.studio.backend.project;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.telsaria.studio.common.XmlDocuments;
import com.telsaria.studio.common.model.module.AppModule;

import net.sf.practicalxml.DomUtil;
import net.sf.practicalxml.xpath.XPathWrapper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class WebXmlConfigurer {
    /**
     * Gives access to the project, the log and the fileManager.
     */
    final ProjectUpdater context;

    WebXmlConfigurer(ProjectUpdater context) {
        this.context = context;
    }

    public static final String GWT_WIDGET_SET = "com.telsaria.cuba.toolkit.gwt.WidgetSet";
    /**
     * Widget set written when the project has neither a web toolkit nor a charts base project.
     */
    public static final String CUBA_WIDGET_SET = "com.telsaria.cuba.web.toolkit.ui.WidgetSet";
    /**
     * Widget set written when a base project named "charts" is present and there is no web
     * toolkit.
     */
    public static final String CHARTS_WIDGET_SET = "com.telsaria.charts.web.toolkit.ui.ChartsWidgetSet";

    public void configure() {
        Path webXmlFile = Paths.get(context.project.getPath(), "modules", "web", "web", "WEB-INF", "web.xml");

        if (!Files.exists(webXmlFile)) {
            context.log.warn("Web module's web.xml not found");
            return;
        }

        Document webDoc = XmlDocuments.read(webXmlFile);
        Element mainServlet = findServlet(webDoc, "app_servlet");

        // When true, every app_servlet change below is skipped; only the context param step can
        // still run.
        boolean isCubaGroup = VersionUtils.isAfter62Snapshot(context.project.getBaseProjectsGroup());
        if (findWidgetSetParam(mainServlet, "UI") == null && !isCubaGroup) {
            addInitParam("UI class", "UI", "com.telsaria.cuba.web.AppUI", mainServlet);
        }

        if (findWidgetSetParam(mainServlet, "UIProvider") == null && !isCubaGroup) {
            addInitParam("UIProvider class", "UIProvider", "com.telsaria.cuba.web.sys.CubaUIProvider", mainServlet);
        }

        // Chooses in order: web toolkit, then charts, then default. For example, root package
        // com.acme with a web toolkit gives com.acme.web.toolkit.ui.AppWidgetSet.
        if (!isCubaGroup) {
            if (context.project.isWebToolkit()) {
                setWidgetSet(mainServlet, context.project.getRootPackage() + ".web.toolkit.ui.AppWidgetSet");
            } else if (hasOwnBaseProject("charts")) {
                setWidgetSet(mainServlet, CHARTS_WIDGET_SET);
            } else {
                setWidgetSet(mainServlet, CUBA_WIDGET_SET);
            }
        }

        // The value is written as the literal text ${webResourcesTs}.
        if (context.project.isWebToolkit() && findContextParam(webDoc, "webResourcesTs") == null) {
            addContextParam(webDoc, "Web resources version for correct caching in browser", "webResourcesTs", "${webResourcesTs}");
        }

        context.fileManager.write(webXmlFile, XmlDocuments.serialize(webDoc, context.project));
    }

    /**
     * Returns null when no match exists. For example, "webResourcesTs" gives
     * //:context-param[:param-name/text()='webResourcesTs'].
     */
    private Element findContextParam(Document doc, String paramName) {
        String namespace = XmlDocuments.getNamespace(doc);

        String xPath = String.format("//:context-param[:param-name/text()='%s']", paramName);

        XPathWrapper wrapper = new XPathWrapper(xPath).bindDefaultNamespace(namespace);
        return wrapper.evaluateAsElement(doc);
    }

    /**
     * Inserts before the first listener child of the root. With no listener, insertBefore gets
     * null and appends at the end. The new children take the root's namespace.
     */
    private Element addContextParam(Document doc, String description, String name, String value) {
        Element root = doc.getDocumentElement();
        Node marker = DomUtil.getChild(root, "listener");

        Element contextParam = doc.getDocumentElement().getOwnerDocument().createElementNS(root.getNamespaceURI(), "context-param");
        root.insertBefore(contextParam, marker);
        DomUtil.appendChildInheritNamespace(contextParam, "description").setTextContent(description);
        DomUtil.appendChildInheritNamespace(contextParam, "param-name").setTextContent(name);
        DomUtil.appendChildInheritNamespace(contextParam, "param-value").setTextContent(value);
        return contextParam;
    }

    /**
     * Despite its name, this finds an init-param of any name. The path starts with //, so it
     * searches the whole document for app_servlet, not only below the given node, and it binds
     * that node's namespace.
     */
    private Element findWidgetSetParam(Node doc, String paramName) {
        String xPath = String.format("//:servlet[:servlet-name/text()='app_servlet']/:init-param[:param-name/text()='%s']", paramName);

        XPathWrapper wrapper = new XPathWrapper(xPath).bindDefaultNamespace(doc.getNamespaceURI());
        return wrapper
                .evaluateAsElement(doc);
    }

    private Element findServlet(Document doc, String name) {
        String namespace = XmlDocuments.getNamespace(doc);
        String xPath = String.format("//:servlet[:servlet-name/text()='%s']", name);
        XPathWrapper wrapper = new XPathWrapper(xPath).bindDefaultNamespace(namespace);
        return wrapper.evaluateAsElement(doc);
    }

    /**
     * Appends at the end of the servlet, with children in the order description, param-name,
     * param-value.
     */
    private Element addInitParam(String description, String name, String value, Element servlet) {
        Element initParam = DomUtil.appendChild(servlet, "init-param");
        DomUtil.appendChild(initParam, "description").setTextContent(description);
        DomUtil.appendChild(initParam, "param-name").setTextContent(name);
        DomUtil.appendChild(initParam, "param-value").setTextContent(value);
        return initParam;
    }

    /**
     * Only changes an existing widgetset param that has a param-value; if either is missing,
     * nothing is added.
     */
    private void setWidgetSet(Node servlet, String className) {
        Element widgetSetParam = findWidgetSetParam(servlet, "widgetset");
        if (widgetSetParam != null) {
            Element value = DomUtil.getChild(widgetSetParam, "param-value");
            if (value != null) {
                value.setTextContent(className);
            }
        }
    }

    /**
     * Exact, case-sensitive match on module name over the project's own base projects.
     */
    private boolean hasOwnBaseProject(String name) {
        for (AppModule module : context.project.getOwnBaseProjects()) {
            if (name.equals(module.getName())) {
                return true;
            }
        }
        return false;
    }
}
