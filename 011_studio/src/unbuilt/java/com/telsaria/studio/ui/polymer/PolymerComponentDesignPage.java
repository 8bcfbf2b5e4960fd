/*
 * Editor page that shows one Polymer component's source in a single-tab sheet, writes it back
 * through the source service and tracks unsaved edits. Callers construct the page and then call
 * showComponent, which loads the source and records it as the saved baseline. save, canClose,
 * getIdeTarget and the navigator item all assume that component has been set. Saving writes and
 * reloads the component, then either closes the page or moves the baseline to the editor's current
 * text. canClose compares the baseline with the editor text to decide whether to ask the user
 * before closing.
 */
package com.telsaria.studio.ui.polymer;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.context.PageContext;
import com.telsaria.studio.backend.polymer.ComponentSourceService;
import com.telsaria.studio.common.event.ActivePageEvent;
import com.telsaria.studio.common.event.FileChangedEvent;
import com.telsaria.studio.common.model.Directory;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.polymer.PolymerComponent;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.SearchResult;
import com.telsaria.studio.ui.app.ObjectType;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.ConfigWatcher;
import com.telsaria.studio.ui.polymer.editor.SourceEditor;
import com.telsaria.studio.ui.EditablePage;
import com.telsaria.studio.ui.AccordionItem;
import com.vaadin.ui.Accordion;
import com.vaadin.ui.TabSheet;

import javax.annotation.Nullable;

public class PolymerComponentDesignPage extends AbstractPage implements EditablePage, AccordionItem {

    /**
     * Key returned by getTypeKey to identify this kind of page.
     */
    public static final String TYPE_KEY = "poly";

    /**
     * Set only by showComponent and null until then, which is why the file-change handler checks
     * it before use.
     */
    private PolymerComponent component;
    private Project project;

    private SourceEditor sourceEditor;
    private ComponentSourceService codeService;
    private TabSheet tabs;

    /** Source code saved in the file; modification is tracked based on this value */
    private String savedSource;

    public PolymerComponentDesignPage(App app, Project project,
                                      PageNavigator pageNavigator, Messages messages, PageContext pageContext,
                                      SourceEditor sourceEditor, ComponentSourceService codeService) {
        super(app, pageNavigator, messages, pageContext);
        this.project = project;
        this.codeService = codeService;
        this.sourceEditor = sourceEditor;

        addButtonBeforeClose(createOkButton());
        addButtonBeforeClose(createApplyButton());

        tabs = new TabSheet();
        tabs.setStyleName("borderless");
        tabs.setSizeFull();
        // The editor is the only tab, so it is also the one selected below.
        tabs.addTab(sourceEditor, messages.getMessage("PolymerComponentDesignPage.source"));

        tabs.setSelectedTab(sourceEditor);

        contentLayout.addComponent(tabs);
        // Expand ratio 1 gives the tab sheet all spare space in the content layout.
        contentLayout.setExpandRatio(tabs, 1);
    }

    public void showComponent(PolymerComponent component) {
        this.component = component;

        // The text read here becomes both the editor content and the saved baseline, so a freshly
        // opened page counts as unmodified.
        String source = codeService.readSource(this.component);
        sourceEditor.setSource(source);
        savedSource = source;
    }

    public PolymerComponent getComponent() {
        return component;
    }

    @Override
    public void onShow() {
        // Posts this page as active with the "polymer_page" and "source" identifiers each time it
        // is shown.
        eventBus.post(new ActivePageEvent(this, "polymer_page", "source", null));
    }

    @Subscribe
    public void onResourceChanged(FileChangedEvent event) {
        if (component == null) {
            return;
        }
        String resourcePath = event.getPath();
        // Matches by suffix, so an event for /work/app/src/x-button.html triggers the check when
        // the reference is src/x-button.html.
        if (resourcePath.endsWith(component.getReference())) {
            // The check goes through app.accessSynchronously rather than running directly in the
            // event handler.
            app.accessSynchronously(this::checkExternalChanges);
        }
    }

    @Override
    public String getTypeKey() {
        return TYPE_KEY;
    }

    @Override
    public String getCaption() {
        return messages.getMessage("PolymerComponentDesignPage.title");
    }

    @Override
    protected void save(boolean close) {
        // Writes the editor text, then reloads the component so its model follows the written
        // file.
        String source = sourceEditor.getSource();
        codeService.writeSource(component, source);

        codeService.reloadComponent(component);

        // When closing, the baseline is left as it is because the page goes away. Otherwise the
        // baseline becomes the current editor text, so canClose sees no changes.
        if (close) {
            pageNavigator.closePage(true);
        } else {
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
    protected ConfigWatcher getIdeTarget() {
        // Looks up the component's file by its reference in the project's Directory part and wraps
        // it in a ConfigWatcher for this page.
        return new ConfigWatcher(this, project.getPart(Directory.class).findFile(component.getReference()));
    }

    @Override
    public boolean canClose() {
        // In dev mode the page closes without any comparison or dialog.
        if (app.isDevMode()) {
            return true;
        }

        // When the project is not set to ask before closing, showNothingSaved is called and the
        // page closes without comparing sources.
        if (!isAskBeforeClosing(project)) {
            showNothingSaved();
            return true;
        }

        // Any textual difference from the baseline counts as modified. The dialog answers through
        // a callback, so this returns false and the callback closes the page itself.
        if (!savedSource.equals(sourceEditor.getSource())) {
            app.showOptionsDialog(
                    messages.getMessage("PolymerComponentDesignPage.closeTitle"),
                    messages.getMessage("PolymerComponentDesignPage.modified"),
                    new String[]{
                            messages.getMessage(MessageKeys.DISCARD),
                            messages.getMessage(MessageKeys.SAVE),
                            messages.getMessage(MessageKeys.CANCEL)
                    },
                    choice -> {
                        // choice is the index into the options array above, so Cancel (index 2)
                        // falls to default and the page stays open.
                        switch (choice) {
                            case 0: // Close without saving
                                pageNavigator.closePage(true);
                                break;
                            case 1: // Save and close
                                save(false);
                                notifyChanged();
                                pageNavigator.closePage(true);
                                break;
                            default:
                                break;
                        }
                    }
            );
            return false;
        }
        return true;
    }

    @Override
    public SearchResult getNavigatorItem() {
        // Returns null once the component is no longer in the project's component list, for
        // example after it was removed in the navigator.
        if (project.getPolymerProject().getComponents().contains(component)) {
            return new SearchResult(component.getName(), component.getReference(), ObjectType.POLYMER_COMPONENT);
        }
        return null;
    }

    @Override
    public void selectInAccordion(@javax.annotation.Nullable Accordion accordion) {
        // The navigator bean is used even when no accordion is given, so the component is still
        // selected in its tree.
        PolymerNavigatorContent navigator = app.getBean(PolymerNavigatorContent.class);
        if (accordion != null) {
            accordion.setSelectedTab(navigator);
        }
        navigator.selectComponent(component);
    }

    @Override
    public boolean isDeletable() {
        return false;
    }
}
