/*
 * Editor page for the source of one Polymer component, shown in a single tab that holds the source
 * editor. setComponent must run before the page is used: it loads the source through the app
 * service, puts it in the editor and keeps it as the saved baseline. canClose compares that
 * baseline with the editor text to decide whether to ask the user. afterSave writes the text back,
 * updates the component, and then either closes the page or moves the baseline forward.
 * File-change events for the component's file trigger a check for external edits under the session
 * lock.
 */
package com.telsaria.studio.ui.polymer;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.settings.EditorSettings;
import com.telsaria.studio.backend.polymer.PolymerAppService;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.PageSelectedEvent;
import com.telsaria.studio.common.model.ComponentRegistry;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.polymer.PolymerComponent;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.AccordionAware;
import com.telsaria.studio.ui.PageLocation;
import com.telsaria.studio.ui.SearchItemProvider;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.app.SearchItem;
import com.telsaria.studio.ui.polymer.SourceEditor;
import com.vaadin.ui.Accordion;
import com.vaadin.ui.TabSheet;

import javax.annotation.Nullable;

public class PolymerComponentDesignPage extends AbstractPage implements AccordionAware, SearchItemProvider {

    public static final String TYPE_KEY = "poly";

    private PolymerComponent component;
    private Project project;
    private SourceEditor sourceEditor;
    private PolymerAppService sourceGenerator;

    private TabSheet tabSheet;

    /**
     * Source text as last loaded or saved. canClose treats any difference from the editor text as
     * unsaved edits.
     */
    private String savedSource;

    public PolymerComponentDesignPage(App app, Project project,
                                      PageNavigator pageManager, Messages messages, EditorSettings settings,
                                      SourceEditor sourceEditor, PolymerAppService sourceGenerator) {
        super(app, pageManager, messages, settings);
        this.project = project;
        this.sourceGenerator = sourceGenerator;
        this.sourceEditor = sourceEditor;

        addButtonBeforeClose(createOkButton());
        addButtonBeforeClose(createApplyButton());

        tabSheet = new TabSheet();
        tabSheet.setStyleName("borderless");
        tabSheet.setSizeFull();
        tabSheet.addTab(sourceEditor, messages.getMessage("PolymerComponentDesignPage.source"));

        tabSheet.setSelectedTab(sourceEditor);

        contentLayout.addComponent(tabSheet);
        contentLayout.setExpandRatio(tabSheet, 1);
    }

    public void setComponent(PolymerComponent component) {
        this.component = component;
        // The baseline and the editor get the same string, so right after loading the page counts
        // as unmodified.
        String s = sourceGenerator.getSource(this.component);
        sourceEditor.setSource(s);
        this.savedSource = s;
    }

    public PolymerComponent getComponent() {
        return component;
    }

    @Override
    public void sendPageSelected() {
        eventBus.post(new PageSelectedEvent(this, "polymer_page", "source", null));
    }

    @Subscribe
    public void onFileChanged(FileChangeEvent event) {
        // Events can arrive before setComponent has run, and with no component there is no file to
        // match.
        if (this.component == null)
            return;
        String fileName = event.getFileName();
        // This is a suffix match on the reference. With reference "x/el.html", both "/p/x/el.html"
        // and "/p/ax/el.html" match, so other files whose names share that ending also trigger the
        // check.
        if (fileName.endsWith(component.getReference())) {
            app.accessSynchronously(this::checkExternalChanges);
        }
    }

    @Override
    protected void afterSave(boolean closed) {
        sourceGenerator.saveSource(this.component, sourceEditor.getSource());
        sourceGenerator.updateComponent(this.component);
        // When the page is closing, the baseline is left as it is. Otherwise it moves to the saved
        // text, so canClose stops reporting changes.
        if (closed) {
            pageManager.closePage(true);
        } else {
            this.savedSource = sourceEditor.getSource();
            showDone();
        }
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        return tabSheet;
    }

    @Nullable
    @Override
    protected PageLocation getLocation() {
        ComponentRegistry registry = project.getService(ComponentRegistry.class);
        // Looks up the registry entry by the component's reference, which needs the component to
        // be set.
        return new PageLocation(this, registry.findByReference(this.component.getReference()));
    }

    @Override
    public boolean canClose() {
        // While the whole app is closing, the page closes without any prompt.
        if (app.isClosing()) {
            return true;
        }
        // When the project says not to ask before closing, the page shows showNothingSaved and
        // closes at once.
        if (!shouldAskBeforeClosing(project)) {
            showNothingSaved();
            return true;
        }
        if (!savedSource.equals(sourceEditor.getSource())) {
            // The answer indexes follow the button array: 0 closes without saving, 1 saves and
            // then closes, and 2 cancels and leaves the page open.
            app.showOptionDialog(
                    messages.getMessage("PolymerComponentDesignPage.closeTitle"),
                    messages.getMessage("PolymerComponentDesignPage.modified"),
                    new String[] {
                            messages.getMessage(Messages.Common.DONT_SAVE),
                            messages.getMessage(Messages.Common.SAVE),
                            messages.getMessage(Messages.Common.CANCEL)
                    },
                    answer -> {
                        switch (answer) {
                            case 0:
                                pageManager.closePage(true);
                                break;
                            case 1:
                                // closed=false keeps afterSave from closing the page itself. This
                                // lets the save event be published first, with a single close
                                // after it.
                                afterSave(false);
                                publishSaveEvent();
                                pageManager.closePage(true);
                                break;
                            case 2:
                                break;
                        }
                    }
            );
            // Returning false stops this close. The dialog callback closes the page itself when
            // the user picks 0 or 1.
            return false;
        }
        return true;
    }

    @Override
    public SearchItem getSearchItem() {
        // Returns null when the component is no longer among the project's Polymer components, so
        // no search item is offered for it.
        if (project.getPolymerProject().getComponents().contains(component))
            return new SearchItem(component.getName(), component.getReference(), SearchItem.Type.POLYMER_COMPONENT);
        else
            return null;
    }

    @Override
    public String getKey() {
        return TYPE_KEY;
    }

    @Override
    public String getTitle() {
        return messages.getMessage("PolymerComponentDesignPage.title");
    }

    @Override
    public void setAccordion(@Nullable Accordion accordion) {
        PolymerNavigatorContent navigator = app.getBean(PolymerNavigatorContent.class);
        // A null accordion only skips selecting the tab; the component is still selected in the
        // navigator.
        if (accordion != null) {
            accordion.setSelectedTab(navigator);
        }
        navigator.selectComponent(this.component);
    }

    @Override
    public boolean hasUnsavedChanges() {
        return false;
    }
}
