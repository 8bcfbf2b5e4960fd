/*
 * Shows one XML view tag as a leaf in the project tree. Its label is the tag's name attribute, its
 * icon is the platform XML tag icon, and its location text is a bundle message. Navigation opens
 * the config editor or the XML source, depending on a utility flag.
 */
package com.telsaria.studio.intellij.ui.cubatree.datamodel;

import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.intellij.ui.view.config.ConfigEditorProvider;
import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.nodes.BasePsiNode;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.PlatformIcons;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubaEntityViewTreeNode extends BasePsiNode<XmlTag> {

    public CubaEntityViewTreeNode(Project project, XmlTag value, ViewSettings viewSettings) {
        super(project, value, viewSettings);
        XmlAttribute nameAttribute = value.getAttribute("name");
        // myName is read once here and is null when the tag has no name attribute, while the shown
        // label is read again on each update.
        myName = nameAttribute == null ? null : nameAttribute.getValue();
    }

    @Nullable
    @Override
    protected Collection<AbstractTreeNode> getChildrenImpl() {
        // Views have no children, so the node is always a leaf.
        return Collections.emptyList();
    }

    @Override
    protected void updateImpl(@NotNull PresentationData data) {
        // Reading PSI needs read access, hence ReadAction; after a rename, the new name appears on
        // the next update.
        data.setPresentableText(
                ReadAction.compute(() -> getValue().getAttributeValue("name"))
        );
        data.setIcon(PlatformIcons.XML_TAG_ICON);
        data.setLocationString(
                CubaTreeBundle.message("DataModel.viewname")
        );
    }

    @Override
    public void navigate(boolean requestFocus) {
        // open the view in the config editor when available, otherwise in the XML source
        if (AppStudioUtils.b()) {
            // When the flag is false, the base node navigates to the tag in its XML file.
            ConfigEditorProvider.navigateToView(getValue());
        } else {
            super.navigate(requestFocus);
        }
    }
}
