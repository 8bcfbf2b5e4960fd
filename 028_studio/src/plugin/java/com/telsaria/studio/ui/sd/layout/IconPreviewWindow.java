/*
 * Modal window that previews one icon, with an OK button that closes it. A Font Awesome icon is
 * shown side by side in five labels styled from 12px to 28px. Any other resource is shown once. If
 * the icon has no resource, or building the preview throws, a warning label is shown instead, with
 * the exception message appended when there is one.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.telsaria.studio.ui.sd.layout.model.IconInfo;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

import javax.annotation.Nullable;

public class IconPreviewWindow extends StudioWindow {

    public IconPreviewWindow(IconInfo iconInfo) {
        setCaption(MainResourceBundle.message("IconPreview.iconPreview"));
        setWidth(450, Sizeable.Unit.PIXELS);
        // Height is left undefined so the window grows to fit the preview or the warning.
        setHeightUndefined();
        setResizable(false);
        setModal(true);

        VerticalLayout rootLayout = new VerticalLayout();
        rootLayout.setMargin(true);
        rootLayout.setSpacing(true);

        setContent(rootLayout);
        // Content is filled before the button row is added, so the icon or warning sits above OK.
        initContentLayout(rootLayout, iconInfo);

        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setSpacing(true);

        rootLayout.addComponent(buttonsLayout);
        rootLayout.setComponentAlignment(buttonsLayout, Alignment.BOTTOM_RIGHT);

        Button closeButton = new StudioButton(MainResourceBundle.message(MainResourceBundle.Common.OK));
        closeButton.setWidthUndefined();
        closeButton.addClickListener((Button.ClickListener & Serializable)
                event -> close());
        buttonsLayout.addComponent(closeButton);
    }

    /**
     * Exceptions from getResource or from building the labels are caught here. A bad icon then
     * shows a warning instead of stopping the window from being built.
     */
    private void initContentLayout(VerticalLayout contentLayout, IconInfo iconInfo) {
        try {
            Resource iconResource = iconInfo.getResource();
            if (iconResource != null) {
                if (iconResource instanceof FontAwesome) {
                    HorizontalLayout horizontalLayout = new HorizontalLayout();
                    horizontalLayout.setSpacing(true);
                    contentLayout.addComponent(horizontalLayout);
                    contentLayout.setComponentAlignment(horizontalLayout, Alignment.MIDDLE_CENTER);

                    // The same resource goes into each label; only the style name changes the
                    // displayed size.
                    createAndPutIconLabel(iconResource, "icon-preview-12px", horizontalLayout);
                    createAndPutIconLabel(iconResource, "icon-preview-16px", horizontalLayout);
                    createAndPutIconLabel(iconResource, "icon-preview-20px", horizontalLayout);
                    createAndPutIconLabel(iconResource, "icon-preview-24px", horizontalLayout);
                    createAndPutIconLabel(iconResource, "icon-preview-28px", horizontalLayout);
                } else {
                    createAndPutIconLabel(iconResource, null, contentLayout);
                }
            } else {
                createAndPutWarnLabel(null, contentLayout);
            }
        } catch (Exception e) {
            createAndPutWarnLabel(e, contentLayout);
        }

    }

    /**
     * The exception message is appended to the localized text with no separator. ex is null when
     * the icon simply has no resource.
     */
    private void createAndPutWarnLabel(@Nullable Throwable ex, AbstractOrderedLayout contentLayout) {
        Label warnLabel = new Label();
        warnLabel.setSizeUndefined();
        String warnText = MainResourceBundle.message("IconPreview.iconCannotDisplayed");
        if (ex != null) {
            warnText += ex.getMessage();
        }

        warnLabel.setValue(warnText);
        contentLayout.addComponent(warnLabel);
        contentLayout.setComponentAlignment(warnLabel, Alignment.TOP_LEFT);
    }

    /**
     * iconStyleName is null for non-font icons. setStyleName then replaces any styles, so only
     * "icon-preview" remains.
     */
    private void createAndPutIconLabel(Resource iconResource, String iconStyleName, AbstractOrderedLayout contentLayout) {
        Label iconLabel = new Label();
        iconLabel.setStyleName(iconStyleName);
        iconLabel.addStyleName("icon-preview");

        iconLabel.setSizeUndefined();
        iconLabel.setIcon(iconResource);

        contentLayout.addComponent(iconLabel);
        contentLayout.setComponentAlignment(iconLabel, Alignment.BOTTOM_CENTER);
    }
}
