/*
 * Callback that LayoutChecker invokes for each nested component with its qualified id.
 */
package com.telsaria.studio.ui.sd.validation;

import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;

interface ComponentVisitor {
    void visit(GuiComponent component, String containerId);
}
