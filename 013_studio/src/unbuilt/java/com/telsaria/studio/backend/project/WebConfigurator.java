/*
 * Updates the web module's WEB-INF/web.xml, using the project, log and file manager held by the
 * ProjectUpdater context. When the servlet named app_servlet exists and the platform check at
 * isAfter62Snapshot is false, it adds any missing UI and UIProvider init-params and rewrites the
 * widgetset param value. Separately, for web-toolkit projects on a platform above 5.1, it adds the
 * webResourcesTs context-param if absent. The document is then printed and written back, whether
 * or not anything changed.
 */
package com.telsaria.studio.backend.project;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.sf.practicalxml.DomUtil;
import net.sf.practicalxml.xpath.XPathWrapper;

import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.project.BaseProject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class WebConfigurator {

    /**
     * Supplies project, log and fileManager for every step here.
     */
    final ProjectUpdater context;

    public static final String CUBA_WIDGET_SET = "com.telsaria.cuba.web.toolkit.ui.WidgetSet";

    public static final String LEGACY_WIDGET_SET = "com.telsaria.cuba.toolkit.gwt.WidgetSet";

    public static final String CHARTS_WIDGET_SET = "com.telsaria.charts.web.toolkit.ui.ChartsWidgetSet";

    WebConfigurator(ProjectUpdater ctx) {
        this.context = ctx;
    }

    public void configureWebXml() {
        Path xmlPath = Paths.get(context.project.getPath())
                .resolve("modules").resolve("web").resolve("web")
                .resolve("WEB-INF").resolve("web.xml");
        // A missing web.xml only logs a warning; nothing is created.
        if (!Files.exists(xmlPath)) {
            context.log.warn("Web module's web.xml not found");
            return;
        }

        Document document = StudioXml.parse(xmlPath);

        // Must stay equal to the name hard-coded in findInitParam, which searches only this
        // servlet.
        final String servletName = "app_servlet";

        Element servlet = findServlet(document, servletName);

        // Above 6.2, the UI, UIProvider and widgetset params are never touched, nor without the
        // servlet.
        boolean isPlatform6 = VersionUtils.isAfter62Snapshot(context.project.getBaseProjectsGroup());

        if (!isPlatform6 && servlet != null) {
            Element uiParam = findInitParam(servlet, "UI");

            if (uiParam == null) {
                addInitParam("UI class", "UI", "com.telsaria.cuba.web.AppUI", servlet);
            }

            Element uiProviderParam = findInitParam(servlet, "UIProvider");

            if (uiProviderParam == null) {
                addInitParam("UIProvider class", "UIProvider", "com.telsaria.cuba.web.sys.CubaUIProvider", servlet);
            }

            if (context.project.isWebToolkit()) {
                // With root package "com.acme.app" this yields
                // "com.acme.app.web.toolkit.ui.AppWidgetSet".
                String widgetSet = context.project.getRootPackage() + ".web.toolkit.ui.AppWidgetSet";
                setWidgetSet(servlet, widgetSet);
            } else {
                // A base project named exactly "charts" selects the charts widget set; otherwise
                // the standard one is used.
                if (hasBaseProject("charts")) {
                    setWidgetSet(servlet, CHARTS_WIDGET_SET);
                } else {
                    setWidgetSet(servlet, CUBA_WIDGET_SET);
                }
            }
        }

        // Independent of the servlet branch above, so it runs even when app_servlet is absent.
        if (VersionUtils.isPlatformAboveFive1(context.project.getBaseProjectsGroup())){
            if (context.project.isWebToolkit()) {
                Element webResourcesTsParam = findContextParam(document, "webResourcesTs");
                if (webResourcesTsParam == null) {
                    addContextParam(document,
                            "Web resources version for correct caching in browser",
                            "webResourcesTs",
                            "${webResourcesTs}");
                }
            }
        }

        // Written on every run that reaches here, even when no element was added or changed.
        context.fileManager.writeFile(xmlPath, StudioXml.print(document, context.project));
    }

    private Element findContextParam(Document document, String paramName) {
        String defaultNs = StudioXml.getDefaultNamespace(document);

        // The empty prefix in the XPath is bound to the document's default namespace, so a
        // namespaced web.xml still matches.
        String xpath = String.format("//:context-param[:param-name/text()='%s']", paramName);

        return new XPathWrapper(xpath)
                .bindDefaultNamespace(defaultNs)
                .evaluateAsElement(document);
    }

    private Element addContextParam(Document document, String description, String paramName, String paramValue) {
        Element webApp = document.getDocumentElement();

        // The new element goes before the first <listener>; with none, insertBefore with null
        // appends it at the end, as the DOM standard requires.
        Element listener = DomUtil.getChild(webApp, "listener");

        Element contextParam = webApp.getOwnerDocument().createElementNS(webApp.getNamespaceURI(), "context-param");
        // Created in the root's namespace so that findContextParam's namespace-bound XPath finds
        // it on later runs.
        webApp.insertBefore(contextParam, listener);

        DomUtil.appendChild(contextParam, "description").setTextContent(description);
        DomUtil.appendChild(contextParam, "param-name").setTextContent(paramName);
        DomUtil.appendChild(contextParam, "param-value").setTextContent(paramValue);

        return contextParam;
    }

    private Element findInitParam(Node servlet, String paramName) {
        String servletName = "app_servlet";

        String ns = servlet.getNamespaceURI();

        // The leading "//" searches the whole document from its root, so the node passed in only
        // supplies the namespace; the servlet matched is always app_servlet.
        return new XPathWrapper(String.format("//:servlet[:servlet-name/text()='%s']/:init-param[:param-name/text()='%s']",
                servletName, paramName))
                .bindDefaultNamespace(ns)
                .evaluateAsElement(servlet);
    }

    /**
     * Returns the first servlet with that name, or null.
     */
    private Element findServlet(Document document, String servletName) {
        String ns = StudioXml.getDefaultNamespace(document);

        return new XPathWrapper(String.format("//:servlet[:servlet-name/text()='%s']", servletName))
                .bindDefaultNamespace(ns)
                .evaluateAsElement(document);
    }

    /**
     * Appends description, param-name and param-value in that order at the end of the servlet
     * element.
     */
    private Element addInitParam(String description, String paramName, String paramValue, Element servlet) {
        Element uiParam = DomUtil.appendChild(servlet, "init-param");
        DomUtil.appendChild(uiParam, "description").setTextContent(description);
        DomUtil.appendChild(uiParam, "param-name").setTextContent(paramName);
        DomUtil.appendChild(uiParam, "param-value").setTextContent(paramValue);

        return uiParam;
    }

    /**
     * Only an existing widgetset param with a param-value child is updated; if either is missing,
     * nothing is added.
     */
    private void setWidgetSet(Node servlet, String widgetSet) {
        Element widgetsetParam = findInitParam(servlet, "widgetset");
        if (widgetsetParam != null) {
            Element widgetSetValue = DomUtil.getChild(widgetsetParam, "param-value");
            if (widgetSetValue != null) {
                widgetSetValue.setTextContent(widgetSet);
            }
        }
    }

    /**
     * Names compare exactly, so the case must match.
     */
    private boolean hasBaseProject(String projectName) {
        for (BaseProject baseProject : context.project.getBaseProjects()) {
            if (projectName.equals(baseProject.getName())) {
                return true;
            }
        }

        return false;
    }
}
