/*
 * Folders pane shown as a plain Vaadin Label through BaseMainLabel; it sets no text and adds only
 * the runtime class name it reports.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.mw;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.ui.Label;

@VaadinComponent(Label.class)
@DisplayName("foldersPane")
public class FoldersPane extends BaseMainLabel {

    @Override
    public String getClassQualifiedName() {
        return "com.telsaria.cuba.gui.components.mainwindow.FoldersPane";
    }
}
