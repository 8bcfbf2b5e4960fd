/*
 * Base page for browsing templates, which puts a "create and open" button and a "create" button
 * into the page caption and a horizontal split panel into the content area. Both buttons are
 * disabled in read-only mode, and each gets a click listener built from this page and its open
 * flag. Subclasses fill the split panel and implement applyTemplate(openAfterSave).
 */
package com.telsaria.studio.ui.template.browse;

import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.HelpContextChangeEvent;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.TabSheet;

import javax.annotation.Nullable;

public abstract class TemplateBrowse extends AbstractPage {
    protected PaletteTemplatesLayout paletteTemplatesLayout;

    /**
     * The split panel starts empty, and subclasses add its two parts.
     */
    protected final HorizontalSplitPanel mainSplit;

    public TemplateBrowse(final App app,
                          final PageContainer pageContainer,
                          final Messages msg,
                          final StatManager statManager,
                          final PaletteTemplatesLayout paletteTemplatesLayout) {
        super(app, pageContainer, msg, statManager);

        this.paletteTemplatesLayout = paletteTemplatesLayout;

        Button createAndOpenBtn = createSaveBtn(true);
        addButtonToCaption(createAndOpenBtn);

        Button createBtn = createSaveBtn(false);
        addButtonToCaption(createBtn);

        pageCaptionLab.setContentMode(ContentMode.HTML);

        content.setStyleName("template-browse");
        content.setMargin(true);
        content.setSpacing(true);

        mainSplit = new HorizontalSplitPanel();
        mainSplit.setSizeFull();
        // The first part of the split gets 30 percent of the width.
        mainSplit.setSplitPosition(30, Sizeable.Unit.PERCENTAGE);
        content.addComponent(mainSplit);
    }

    private Button createSaveBtn(boolean openAfterSave) {
        String caption = openAfterSave ? msg.get("ScreenTemplateBrowse.createAndOpen") : msg.get("ScreenTemplateBrowse.create");
        Button saveBtn = new StudioButton(caption, FontAwesome.CHECK);
        saveBtn.setStyleName("borderless");
        // In read-only mode the save buttons are created disabled.
        saveBtn.setEnabled(!app.isReadOnlyMode());
        saveBtn.setWidthUndefined();

        saveBtn.addClickListener(new CreateTemplateClickListener(this, openAfterSave));
        return saveBtn;
    }

    @Override
    public void opened() {
        // Opening the page posts a help context change with the key "templates_page".
        eventEngine.post(new HelpContextChangeEvent(this, "templates_page", null, null));
    }


    @Override
    public String getName() {
        return null;
    }


    @Override
    public String getPageCaption() {
        return msg.get("ScreenTemplateBrowse.caption");
    }


    /**
     * Saving goes through the caption buttons, so this override does nothing.
     */
    @Override
    protected void apply(boolean close) {
    }

    /**
     * Called with the open flag chosen by the button, true for "create and open".
     */
    protected abstract void applyTemplate(boolean openAfterSave);

    @Override
    @Nullable
    public TabSheet getTabSheet() {
        return null;
    }
}
