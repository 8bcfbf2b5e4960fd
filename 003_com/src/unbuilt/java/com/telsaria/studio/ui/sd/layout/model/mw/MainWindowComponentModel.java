/*
 * Writes main-window components as elements with a "main:" prefix. Before creating the element, it
 * declares the main namespace on the document root once, taking the URI from the project's
 * platform version when an App is given and from an empty version otherwise.
 */
package com.telsaria.studio.ui.sd.layout.model.mw;

import com.telsaria.studio.backend.pm.ProjectGroups;
import com.telsaria.studio.common.R;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class MainWindowComponentModel extends ComponentModel {
    /**
     * Root attribute checked to tell whether the main namespace has already been declared.
     */
    public static final String XMLNS = "xmlns:main";

    @Override
    protected Element appendChild(Element root, App app) {
        return DomUtil.appendChild(root, appendMainXmlns(root, app), "main:" + getXmlName());
    }

    private String appendMainXmlns(Element root, App app) {
        Element documentElement = root.getOwnerDocument().getDocumentElement();
        // An existing non-blank declaration is reused, so only the first call decides the URI.
        String xmlns = documentElement.getAttribute(XMLNS);
        if (StringUtils.isBlank(xmlns)) {
            String platformVersion = "";
            if (app != null) {
                platformVersion = ProjectGroups.platformNamespace(app.get(Project.class).getBaseProjectsGroup().getPlatformVersion());
            }
            xmlns = R.mainNamespace(platformVersion);
            documentElement.setAttribute(XMLNS, xmlns);
        }
        return xmlns;
    }
}
