/*
 * Shows a modal, fixed-width, non-resizable window that previews the icon described by an
 * IconInfo, above an OK button that closes the window. A FontAwesome icon is shown in a row at
 * five preview sizes; any other resource is shown once. If the resource is null, or if reading or
 * placing it throws, a warning label is shown instead.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.IconInfo;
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

    public IconPreviewWindow(Messages msg, IconInfo iconInfo) {
        this.msg = msg;
        setCaption(msg.get("IconPreview.iconPreview"));
        setWidth(450f, Unit.PIXELS);
        setHeightUndefined();
        setResizable(false);
        setModal(true);

        VerticalLayout contentLayout = new VerticalLayout();
        contentLayout.setMargin(true);
        contentLayout.setSpacing(true);
        setContent(contentLayout);

        // The preview content is added before the buttons row, so the OK button ends up below it,
        // aligned bottom right.
        initContentLayout(contentLayout, iconInfo);

        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setSpacing(true);
        contentLayout.addComponent(buttonsLayout);
        contentLayout.setComponentAlignment(buttonsLayout, Alignment.BOTTOM_RIGHT);

        Button btn = new StudioButton(msg.get(Messages.Common.OK));
        btn.setWidthUndefined();
        // The intersection cast makes the lambda Serializable, so the listener can be serialized
        // with the rest of the Vaadin component tree.
        btn.addClickListener((Button.ClickListener & Serializable) e -> close());
        buttonsLayout.addComponent(btn);
    }

    private void initContentLayout(VerticalLayout contentLayout, IconInfo iconInfo) {
        // Any exception raised while fetching or laying out the resource replaces the preview with
        // a warning that includes the exception's message.
        try {
            Resource resource = iconInfo.getResource();
            if (resource != null) {
                // The same FontAwesome resource is placed five times, each label carrying one size
                // style from icon-preview-12px to icon-preview-28px.
                if (resource instanceof FontAwesome) {
                    HorizontalLayout iconsLayout = new HorizontalLayout();
                    iconsLayout.setSpacing(true);
                    contentLayout.addComponent(iconsLayout);
                    contentLayout.setComponentAlignment(iconsLayout, Alignment.MIDDLE_CENTER);

                    createAndPutIconLabel(resource, "icon-preview-12px", iconsLayout);
                    createAndPutIconLabel(resource, "icon-preview-16px", iconsLayout);
                    createAndPutIconLabel(resource, "icon-preview-20px", iconsLayout);
                    createAndPutIconLabel(resource, "icon-preview-24px", iconsLayout);
                    createAndPutIconLabel(resource, "icon-preview-28px", iconsLayout);
                } else {
                    createAndPutIconLabel(resource, null, contentLayout);
                }
            } else {
                createAndPutWarnLabel(null, contentLayout);
            }
        } catch (Exception e) {
            createAndPutWarnLabel(e, contentLayout);
        }
    }

    /**
     * With a throwable, its message is appended directly to the localized warning text with no
     * separator; with null, only the warning text is shown.
     */
    private void createAndPutWarnLabel(@Nullable Throwable throwable, AbstractOrderedLayout contentLayout) {
        Label warnLabel = new Label();
        warnLabel.setSizeUndefined();

        String warnMsg = msg.get("IconPreview.iconCannotDisplayed");
        if (throwable != null) {
            warnMsg = warnMsg + throwable.getMessage();
        }
        warnLabel.setValue(warnMsg);
        contentLayout.addComponent(warnLabel);
        contentLayout.setComponentAlignment(warnLabel, Alignment.TOP_LEFT);
    }

    /**
     * The style name is null for non-FontAwesome resources; every label still gets the shared
     * icon-preview style added afterwards.
     */
    private void createAndPutIconLabel(Resource resource, String styleName, AbstractOrderedLayout contentLayout) {
        Label iconLab = new Label();
        iconLab.setStyleName(styleName);
        iconLab.addStyleName("icon-preview");
        iconLab.setSizeUndefined();
        iconLab.setIcon(resource);
        contentLayout.addComponent(iconLab);
        contentLayout.setComponentAlignment(iconLab, Alignment.BOTTOM_CENTER);
    }
}
