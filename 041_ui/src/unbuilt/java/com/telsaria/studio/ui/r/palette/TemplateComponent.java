/*
 * Renders one template as a clickable row with an icon and its name, and keeps the palette's
 * single selection in step with it. The selection is stored as a style name on the row. Selecting
 * a row clears that style from every row in the owner's list, marks this row, updates the owner's
 * buttons and then calls the owner's selection listener, in that order.
 */
package com.telsaria.studio.ui.r.palette;

import com.telsaria.studio.common.model.Template;
import com.telsaria.studio.ui.common.TemplateIcon;
import com.vaadin.event.LayoutEvents;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;

class TemplateComponent extends HorizontalLayout {
    final PaletteTemplatesLayout owner;
    private final Template template;
    private final Label captionLabel;

    TemplateComponent(PaletteTemplatesLayout owner, @Nonnull Template template) {
        this.owner = owner;
        this.template = template;

        addStyleName("template-component");

        setSpacing(true);

        Label iconLabel = new Label();
        iconLabel.addStyleName("template-icon");
        addComponent(iconLabel);

        TemplateIcon templateIcon = null;
        // Matches the template's icon text against the enum constant names; a null or unknown icon
        // falls back to SERVICE.
        for (TemplateIcon templateIcon1 : TemplateIcon.values()) {
            if (Objects.equals(template.getIcon(), templateIcon1.name())) {
                templateIcon = templateIcon1;
                break;
            }
        }

        iconLabel.setIcon(templateIcon == null ? TemplateIcon.SERVICE : templateIcon);

        captionLabel = new Label(template.getName());
        captionLabel.addStyleName("template-caption");
        addComponent(captionLabel);
        // The caption takes all the width left after the icon.
        setExpandRatio(captionLabel, 1);
        setComponentAlignment(captionLabel, Alignment.MIDDLE_LEFT);

        // A click passes false, so clicking a row that is already selected does not notify the
        // listener again.
        addLayoutClickListener((LayoutEvents.LayoutClickListener & Serializable) clickEvent -> setSelected(false));
    }

    public void setTemplateName(String name) {
        // Changes only the shown caption; the held template object is not touched here.
        captionLabel.setValue(name);
    }

    // When programmatically is set, the selection is reapplied even if this component is already selected
    public void setSelected(boolean programmatically) {
        // With false and this row already selected, nothing changes and no listener is called.
        if (isSelected() && !programmatically) {
            return;
        }

        Iterator<Component> componentIterator = owner.templatesContent.iterator();
        while (componentIterator.hasNext()) {
            Component component = componentIterator.next();
            component.removeStyleName("selected-template-component");
        }
        addStyleName("selected-template-component");
        owner.updateButtonStates(template);
        if (owner.selectionListener != null) {
            owner.selectionListener.valueChange(template);
        }
    }

    public boolean isSelected() {
        // Substring test on the whole style string; StringUtils.contains returns false when the
        // style name is null.
        return StringUtils.contains(getStyleName(), "selected-template-component");
    }

    public Template getTemplate() {
        return template;
    }
}
