/*
 * Shows a 450-pixel-wide modal window that previews an icon item. The constructor builds a
 * vertical layout, fills it through initContentLayout, then adds a right-aligned close button. A
 * FontAwesome icon is shown at five sizes side by side, and any other resource is shown once. A
 * missing icon, or any exception while getting or displaying it, becomes a warning label instead.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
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

    /**
     * Kept so createAndPutWarnLabel can look up the warning text.
     */
    private final Messages msg;

    public IconPreviewWindow(Messages msg, IconItem iconItem) {
        super();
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

        // The preview is added before the button row, so the close button always sits below it.
        initContentLayout(layout, iconItem);

        HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.setSpacing(true);
        layout.addComponent(buttonLayout);
        layout.setComponentAlignment(buttonLayout, Alignment.BOTTOM_RIGHT);

        Button closeButton = new StudioButton(msg.getMessage(MessageKeys.CLOSE));
        closeButton.setWidthUndefined();
        // The intersection cast makes the lambda Serializable, because Vaadin keeps listeners in
        // the serializable session state.
        closeButton.addClickListener((Button.ClickListener & Serializable) event -> close());
        buttonLayout.addComponent(closeButton);
    }

    private void initContentLayout(VerticalLayout layout, IconItem iconItem) {
        try {
            Resource icon = iconItem.getResource();

            // A null resource is not treated as an error; it shows the warning with no detail
            // appended.
            if (icon != null) {
                // Font icons are sized by style, so each label gets its own size style. Other
                // resources, such as images, are shown once with a null style name.
                if (icon instanceof FontAwesome) {
                    HorizontalLayout iconLayout = new HorizontalLayout();
                    iconLayout.setSpacing(true);
                    layout.addComponent(iconLayout);
                    layout.setComponentAlignment(iconLayout, Alignment.MIDDLE_CENTER);

                    createAndPutIconLabel(icon, "icon-preview-12px", iconLayout);
                    createAndPutIconLabel(icon, "icon-preview-16px", iconLayout);
                    createAndPutIconLabel(icon, "icon-preview-20px", iconLayout);
                    createAndPutIconLabel(icon, "icon-preview-24px", iconLayout);
                    createAndPutIconLabel(icon, "icon-preview-28px", iconLayout);
                } else {
                    createAndPutIconLabel(icon, null, layout);
                }
            } else {
                createAndPutWarnLabel(null, layout);
            }
        } catch (Exception te) {
            createAndPutWarnLabel(te, layout);
        }
    }

    private void createAndPutWarnLabel(@Nullable Throwable throwable, AbstractOrderedLayout layout) {
        Label label = new Label();
        label.setSizeUndefined();

        String msgString = msg.getMessage("IconPreview.iconCannotDisplayed");

        if (throwable != null) {
            // The message is appended with no separator. If the exception carries no message, the
            // text "null" is appended.
            msgString += throwable.getMessage();
        }

        label.setValue(msgString);

        layout.addComponent(label);
        layout.setComponentAlignment(label, Alignment.TOP_LEFT);
    }

    private void createAndPutIconLabel(Resource iconResource, String stylename,
                                       AbstractOrderedLayout layout) {
        Label label = new Label();
        label.setStyleName(stylename);
        // Added after setStyleName, so the shared class sits alongside the size style rather than
        // replacing it.
        label.addStyleName("icon-preview");
        label.setSizeUndefined();
        label.setIcon(iconResource);

        layout.addComponent(label);
        layout.setComponentAlignment(label, Alignment.BOTTOM_CENTER);
    }
}
