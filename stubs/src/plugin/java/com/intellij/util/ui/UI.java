// Stand-in for IntelliJ's com.intellij.util.ui.UI (not in kotlin-compiler): the panel factory that puts a
// component with its label and comment into a panel, or such panels into a grid.
package com.intellij.util.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import com.intellij.openapi.ui.panel.ComponentPanelBuilder;

public class UI {
    public static class PanelFactory {
        public static ComponentPanelBuilder panel(JComponent component) {
            return new ComponentPanelBuilder(component);
        }

        public static PanelGridBuilder grid() {
            return new PanelGridBuilder();
        }
    }

    /** Rows of label / component / comment, one per added builder. */
    public static class PanelGridBuilder {
        private final JPanel panel = new JPanel(new GridBagLayout());
        private int row;

        public PanelGridBuilder add(ComponentPanelBuilder builder) {
            builder.addToGrid(panel, row++);
            return this;
        }

        public JPanel createPanel() {
            GridBagConstraints filler = new GridBagConstraints();
            filler.gridy = row;
            filler.weighty = 1;
            filler.insets = new Insets(0, 0, 0, 0);
            panel.add(new JPanel(), filler);
            return panel;
        }
    }
}
