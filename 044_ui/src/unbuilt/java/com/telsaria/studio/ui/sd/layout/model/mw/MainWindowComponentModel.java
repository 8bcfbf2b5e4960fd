/*
 * Appends main-window components under a main namespace prefix, which is declared on the file's
 * root tag on first use with a URI derived from the platform's major.minor version. On platform
 * 7.0 and later no namespace is used and the tag is added without a prefix.
 */
package com.telsaria.studio.ui.sd.layout.model.mw;

import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.StudioXml;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.util.CubaXmlUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlTag;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class MainWindowComponentModel extends ComponentModel {
    public static final String XMLNS = "xmlns:main";

    @Override
    protected XmlTag appendChild(XmlTag parent) {
        String xmlns = appendMainXmlns(parent);
        // A blank result, from platform 7.0+ or a missing root tag, gives a plain unprefixed tag.
        if (StringUtils.isBlank(xmlns)) {
            return CubaXmlUtil.addSubTag(parent, getXmlName());
        }

        return CubaXmlUtil.addSubTag(parent, xmlns, getXmlName());
    }

    @Nullable
    private String appendMainXmlns(XmlTag parent) {
        Project project = parent.getProject();
        if (PlatformVersion.platform_7_0_plus(project)) {
            return null;
        }
        XmlTag root = CubaXmlUtil.getFileRootTag(parent);
        if (root == null)
            return null;
        String xmlns = root.getAttributeValue(XMLNS);
        if (StringUtils.isBlank(xmlns)) {
            String version = PlatformVersion.getVersion(project);
            xmlns = StudioXml.getMainNamespace(PlatformVersion.getMajorMinor(version));
            root.setAttribute(XMLNS, xmlns);
        }
        return xmlns;
    }
}
