/*
 * Base model for main-window components that adds each component's XML tag under a target. Below
 * platform 7.0 it qualifies the tag with the main namespace. The namespace comes from the root
 * tag's xmlns:main attribute, which is created on first use with the namespace for the project's
 * major.minor version.
 */
package com.telsaria.studio.ui.sd.layout.model.mw;

import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.StudioXml;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlTag;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class MainWindowComponentModel extends ComponentModel {
    public static final String XMLNS = "xmlns:main";

    @Override
    protected XmlTag appendChild(final XmlTag target) {
        final String xmlns = this.appendMainXmlns(target);
        // A blank result, which comes from a 7.0+ project or a missing root tag, gives an
        // unqualified child tag.
        return StringUtils.isBlank(xmlns)
                ? CubaXmlUtil.addSubTag(target, this.getXmlName())
                : CubaXmlUtil.addSubTag(target, xmlns, this.getXmlName());
    }

    @Nullable
    private String appendMainXmlns(final XmlTag tag) {
        final Project project = tag.getProject();
        if (PlatformVersion.platform_7_0_plus(project)) {
            return null;
        }
        final XmlTag rootTag = CubaXmlUtil.getFileRootTag(tag);
        if (rootTag == null) {
            return null;
        }
        final String tagNs = rootTag.getAttributeValue(MainWindowComponentModel.XMLNS);
        // Once the attribute has been set here, later calls find it and return it unchanged.
        if (StringUtils.isBlank(tagNs)) {
            final String version = PlatformVersion.getMajorMinorNN(PlatformVersion.getVersion(project));
            final String mainNamespace = StudioXml.getMainNamespace(version);
            rootTag.setAttribute(MainWindowComponentModel.XMLNS, mainNamespace);
            return mainNamespace;
        }
        return tagNs;
    }
}
