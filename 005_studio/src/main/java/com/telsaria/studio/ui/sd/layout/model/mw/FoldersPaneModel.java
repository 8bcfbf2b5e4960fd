/*
 * Model for the FoldersPane component named foldersPane, written with the main prefix by
 * MainWindowComponentModel.
 */
package com.telsaria.studio.ui.sd.layout.model.mw;

import com.telsaria.studio.ui.sd.layout.gui.impl.mw.FoldersPane;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(classes = FoldersPane.class, name = "foldersPane")
public class FoldersPaneModel extends MainWindowComponentModel {
}
