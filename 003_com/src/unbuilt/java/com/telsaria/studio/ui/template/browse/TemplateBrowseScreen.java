/*
 * Abstract page for choosing a template. It adds two create buttons before the close button, and a
 * horizontal split panel set at 30 percent to the content layout, for subclasses to fill. Both
 * buttons run CreateButtonListener, which saves the project, calls the subclass's createTemplate
 * with the button's flag and publishes a save event. Showing the page publishes a
 * PageSelectedEvent.
 */
package com.telsaria.studio.ui.template.browse;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.PageSelectedEvent;
import com.telsaria.studio.backend.settings.EditorSettings;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.TabSheet;

import javax.annotation.Nullable;

public abstract class TemplateBrowseScreen extends AbstractPage {

    protected PaletteTemplatesLayout palette;

    protected final HorizontalSplitPanel splitPanel;

    public TemplateBrowseScreen(App app, PageNavigator pageManager,
                                Messages messages, EditorSettings editorSettings,
                                PaletteTemplatesLayout palette) {
        super(app, pageManager, messages, editorSettings);
        this.palette = palette;

        // The create-and-open button is added first, then the plain create button. Both are
        // disabled when the app is read-only.
        addButtonBeforeClose(createActionButton(true));
        addButtonBeforeClose(createActionButton(false));

        // Renders the inherited caption as HTML.
        caption.setContentMode(ContentMode.HTML);

        contentLayout.setStyleName("template-browse");
        contentLayout.setMargin(true);
        contentLayout.setSpacing(true);

        splitPanel = new HorizontalSplitPanel();
        splitPanel.setSizeFull();
        splitPanel.setSplitPosition(30, Sizeable.Unit.PERCENTAGE);
        contentLayout.addComponent(splitPanel);
    }

    /**
     * Builds a borderless check-icon button. openEditors picks the caption key, createAndOpen when
     * true and create when false, and is handed to the listener unchanged.
     */
    private Button createActionButton(boolean openEditors) {
        String caption = openEditors ?
                messages.getMessage("ScreenTemplateBrowse.createAndOpen") : messages.getMessage("ScreenTemplateBrowse.create");
        Button button = new StudioButton(caption, FontAwesome.CHECK);
        button.setStyleName("borderless");
        button.setEnabled(!app.isReadOnly());
        button.setWidthUndefined();
        button.addClickListener(new CreateButtonListener(this, openEditors));
        return button;
    }

    /**
     * Called by CreateButtonListener after the project has been saved. openEditors tells whether
     * the create-and-open button was the one clicked.
     */
    protected abstract void createTemplate(boolean openEditors);

    @Override
    protected void afterSave(boolean modified) {
        // do nothing
    }

    /**
     * Returns null here, and CreateButtonListener passes that null as the page id when saving the
     * project.
     */
    @Override
    public String getPageId() {
        return null;
    }

    @Override
    public String getCaption() {
        return messages.getMessage("ScreenTemplateBrowse.caption");
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        return null;
    }

    @Override
    public void onShow() {
        eventBus.publish(new PageSelectedEvent(this, "templates_page", null, null));
    }
}
