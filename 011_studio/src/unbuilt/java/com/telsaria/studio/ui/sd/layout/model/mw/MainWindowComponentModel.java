/*
 * Writes main window components as elements with a "main:" prefix, following the same scheme as
 * chart components. The namespace comes from the xmlns:main attribute on the document root. When
 * that is blank, it is derived from the project's platform version (empty without a project) and
 * stored on the root, so every later element reuses it.
 */
package com.telsaria.studio.ui.sd.layout.model.mw;

import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.common.XmlParser;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class MainWindowComponentModel extends ComponentModel {
    public static final String XMLNS = "xmlns:main";

    @Override
    protected Element appendChild(Element parent, App project) {
        return DomUtil.appendChild(parent, appendMainXmlns(parent, project), "main:" + getXmlName());
    }

    /**
     * The returned namespace is the one appendChild uses for the new element.
     */
    private String appendMainXmlns(Element element, App project) {
        Element rootElement = element.getOwnerDocument().getDocumentElement();
        String mainXmlns = rootElement.getAttribute(XMLNS);
        if (StringUtils.isBlank(mainXmlns)) {
            String platformVersion = "";
            if (project != null) {
                Project metaProject = project.getBean(Project.class);
                platformVersion = ProjectGroups.formatPlatformVersion(metaProject.getBaseProjectsGroup().getPlatformVersion());
            }
            mainXmlns = XmlParser.getMainWindowNamespace(platformVersion);
            rootElement.setAttribute(XMLNS, mainXmlns);
        }

        return mainXmlns;
    }
}
