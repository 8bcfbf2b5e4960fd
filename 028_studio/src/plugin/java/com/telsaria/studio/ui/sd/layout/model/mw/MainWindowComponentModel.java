/*
 * Model for main-window components, whose tag gets a main namespace prefix on older platform
 * versions. On platform 7.0 and later no namespace is used and the tag is added plainly. Otherwise
 * the root tag's existing declaration is reused, or one derived from the project version is
 * declared.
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
        String version = appendMainXmlns(parent);

        // A null namespace (platform 7.0 or later, or no root tag) or a blank one falls back to an
        // unprefixed tag.
        if (StringUtils.isBlank(version)) {
            return CubaXmlUtil.addSubTag(parent, getXmlName());
        } else {
            return CubaXmlUtil.addSubTag(parent, version, getXmlName());
        }
    }

    @Nullable
    private String appendMainXmlns(XmlTag parent) {
        Project project = parent.getProject();
        if (PlatformVersion.platform_7_0_plus(project)) {
            return null;
        } else {
            XmlTag rootTag = CubaXmlUtil.getFileRootTag(parent);
            if (rootTag == null) {
                return null;
            } else {
                String version = rootTag.getAttributeValue(XMLNS);
                // Only a missing or blank declaration is filled in; an existing one is kept as it
                // is.
                if (StringUtils.isBlank(version)) {
                    String mainNamespace = StudioXml.getMainNamespace(PlatformVersion.getMajorMinorNN(PlatformVersion.getVersion(project)));
                    rootTag.setAttribute(XMLNS, mainNamespace);
                    return mainNamespace;
                }
                return version;
            }
        }
    }
}
