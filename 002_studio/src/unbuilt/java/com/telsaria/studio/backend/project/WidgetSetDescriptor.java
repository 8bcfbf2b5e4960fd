/*
 * Edits the AppWidgetSet.gwt.xml descriptor of the web toolkit module. The path comes from the
 * root package: com.acme gives com/acme/web/toolkit/ui/AppWidgetSet.gwt.xml, resolved against the
 * module. Each method reads the XML and adds or removes inherits elements directly under the root,
 * then saves through context.fileManager. Each returns silently when the project has no web
 * toolkit module, and logs and returns when the file is missing. setChartsEnabled and addInherit
 * write only when they changed something; removeInherit writes even when nothing matched.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.common.XmlDocuments;
import com.telsaria.studio.common.model.WebToolkitDependencies;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.annotation.Nullable;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class WidgetSetDescriptor {
    /**
     * The same charts widget set name that WebXmlConfigurer writes into web.xml.
     */
    public static final String CHARTS_WIDGET_SET = "com.telsaria.charts.web.toolkit.ui.ChartsWidgetSet";

    final ProjectUpdater context;

    WidgetSetDescriptor(ProjectUpdater context) {
        this.context = context;
    }

    /**
     * Adds the charts inherits when enabled and it is absent, or removes it when disabled and it
     * is present; otherwise the file is left unwritten.
     */
    public void setChartsEnabled(boolean enabled) {
        WebToolkitDependencies webToolkit = context.project.findModule(WebToolkitDependencies.class);
        if (webToolkit == null) {
            return;
        }

        Path widgetSetFile = webToolkit.resolve((context.project.getRootPackage().replace(".", "/") + "/web/toolkit/ui/AppWidgetSet.gwt.xml"));
        if (!Files.exists(widgetSetFile)) {
            context.log.info("Widget set descriptor at path {} not found", widgetSetFile);
            return;
        }

        Document document = XmlDocuments.read(widgetSetFile);
        Element root = document.getDocumentElement();

        // Only direct children of the root named inherits are checked.
        List<Element> inherits = DomUtil.getChildren(root, "inherits");
        Element chartsInherit = null;

        // Only the first match is kept, so disabling removes a single entry even if the name
        // appears more than once.
        for (Element inherit : inherits) {
            if (CHARTS_WIDGET_SET.equals(inherit.getAttribute("name"))) {
                chartsInherit = inherit;
                break;
            }
        }

        if (enabled && chartsInherit == null) {
            // Made with createElement, which gives the element no namespace.
            Element newInherit = document.createElement("inherits");
            newInherit.setAttribute("name", CHARTS_WIDGET_SET);
            root.appendChild(newInherit);

            context.fileManager.write(widgetSetFile, XmlDocuments.serialize(document, context.project));
        } else if (!enabled && chartsInherit != null) {
            root.removeChild(chartsInherit);

            context.fileManager.write(widgetSetFile, XmlDocuments.serialize(document, context.project));
        }
    }

    /**
     * Does nothing if an inherits with the same name attribute already exists, so repeated calls
     * add it only once.
     */
    public void addInherit(String widgetSetName) {
        Path widgetSetFile = descriptorPath();
        if (widgetSetFile == null) {
            return;
        }
        if (!Files.exists(widgetSetFile)) {
            context.log.info("Widget set descriptor at path {} not found", widgetSetFile);
            return;
        }

        Document document = XmlDocuments.read(widgetSetFile);
        Element root = document.getDocumentElement();

        List<Element> inherits = DomUtil.getChildren(root, "inherits");

        for (Element inherit : inherits) {
            if (widgetSetName.equals(inherit.getAttribute("name"))) {
                context.log.info("Widget set with name {} already inherited", widgetSetName);
                return;
            }
        }

        Element newInherit = document.createElement("inherits");
        newInherit.setAttribute("name", widgetSetName);
        root.appendChild(newInherit);

        context.fileManager.write(widgetSetFile, XmlDocuments.serialize(document, context.project));
    }

    /**
     * Removes only the first matching inherits and serializes the document even when none matched.
     */
    public void removeInherit(String widgetSetName) {
        Path widgetSetFile = descriptorPath();
        if (widgetSetFile == null) {
            return;
        }

        if (!Files.exists(widgetSetFile)) {
            context.log.info("Widget set descriptor at path {} not found", widgetSetFile);
            return;
        }

        Document document = XmlDocuments.read(widgetSetFile);
        Element root = document.getDocumentElement();

        List<Element> inherits = DomUtil.getChildren(root, "inherits");

        for (Element inherit : inherits) {
            if (widgetSetName.equals(inherit.getAttribute("name"))) {
                root.removeChild(inherit);
                break;
            }
        }

        context.fileManager.write(widgetSetFile, XmlDocuments.serialize(document, context.project));
    }

    @Nullable
    protected Path descriptorPath() {
        WebToolkitDependencies webToolkit = context.project.findModule(WebToolkitDependencies.class);
        if (webToolkit == null) {
            return null;
        }

        return webToolkit.resolve((context.project.getRootPackage().replace(".", "/") + "/web/toolkit/ui/AppWidgetSet.gwt.xml"));
    }
}
