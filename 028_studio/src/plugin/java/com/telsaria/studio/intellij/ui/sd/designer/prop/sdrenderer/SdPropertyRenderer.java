/*
 * Serves as the base for property table cell renderers. Each renderer wraps itself in a
 * BorderLayout panel that it returns as the cell component, so subclasses can add widgets around
 * the text. getInheritanceStyleColor picks the text color shared by the concrete renderers.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdrenderer;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.intellij.ui.CubaColor;
import com.telsaria.studio.intellij.ui.ptable.PTableCellRenderer;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.telsaria.studio.ui.sd.layout.gui.impl.Inheritable;
import com.intellij.ui.components.JBPanel;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SdPropertyRenderer extends PTableCellRenderer {

    private final JPanel myPanel = new JBPanel(new BorderLayout());

    public SdPropertyRenderer() {
        // The renderer sits in the center; subclasses add other parts around it through
        // getContentPanel.
        myPanel.add(this, BorderLayout.CENTER);
    }

    public JPanel getContentPanel() {
        return myPanel;
    }

    @Override
    public Component getTableCellRendererComponent(@NotNull JTable table, @NotNull Object value, boolean selected, boolean hasFocus, int row, int column) {
        // The superclass configures this renderer first; its resulting colors are then copied to
        // the panel so the wrapper matches the cell.
        super.getTableCellRendererComponent(table, value, selected, hasFocus, row, column);

        myPanel.setForeground(getForeground());
        myPanel.setBackground(getBackground());
        return myPanel;
    }

    @Nullable
    protected Color getInheritanceStyleColor(@NotNull SdPropertyItem propertyItem) {
        com.vaadin.ui.Component component = propertyItem.getComponent();

        if (component instanceof Inheritable) {
            String property = propertyItem.getProperty().getProperty();
            InheritanceState state = ((Inheritable) component).getInheritanceMap().get(property);
            // Inheritance state wins over editability: a PARENT property is green even when it is
            // not editable, and other states fall through to the editability check.
            if (state == InheritanceState.PARENT) {
                return CubaColor.GREEN;
            } else if (state == InheritanceState.MODIFIED) {
                return CubaColor.YELLOW;
            }
        }
        if (!propertyItem.isEditable()) {
            return UIUtil.getInactiveTextColor();
        }
        // Null means no override color.
        return null;
    }
}
