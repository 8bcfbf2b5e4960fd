/*
 * Builds a fixed-width modal window that previews one icon above a right-aligned close button. The
 * constructor sets up the window and its vertical layout, lets initContentLayout add the preview,
 * and then appends the button row, so the preview always sits above the button. A FontAwesome
 * resource is shown as a centered row of five labels, each with a different size style, and any
 * other resource is shown as one label. A missing resource, or any exception raised while reading
 * or showing it, is replaced by a localized warning label.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.model.IconItem;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

import javax.annotation.Nullable;

public class IconPreviewWindow extends StudioWindow {

    private final Messages msg;

    /**
     * The caller supplies the message source and the icon; msg is also kept for the warning label
     * that initContentLayout may add later.
     */
    public IconPreviewWindow(Messages msg, IconItem iconItem) {
        this.msg = msg;

        setCaption(msg.getMessage("IconPreview.iconPreview"));
        setWidth(450, Unit.PIXELS);
        setHeightUndefined();
        setResizable(false);
        setModal(true);

        VerticalLayout layout = new VerticalLayout();
        layout.setMargin(true);
        layout.setSpacing(true);
        setContent(layout);

        initContentLayout(layout, iconItem);

        HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.setSpacing(true);

        layout.addComponent(buttonLayout);
        layout.setComponentAlignment(buttonLayout, Alignment.BOTTOM_RIGHT);

        Button closeButton = new StudioButton(msg.getMessage(MessageKeys.CLOSE));
        closeButton.setWidthUndefined();
        // The intersection cast makes the lambda Serializable, so the listener can be serialized
        // along with the window's other components.
        closeButton.addClickListener((Button.ClickListener & Serializable) event -> close());
        buttonLayout.addComponent(closeButton);
    }

    /**
     * The try block covers both getResource and the label building, so if a label fails partway
     * through the FontAwesome row, the labels already added stay in place and the warning is added
     * after them.
     */
    private void initContentLayout(VerticalLayout layout, IconItem iconItem) {
        try {
            Resource iconResource = iconItem.getResource();

            if (iconResource != null) {
                if (iconResource instanceof FontAwesome) {
                    // special preview for font awesome
                    HorizontalLayout iconsLayout = new HorizontalLayout();
                    iconsLayout.setSpacing(true);

                    layout.addComponent(iconsLayout);
                    layout.setComponentAlignment(iconsLayout, Alignment.MIDDLE_CENTER);

                    // The style names step from 12px to 28px in 4px steps, so one glyph is shown
                    // at five sizes side by side.
                    createAndPutIconLabel(iconResource, "icon-preview-12px", iconsLayout);
                    createAndPutIconLabel(iconResource, "icon-preview-16px", iconsLayout);
                    createAndPutIconLabel(iconResource, "icon-preview-20px", iconsLayout);
                    createAndPutIconLabel(iconResource, "icon-preview-24px", iconsLayout);
                    createAndPutIconLabel(iconResource, "icon-preview-28px", iconsLayout);

                } else {
                    // No size style is given here, so the label carries only the shared
                    // icon-preview style.
                    createAndPutIconLabel(iconResource, null, layout);
                }

            } else {
                createAndPutWarnLabel(null, layout);
            }
        } catch (Exception e) {
            createAndPutWarnLabel(e, layout);
        }
    }

    /**
     * A null e means the item had no resource. Otherwise the exception's message is appended
     * directly after the localized text.
     */
    private void createAndPutWarnLabel(@Nullable Throwable e, AbstractOrderedLayout layout) {
        Label warnLabel = new Label();
        warnLabel.setSizeUndefined();

        String message = msg.getMessage("IconPreview.iconCannotDisplayed");
        if (e != null) {
            message += e.getMessage();
        }

        warnLabel.setValue(message);

        layout.addComponent(warnLabel);
        layout.setComponentAlignment(warnLabel, Alignment.TOP_LEFT);
    }

    private void createAndPutIconLabel(Resource iconResource, String style, AbstractOrderedLayout layout) {
        Label iconLabel = new Label();
        // setStyleName replaces all existing style names, so it must come before addStyleName, or
        // the shared icon-preview style would be removed.
        iconLabel.setStyleName(style);
        iconLabel.addStyleName("icon-preview");
        iconLabel.setSizeUndefined();
        iconLabel.setIcon(iconResource);

        layout.addComponent(iconLabel);
        layout.setComponentAlignment(iconLabel, Alignment.BOTTOM_CENTER);
    }
}
