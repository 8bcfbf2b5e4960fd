/*
 * Edits the web toolkit module's AppWidgetSet.gwt.xml by adding or removing <inherits name="..."/>
 * entries. The file path comes from the project's root package, and the project, log and file
 * manager come from the ProjectUpdater context. Each public method quietly returns, logging at
 * info level where a path is known, when the module or the file is missing. Each operation parses
 * the file afresh and writes it back through the file manager.
 */
package com.telsaria.studio.backend.project;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.annotation.Nullable;

import net.sf.practicalxml.DomUtil;

import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.WebToolkitModule;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class WidgetSetDescriptor {

    /**
     * Compared against the name attribute of each <inherits> element.
     */
    public static final String CHARTS_WIDGET_SET = "com.telsaria.charts.web.toolkit.ui.ChartsWidgetSet";

    final ProjectUpdater context;

    WidgetSetDescriptor(ProjectUpdater ctx) {
        this.context = ctx;
    }

    /**
     * Adding is skipped on platforms where isAfter62Snapshot is true, but removal still runs
     * there. The file is written only when an element is actually added or removed.
     */
    public void setChartsInherited(boolean inherited) {
        if (inherited && VersionUtils.isAfter62Snapshot(context.project.getBaseProjectsGroup()))
            return;

        WebToolkitModule webModule = context.project.findModule(WebToolkitModule.class);
        if (webModule == null)
            return;

        // Dots become "//", so root package "com.acme" gives
        // "com//acme/web/toolkit/ui/AppWidgetSet.gwt.xml", which is then passed to the module's
        // resolveSrcPath.
        String widgetSetPath = context.project.getRootPackage().replace(".", "//") + "/web/toolkit/ui/AppWidgetSet.gwt.xml";
        Path descriptor = webModule.resolveSrcPath(widgetSetPath);

        if (!Files.exists(descriptor)) {
            context.log.info("Widget set descriptor at path {} not found", descriptor);
            return;
        }

        Document document = StudioXml.parse(descriptor);
        Element module = document.getDocumentElement();

        // Only direct children of the root <module> are checked; the first one with the charts
        // name is taken.
        List<Element> inherits = DomUtil.getChildren(module, "inherits");
        Element chartsSet = null;
        for (Element inheritTag : inherits) {
            if (CHARTS_WIDGET_SET.equals(inheritTag.getAttribute("name"))) {
                chartsSet = inheritTag;
                break;
            }
        }

        // Added only when absent, so repeated calls do not create duplicates.
        if (inherited && (chartsSet == null)) {
            Element inherit = document.createElement("inherits");

            inherit.setAttribute("name", CHARTS_WIDGET_SET);

            module.appendChild(inherit);

            context.fileManager.writeFile(descriptor, StudioXml.print(document, context.project));
        } else if (!inherited && chartsSet != null) {
            module.removeChild(chartsSet);

            context.fileManager.writeFile(descriptor, StudioXml.print(document, context.project));
        }
    }

    public void addInheritedWidgetSet(String widgetSetName) {
        Path descriptor = descriptorPath();
        if (descriptor == null)
            return;

        if (!Files.exists(descriptor)) {
            context.log.info("Widget set descriptor at path {} not found", descriptor);
            return;
        }

        Document document = StudioXml.parse(descriptor);
        Element module = document.getDocumentElement();

        List<Element> inherits = DomUtil.getChildren(module, "inherits");

        // An exact, case-sensitive match on the name attribute marks the widget set as already
        // present, and the file is left unwritten.
        boolean add = true;
        for (Element inheritTag : inherits) {
            if (widgetSetName.equals(inheritTag.getAttribute("name"))) {
                context.log.info("Widget set with name {} already inherited", widgetSetName);
                add = false;
                break;
            }
        }

        // The new element is appended after all existing children of <module>.
        if (add) {
            Element inherit = document.createElement("inherits");

            inherit.setAttribute("name", widgetSetName);

            module.appendChild(inherit);

            context.fileManager.writeFile(descriptor, StudioXml.print(document, context.project));
        }
    }

    /**
     * Removes the first <inherits> with that name, if any.
     */
    public void removeInheritedWidgetSet(String widgetSetName) {
        Path descriptor = descriptorPath();
        if (descriptor == null)
            return;

        if (!Files.exists(descriptor)) {
            context.log.info("Widget set descriptor at path {} not found", descriptor);
            return;
        }

        Document document = StudioXml.parse(descriptor);
        Element module = document.getDocumentElement();

        List<Element> inherits = DomUtil.getChildren(module, "inherits");
        for (Element inheritTag : inherits) {
            if (widgetSetName.equals(inheritTag.getAttribute("name"))) {
                module.removeChild(inheritTag);
                break;
            }
        }

        // Written even when no match was found.
        context.fileManager.writeFile(descriptor, StudioXml.print(document, context.project));
    }

    /**
     * Null when the project has no web toolkit module. The path is built the same way as in
     * setChartsInherited, and whether the file exists is left to the caller.
     */
    @Nullable
    protected Path descriptorPath() {
        WebToolkitModule webModule = context.project.findModule(WebToolkitModule.class);
        if (webModule == null)
            return null;

        String widgetSetPath = context.project.getRootPackage().replace(".", "//") + "/web/toolkit/ui/AppWidgetSet.gwt.xml";
        return webModule.resolveSrcPath(widgetSetPath);
    }
}
