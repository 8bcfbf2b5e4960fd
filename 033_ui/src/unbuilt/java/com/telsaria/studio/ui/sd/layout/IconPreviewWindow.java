/*
 * Builds a fixed-width modal window that previews the icon held by a ResourceHolder. The
 * constructor sets up the window, fills its body through initContentLayout, and then adds a
 * right-aligned row holding a close button. A FontAwesome resource is shown five times in a
 * centered row, under size styles from 12px to 28px. Any other resource is shown once. A null
 * resource, or any exception raised while building the preview, produces a warning text instead.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.common.Captions;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.ResourceHolder;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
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

    private final Messages msg;

    public IconPreviewWindow(Messages msgBundle, ResourceHolder resourceHolder) {
        this.msg = msgBundle;

        setCaption(msg.getMessage("IconPreview.iconPreview"));
        setWidth(450f, Sizeable.Unit.PIXELS);
        setHeightUndefined();
        setResizable(false);
        setModal(true);

        VerticalLayout contentLayout = new VerticalLayout();
        contentLayout.setMargin(true);
        contentLayout.setSpacing(true);
        setContent(contentLayout);

        // The preview must be added before the button row, so that the close button ends up last
        // in the vertical layout.
        initContentLayout(contentLayout, resourceHolder);

        HorizontalLayout bottomLayout = new HorizontalLayout();
        bottomLayout.setSpacing(true);
        contentLayout.addComponent(bottomLayout);
        contentLayout.setComponentAlignment(bottomLayout, Alignment.BOTTOM_RIGHT);

        Button close = new StudioButton(msg.getMessage(Captions.CLOSE));
        close.setWidthUndefined();
        // The intersection cast makes the lambda Serializable, because Vaadin keeps listeners in
        // the session it serializes.
        close.addClickListener((Button.ClickListener & Serializable) event -> {
            close();
        });
        bottomLayout.addComponent(close);
    }

    private void initContentLayout(VerticalLayout contentLayout, ResourceHolder resourceHolder) {
        // Any exception from getResource or from building labels becomes a warning label, so the
        // window still opens. Labels added before the failure stay in place above the warning.
        try {
            Resource resource = resourceHolder.getResource();
            if (resource != null) {
                if (resource instanceof FontAwesome) {
                    HorizontalLayout labelsLayout = new HorizontalLayout();
                    labelsLayout.setSpacing(true);
                    contentLayout.addComponent(labelsLayout);
                    contentLayout.setComponentAlignment(labelsLayout, Alignment.MIDDLE_CENTER);

                    // The five labels differ only in their size style name; the actual sizes come
                    // from styling, not from this code.
                    createAndPutIconLabel(resource, "icon-preview-12px", labelsLayout);
                    createAndPutIconLabel(resource, "icon-preview-16px", labelsLayout);
                    createAndPutIconLabel(resource, "icon-preview-20px", labelsLayout);
                    createAndPutIconLabel(resource, "icon-preview-24px", labelsLayout);
                    createAndPutIconLabel(resource, "icon-preview-28px", labelsLayout);
                } else {
                    // With no size style, the label carries only the shared "icon-preview" style
                    // and is added straight into the vertical content layout.
                    createAndPutIconLabel(resource, null, contentLayout);
                }
            } else {
                // No exception here, so the warning shows only the localized text.
                createAndPutWarnLabel(null, contentLayout);
            }
        } catch (Exception e) {
            createAndPutWarnLabel(e, contentLayout);
        }
    }

    /**
     * The exception message is appended directly after the localized text, with no separator. A
     * null message is appended by string concatenation as the text "null".
     */
    private void createAndPutWarnLabel(@Nullable Throwable e, AbstractOrderedLayout contentLayout) {
        Label warn = new Label();
        warn.setSizeUndefined();
        String message = msg.getMessage("IconPreview.iconCannotDisplayed");
        if (e != null) {
            message += e.getMessage();
        }
        warn.setValue(message);
        contentLayout.addComponent(warn);
        contentLayout.setComponentAlignment(warn, Alignment.TOP_LEFT);
    }

    private void createAndPutIconLabel(Resource resource, String style, AbstractOrderedLayout contentLayout) {
        Label icon = new Label();
        // setStyleName replaces any existing styles, and addStyleName then adds the shared style,
        // so each label carries both. Bottom-centering lines up icons of different heights along
        // their bottom edge.
        icon.setStyleName(style);
        icon.addStyleName("icon-preview");
        icon.setSizeUndefined();
        icon.setIcon(resource);
        contentLayout.addComponent(icon);
        contentLayout.setComponentAlignment(icon, Alignment.BOTTOM_CENTER);
    }

}
