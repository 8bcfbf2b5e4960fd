/*
 * Shows one Polymer component's generated source in a single editor tab and writes edits back to
 * the component. loadComponent generates the source, puts it in the editor and records it as
 * savedSource; finishSave writes the editor text through the generator, reloads the component, and
 * then either closes the view or moves savedSource forward. canClose compares savedSource with the
 * current editor text to decide whether to ask the user. File-change events whose path ends with
 * the component's reference trigger checkExternalChanges through app.accessSynchronously.
 * loadComponent has to run before canClose or getFilePath, which dereference the fields it sets.
 */
package com.telsaria.studio.ui.polymer;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.polymer.PolymerSourceGenerator;
import com.telsaria.studio.backend.store.ItemStore;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.FileChangedEvent;
import com.telsaria.studio.common.events.PageActivatedEvent;
import com.telsaria.studio.common.model.ComponentPathResolver;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.polymer.PolymerComponent;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.AppNavigator;
import com.telsaria.studio.ui.polymer.editor.SourceEditor;
import com.vaadin.ui.TabSheet;

import java.nio.file.Path;

import javax.annotation.Nullable;

public class PolymerComponentDesignPage extends AbstractPage {
    public static final String PAGE_ID = "poly";

    private PolymerComponent component;
    private Project project;
    private SourceEditor sourceEditor;
    private PolymerSourceGenerator generator;

    private TabSheet tabs;

    /**
     * Editor text as of the last load or non-closing save; canClose treats any difference from it
     * as unsaved changes.
     */
    private String savedSource;

    public PolymerComponentDesignPage(App app, Project project, AppNavigator viewManager, Messages messages, ItemStore itemStore,
                                      SourceEditor sourceEditor, PolymerSourceGenerator generator) {
        super(app, viewManager, messages, itemStore);
        this.project = project;
        this.generator = generator;

        this.sourceEditor = sourceEditor;

        addHeaderButton(createOkButton());
        addHeaderButton(createApplyButton());

        tabs = new TabSheet();
        tabs.setStyleName("borderless");
        tabs.setSizeFull();
        tabs.addTab(sourceEditor, messages.getMessage("PolymerComponentDesignPage.source"));
        tabs.setSelectedTab(sourceEditor);

        contentLayout.addComponent(tabs);
        contentLayout.setExpandRatio(tabs, 1);
    }

    public void loadComponent(PolymerComponent component) {
        this.component = component;
        // The editor content and the baseline come from the same generated string, so a freshly
        // loaded page compares as unmodified.
        String source = generator.generate(this.component);
        sourceEditor.setSource(source);
        savedSource = source;
    }

    public PolymerComponent getComponent() {
        return component;
    }

    @Override
    public void onActivate() {
        eventBus.post(new PageActivatedEvent(this, "polymer_page", "source", null));
    }

    @Subscribe
    public void onFileChanged(FileChangedEvent event) {
        // File events can arrive before any component is loaded; this guard avoids calling
        // getReference on null.
        if (component == null)
            return;
        if (event.getPath().endsWith(component.getReference())) {
            // The external-change check runs through app.accessSynchronously rather than directly
            // in the event handler.
            app.accessSynchronously(this::checkExternalChanges);
        }
    }

    @Override
    public String getPageKey() {
        return PolymerComponentDesignPage.PAGE_ID;
    }

    @Override
    public String getCaption() {
        return messages.getMessage("PolymerComponentDesignPage.title");
    }

    @Override
    protected void finishSave(boolean closeEditor) {
        generator.writeSource(component, sourceEditor.getSource());
        // The component is reloaded after writing so its in-memory state follows the file that was
        // just written.
        generator.reload(component);

        if (closeEditor) {
            viewManager.closeView(true);
        } else {
            // When the page stays open, the saved text becomes the new baseline so canClose does
            // not prompt for it again.
            savedSource = sourceEditor.getSource();
        }
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        return tabs;
    }

    @Nullable
    @Override
    protected Path getFilePath() {
        // The path comes from the project's ComponentPathResolver applied to the component's
        // reference.
        ComponentPathResolver pathResolver = project.getService(ComponentPathResolver.class);
        return pathResolver.resolve(component.getReference());
    }

    @Override
    public boolean canClose() {
        // While the app is locked, closing is always allowed without any check.
        if (app.isLocked()) {
            return true;
        }

        // When no confirmation is wanted, showNoSaved runs and the page closes without comparing
        // sources.
        if (!shouldAskBeforeClosing(project)) {
            showNoSaved();
            return true;
        }

        // Plain string equality: a saved "a" against an edited "a " still opens the dialog.
        if (!savedSource.equals(sourceEditor.getSource())) {
            app.showChoiceDialog(
                    messages.getMessage("PolymerComponentDesignPage.closeTitle"),
                    messages.getMessage("PolymerComponentDesignPage.modified"),
                    new String[]{
                            messages.getMessage(MessageKeys.DONT_SAVE),
                            messages.getMessage(MessageKeys.SAVE),
                            messages.getMessage(MessageKeys.CANCEL)
                    },
                    choice -> {
                        // 0 closes without saving, 1 saves and closes, anything else keeps the page open
                        switch (choice) {
                            // Case numbers are indexes into the options array above: don't save,
                            // save, cancel.
                            case 0:
                                viewManager.closeView(true);
                                break;
                            case 1:
                                // Passing false makes finishSave update savedSource rather than
                                // close; closing is done by the closeView call below.
                                finishSave(false);
                                openHelp();
                                viewManager.closeView(true);
                                break;
                            case 2:
                                break;
                        }
                    }
            );
            // False is returned straight away; any closing happens later, inside the dialog
            // callback.
            return false;
        }

        return true;
    }
}
