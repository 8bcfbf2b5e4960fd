/*
 * Base model for main-window components, writing each as an element with the main prefix. The
 * namespace URI comes from the root's xmlns:main attribute. When that is blank, it is built from
 * the project's platform version passed through getMajorMinor, or from an empty version when there
 * is no App. The result is then stored on the root for reuse.
 */
package com.telsaria.studio.ui.sd.layout.model.mw;

import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MainWindowComponentModel extends ComponentModel {

    public static final String XMLNS = "xmlns:main";

    @Override
    protected Element appendChild(Element parentEl, App app) {
        String nsUri = appendMainXmlns(parentEl, app);
        return DomUtil.appendChild(parentEl, nsUri, "main:" + getXmlName());
    }

    private String appendMainXmlns(Element element, App app) {
        Document doc = element.getOwnerDocument();
        Element rootElement = doc.getDocumentElement();
        String xmlns = rootElement.getAttribute(XMLNS);
        // Only the first element written into a document sets the attribute; later calls return
        // the stored value unchanged.
        if (StringUtils.isBlank(xmlns)) {
            String platformVersion = "";
            if (app != null) {
                Project project = app.getBean(Project.class);
                platformVersion = BaseProjectVersions.getMajorMinor(project.getBaseProjectsGroup().getPlatformVersion());
            }
            String defaultXmlns = StudioXml.getMainNamespace(platformVersion);
            rootElement.setAttribute(XMLNS, defaultXmlns);
            return defaultXmlns;
        }
        return xmlns;
    }

}
