/*
 * Kinds of navigation target for composite-component line markers, each pairing a gutter icon with
 * the title text that createLineMarker hands to SimpleLineMarker.create.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.composite

import com.telsaria.studio.intellij.CubaIcons
import com.intellij.icons.AllIcons
import javax.swing.Icon

internal enum class Type(val icon: Icon, val title: String) {
    DESCRIPTOR(AllIcons.FileTypes.Xml, "Navigate to component descriptor"),
    CONFIGURATION(CubaIcons.Nodes.JSF_COMPONENT, "Navigate to component configuration"),
    CLASS(AllIcons.Nodes.Class, "Navigate to component class"),
    LOADER(AllIcons.Nodes.Deploy, "Navigate to component loader"),
    LINK(AllIcons.Nodes.Tag, "Navigate to inner component")
}
