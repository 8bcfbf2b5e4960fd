/*
 * Lays out the editor as a horizontal split. The left 68% holds the RootComponent inside a
 * light-background panel. The right part holds a HIERARCHY caption above the editor tools, which
 * take the remaining height. Whenever the client reports a new split position, the root is marked
 * dirty so it is sent to the client again.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.sd.layout.model.RootLayoutModel;
import com.vaadin.server.PaintTarget;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Label;
import com.vaadin.ui.LegacyComponent;
import com.vaadin.ui.VerticalLayout;

import java.util.Map;

public class VisualDesigner extends CustomComponent {
    private VerticalLayout layout = new VerticalLayout();
    private VisualSplitPanel split;

    public VisualDesigner(RootComponent root, EditorTools tools, RootLayoutModel model) {
        setStyleName("visual-designer");
        setHeight("100%");

        layout.setStyleName("visual-designer-layout");
        layout.setHeight("100%");
        setCompositionRoot(layout);

        split = new VisualSplitPanel(root);
        layout.addComponent(split);
        // An expand ratio of 1 lets the split fill the full-height layout.
        layout.setExpandRatio(split, 1);

        StudioPanel wysiwyg = new StudioPanel();
        wysiwyg.setSizeFull();
        VerticalLayout wysiwygLayout = new VerticalLayout();
        wysiwygLayout.setSizeFull();
        wysiwyg.setContent(wysiwygLayout);
        wysiwyg.setStyleName("wysiwyg-root-layout");
        wysiwyg.addStyleName("light-bg");

        wysiwyg.addComponent(root);
        // The root is sized full, so it fills the panel's content area on the canvas side.
        root.setSizeFull();
        split.setFirstComponent(wysiwyg);

        Label hierarchyLabel = new Label();
        hierarchyLabel.setStyleName("caption-of-split-panel");
        hierarchyLabel.setWidthUndefined();
        hierarchyLabel.setValue("HIERARCHY");
        hierarchyLabel.setWidth(100, Unit.PERCENTAGE);
        VerticalLayout hierarchyLayout = new VerticalLayout();

        hierarchyLayout.setHeight("100%");
        hierarchyLayout.addComponent(hierarchyLabel);
        hierarchyLayout.addComponent(tools);
        // The tools take all the height left below the caption.
        hierarchyLayout.setExpandRatio(tools, 1f);

        split.setSecondComponent(hierarchyLayout);
        // The canvas gets 68 percent of the width and the hierarchy side gets the remaining 32.
        split.setSplitPosition(68, Unit.PERCENTAGE);
    }

    class VisualSplitPanel extends HorizontalSplitPanel implements LegacyComponent {
        private RootComponent root;

        public VisualSplitPanel(RootComponent root) {
            super();
            this.root = root;
            setStyleName("vaadineditor");
        }

        @Override
        public void paintContent(PaintTarget target) {
        }

        @Override
        public void changeVariables(Object source, Map<String, Object> variables) {
            // Only a position change is acted on; any other client variables are ignored.
            if (variables.containsKey("position")) {
                // The client tells us where the split handle was dragged
                root.markAsDirty();
            }
        }
    }
}
