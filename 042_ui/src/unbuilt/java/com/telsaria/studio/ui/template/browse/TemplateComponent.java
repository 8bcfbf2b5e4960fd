/*
 * Shows one clickable row of the template palette, with an icon and the template name. A click
 * calls select, which clears the selected style from every row in the owner's content layout,
 * marks this row, updates the owner's button states and notifies the owner's listener if one is
 * set. Selection exists only as this style name, which isSelected reads back.
 */
package com.telsaria.studio.ui.template.browse;

import com.telsaria.studio.common.model.Template;
import com.telsaria.studio.ui.common.StudioIcon;
import com.vaadin.event.LayoutEvents;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;

class TemplateComponent extends HorizontalLayout {

    private final Template template;
    private final Label caption;
    final PaletteTemplatesLayout owner;

    TemplateComponent(PaletteTemplatesLayout paletteTemplatesLayout, @Nonnull Template template) {
        super();
        this.owner = paletteTemplatesLayout;
        this.template = template;

        addStyleName("template-component");
        setSpacing(true);

        Label iconLabel = new Label();
        iconLabel.addStyleName("template-icon");
        addComponent(iconLabel);

        // The icon is the StudioIcon whose enum name equals the template's icon value. A null or
        // unmatched value falls back to SERVICE.
        Optional<StudioIcon> optionalIcon =
                Arrays.stream(StudioIcon.values()).filter(it -> Objects.equals(template.getIcon(), it.name())).findFirst();
        iconLabel.setIcon(optionalIcon.orElse(StudioIcon.SERVICE));

        caption = new Label(template.getName());
        caption.addStyleName("template-caption");
        addComponent(caption);
        setExpandRatio(caption, 1.0f);
        setComponentAlignment(caption, Alignment.MIDDLE_LEFT);

        // The intersection cast makes the click listener Serializable along with the component.
        addLayoutClickListener((LayoutEvents.LayoutClickListener & Serializable) event -> select());
    }

    /**
     * Changes only the shown label. The template reference held by this row stays the same.
     */
    public void updateCaption(String newCaption) {
        caption.setValue(newCaption);
    }

    public void select() {
        // Clearing every row first ensures that at most one row carries the selected style.
        for (Component componentItem : owner.templatesContent) {
            componentItem.removeStyleName("selected-template-component");
        }
        addStyleName("selected-template-component");
        owner.updateButtonStates(template);

        if (owner.valueListener != null) {
            owner.valueListener.valueChange(template);
        }
    }

    public boolean isSelected() {
        // Tests the selection by a substring match on the combined style name string.
        return StringUtils.contains(getStyleName(), "selected-template-component");
    }

    public Template getTemplate() {
        return template;
    }
}
