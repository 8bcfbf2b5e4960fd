package com.telsaria.studio.intellij;

import javax.swing.Icon;

/**
 * Node icons, loaded from the node icon directory when this class is first initialized.
 */
public class CubaIcons$Nodes {
        static public final Icon JSF_COMPONENT = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/node/node_jsf_component.svg");
        static public final Icon DATA_SOURCE = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/node/DataSource.svg");
        static public final Icon DATA_VIEW = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/node/dataView.svg");
}
