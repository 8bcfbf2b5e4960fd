package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.ui.sd.layout.components.ComponentIcon;
import com.vaadin.ui.Button;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.themes.ValoTheme;

import java.util.List;

/**
 * One group of the component palette (containers, components, charts, ...): a caption button that
 * folds and unfolds the group's icons, and the ComponentPaletteContent that holds them. Dragging an
 * icon out is handled by the drop handlers of the designer, so the box keeps no reference to the
 * designer, the palette or the event engine it is created with.
 */
public class ComponentPaletteGroupBox extends VerticalLayout {

    private final Button captionButton;
    private final ComponentPaletteContent content = new ComponentPaletteContent();

    public ComponentPaletteGroupBox(String caption, ScreenLayoutDesigner designer, ComponentPalette palette,
                                    EventEngine eventEngine) {
        setStyleName("component-palette-group");
        setWidth(100, Unit.PERCENTAGE);

        captionButton = new Button(caption);
        captionButton.addStyleName(ValoTheme.BUTTON_LINK);
        captionButton.addClickListener(event -> content.setVisible(!content.isVisible()));

        addComponent(captionButton);
        addComponent(content);
    }

    /**
     * Shows exactly the given icons, unfolded. A group without icons is hidden as a whole.
     */
    public void search(List<ComponentIcon> icons) {
        content.removeAllComponents();
        for (ComponentIcon icon : icons) {
            content.addComponent(icon);
        }
        content.setVisible(true);
        setVisible(!icons.isEmpty());
    }

    /**
     * Folds the group: only its caption stays visible.
     */
    public void hideComponents() {
        content.setVisible(false);
    }
}
