/*
 * Shows a modal, non-resizable window previewing one icon entry, with an OK button that closes it.
 * The constructor sets up the window, fills the content through initContentLayout and then appends
 * the button row, so the buttons always come after the preview. A font icon is shown at five sizes
 * and any other resource once. A missing icon, or an exception while loading or showing it,
 * produces a warning label.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.IconEntry;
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

    public IconPreviewWindow(Messages msg,
                             IconEntry iconEntry) {
        this.msg = msg;

        setCaption(msg.getMessage("IconPreview.iconPreview"));
        setWidth(450, Unit.PIXELS);
        setHeightUndefined();
        setResizable(false);
        setModal(true);

        VerticalLayout content = new VerticalLayout();
        content.setMargin(true);
        content.setSpacing(true);

        setContent(content);

        initContentLayout(content, iconEntry);

        HorizontalLayout buttonsBox = new HorizontalLayout();
        buttonsBox.setSpacing(true);
        content.addComponent(buttonsBox);
        content.setComponentAlignment(buttonsBox, Alignment.BOTTOM_RIGHT);

        Button closeBtn = new StudioButton(msg.getMessage(Messages.Common.OK));
        closeBtn.setWidthUndefined();
        // The intersection cast makes the lambda Serializable, as Vaadin keeps listeners with the
        // serializable session state.
        closeBtn.addClickListener((Button.ClickListener & Serializable) e -> close());
        buttonsBox.addComponent(closeBtn);
    }

    private void initContentLayout(VerticalLayout content, IconEntry iconEntry) {
        try {
            Resource icon = iconEntry.getResource();
            if (icon != null) {
                // if FontAwesome - show labels in several font sizes
                if (icon instanceof FontAwesome) {
                    HorizontalLayout iconsLayout = new HorizontalLayout();
                    iconsLayout.setSpacing(true);

                    content.addComponent(iconsLayout);
                    content.setComponentAlignment(iconsLayout, Alignment.MIDDLE_CENTER);

                    // Each label gets its own size style, from 12px to 28px, side by side in one
                    // centered row.
                    createAndPutIconLabel(icon, "icon-preview-12px", iconsLayout);
                    createAndPutIconLabel(icon, "icon-preview-16px", iconsLayout);
                    createAndPutIconLabel(icon, "icon-preview-20px", iconsLayout);
                    createAndPutIconLabel(icon, "icon-preview-24px", iconsLayout);
                    createAndPutIconLabel(icon, "icon-preview-28px", iconsLayout);
                } else {
                    // image icon - show label without resizes
                    createAndPutIconLabel(icon, null, content);
                }
            } else {
                createAndPutWarnLabel(null, content);
            }
        } catch (Exception e) {
            // Any exception from getResource or from building labels ends here; labels already
            // added stay in place above the warning.
            createAndPutWarnLabel(e, content);
        }
    }

    private void createAndPutWarnLabel(@Nullable Throwable ex,
                                       AbstractOrderedLayout content) {
        Label label = new Label();
        label.setSizeUndefined();
        String canNotDisplay = msg.getMessage("IconPreview.iconCannotDisplayed");
        if (ex != null) {
            // The exception message is appended directly to the localized text, with no separator
            // added here.
            canNotDisplay += ex.getMessage();
        }
        label.setValue(canNotDisplay);
        content.addComponent(label);
        content.setComponentAlignment(label, Alignment.TOP_LEFT);
    }

    private void createAndPutIconLabel(Resource icon, String sizeStyle, AbstractOrderedLayout content) {
        Label label = new Label();
        // setStyleName replaces all styles, so it must come before addStyleName, or the shared
        // icon-preview style would be lost.
        label.setStyleName(sizeStyle);
        label.addStyleName("icon-preview");
        label.setSizeUndefined();
        label.setIcon(icon);
        content.addComponent(label);
        content.setComponentAlignment(label, Alignment.BOTTOM_CENTER);
    }
}
