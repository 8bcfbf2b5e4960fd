/*
 * One row of the template palette: an icon label and an expanding caption label for a
 * CommonTemplate. Selection is stored as a style name. Clicking the row calls select, which clears
 * that style from every sibling in the owner's templateList, marks this row, refreshes the owner's
 * buttons and notifies its selection listener.
 */
package com.telsaria.studio.ui.template.browse;

import com.telsaria.studio.common.model.CommonTemplate;
import com.telsaria.studio.ui.common.StudioIcon;
import com.vaadin.event.LayoutEvents;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;

class TemplateComponent extends HorizontalLayout {
    private final CommonTemplate template;
    private final Label captionLabel;

    final PaletteTemplatesLayout owner;

    TemplateComponent(PaletteTemplatesLayout owner, @Nonnull CommonTemplate template) {
        super();
        this.owner = owner;
        this.template = template;
        setWidth("100%");
        addStyleName("template-component");
        setSpacing(true);
        Label imgLabel = new Label();
        imgLabel.setCaptionAsHtml(true);
        imgLabel.addStyleName("template-icon");
        imgLabel.setSizeUndefined();
        addComponent(imgLabel);
        String templateIconStr = template.getIcon();
        if (StringUtils.isBlank(templateIconStr)) {
            imgLabel.setIcon(StudioIcon.SERVICE);
        } else {
            if (templateIconStr.startsWith(PaletteTemplatesLayout.RESOURCE_PREFIX)) {
                String iconFile = templateIconStr.substring(PaletteTemplatesLayout.RESOURCE_PREFIX.length());
                try {
                    imgLabel.setCaption(owner.resourceManager.readResource(iconFile));
                    imgLabel.addStyleName("svg-icon");
                } catch (IOException e) {
                    imgLabel.setIcon(StudioIcon.SERVICE);
                }
            } else {
                StudioIcon studioIcon = null;
                for (StudioIcon sIcon : StudioIcon.values()) {
                    if (Objects.equals(templateIconStr, sIcon.name())) {
                        studioIcon = sIcon;
                        break;
                    }
                }
                imgLabel.setIcon(studioIcon == null ? StudioIcon.SERVICE : studioIcon);
            }
        }
        captionLabel = new Label(template.getName());
        captionLabel.addStyleName("template-caption");
        addComponent(captionLabel);
        // The caption takes all spare width, so the icon keeps its own size.
        setExpandRatio(captionLabel, 1.0f);
        setComponentAlignment(captionLabel, Alignment.MIDDLE_LEFT);

        addLayoutClickListener((LayoutEvents.LayoutClickListener & Serializable) event -> select(false));
    }

    public void setLabelText(String text) {
        captionLabel.setValue(text);
    }

    /**
     * Without force, selecting an already selected row does nothing. With force, the style, button
     * states and listener call are re-applied, which editTemplate relies on after a rename.
     */
    public void select(boolean force) {
        if (isSelected() && !force) {
            return;
        }
        for (Iterator<Component> iterator = owner.templateList.iterator(); iterator.hasNext();) {
            Component next = iterator.next();
            next.removeStyleName("selected-template-component");
        }
        addStyleName("selected-template-component");
        owner.updateButtonStates(template);
        if (owner.selectionListener != null)
            owner.selectionListener.valueChange(template);
    }

    /**
     * Null-safe substring test on the style names, so any style name containing this text also
     * counts as selected.
     */
    public boolean isSelected() {
        return StringUtils.contains(getStyleName(), "selected-template-component");
    }

    public CommonTemplate getTemplate() {
        return template;
    }
}
