/*
 * Abstract base for template browsing screens. It builds a toolbar with two create buttons and a
 * horizontal split panel whose first part takes 30 percent of the width. Each button gets its own
 * CreateTemplateClickListener, and the two differ only in openAfterCreate. Both are disabled when
 * the project holder is read-only. Subclasses fill the split panel and implement refreshContent.
 */
package com.telsaria.studio.ui.template.browse;

import com.telsaria.studio.backend.ProjectScanner;
import com.telsaria.studio.backend.threads.ThreadPoolHolder;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.event.PageEvent;
import com.telsaria.studio.ui.AbstractScreen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.Navigator;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.TabSheet;

import javax.annotation.Nullable;

public abstract class TemplateBrowseScreen extends AbstractScreen {

    protected PaletteTemplatesLayout palette;
    protected final ProjectScanner screenNavigator;
    protected final HorizontalSplitPanel splitPanel;

    public TemplateBrowseScreen(App app, Navigator windowManager,
                                Messages messages, ThreadPoolHolder threadPoolHolder,
                                PaletteTemplatesLayout palette,
                                ProjectScanner screenNavigator) {
        super(app, windowManager, messages, threadPoolHolder);
        this.palette = palette;
        this.screenNavigator = screenNavigator;

        // The create-and-open button is added before the plain create button, so it comes first in
        // the toolbar.
        addActionButton(createActionButton(true));
        addActionButton(createActionButton(false));

        // HTML mode lets the info label render markup in its text.
        infoLabel.setContentMode(ContentMode.HTML);

        contentLayout.setStyleName("template-browse");
        contentLayout.setMargin(true);
        contentLayout.setSpacing(true);

        splitPanel = new HorizontalSplitPanel();
        splitPanel.setSizeFull();
        // The first part of the split takes 30 percent of the width and the second part takes the
        // rest.
        splitPanel.setSplitPosition(30, Sizeable.Unit.PERCENTAGE);
        contentLayout.addComponent(splitPanel);
    }

    private Button createActionButton(boolean openAfterCreate) {
        String createButtonCaption = openAfterCreate ?
                messages.getMessage("ScreenTemplateBrowse.createAndOpen") :
                messages.getMessage("ScreenTemplateBrowse.create");

        Button button = new StudioButton(createButtonCaption, FontAwesome.CHECK);
        button.setStyleName("borderless");
        // The read-only state is read once, when the button is built. A later change does not
        // re-enable or disable it.
        button.setEnabled(!projectHolder.isReadOnly());
        button.setWidthUndefined();
        button.addClickListener(new CreateTemplateClickListener(this, openAfterCreate));
        return button;
    }

    @Override
    public void openTemplatesPage() {
        // Publishes a page event that names this screen as the source and "templates_page" as the
        // page, with both remaining arguments null.
        screenNavigator.publish(new PageEvent(
                this,
                "templates_page",
                null,
                null
        ));
    }

    @Override
    public String getHelpId() {
        // No help id is offered for this screen.
        return null;
    }

    @Override
    public String getCaption() {
        return messages.getMessage("ScreenTemplateBrowse.caption");
    }

    @Override
    @Nullable
    public TabSheet getTabSheet() {
        // The screen has no tab sheet.
        return null;
    }

    protected abstract void refreshContent(boolean openAfterCreate);

    /**
     * Left empty, so requests to show or hide tabs have no effect here.
     */
    @Override
    protected void setShowTabs(boolean value) {

    }
}
