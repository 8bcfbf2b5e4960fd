/*
 * Editor page for the source of one Polymer component, shown as a single source tab.
 * setPolymerComponent loads the source, picks TypeScript or HTML highlighting from the file name
 * and stores the text as initialSource, the baseline for detecting unsaved edits. apply writes the
 * editor text back and reloads the component, then either closes the page or moves the baseline
 * forward. Closing with unsaved edits asks the user to discard, save or cancel, and a file change
 * event for the component's reference opens the external-change dialog.
 */
package com.telsaria.studio.ui.polymer;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.polymer.PolymerLoader;
import com.telsaria.studio.backend.polymer.PolymerStructure;
import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.HelpContextChangeEvent;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.polymer.PolymerComponent;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.NavigablePage;
import com.telsaria.studio.ui.PageHistory;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.app.SearchItem;
import com.telsaria.studio.ui.polymer.source.PolymerComponentSourcePanel;
import com.vaadin.ui.Accordion;
import com.vaadin.ui.Button;
import com.vaadin.ui.TabSheet;

import javax.annotation.Nullable;

import org.vaadin.aceeditor.AceMode;

public class PolymerComponentDesignPage extends AbstractPage implements PageHistory, NavigablePage {

    public static final String NAME = "poly";

    private PolymerComponent polymerComponent;
    private Project project;
    private PolymerComponentSourcePanel sourcePanel;
    private PolymerLoader polymerLoader;

    private TabSheet tabSheet;

    /**
     * Null until setPolymerComponent runs; confirmBeforeClose calls equals on it, so a component
     * must be set before the page can be closed through it.
     */
    private String initialSource;

    public PolymerComponentDesignPage(App app,
                           Project project,
                           PageContainer pageContainer,
                           Messages msg,
                           StatManager statManager,
                           PolymerComponentSourcePanel sourcePanel,
                           PolymerLoader polymerLoader) {
        super(app, pageContainer, msg, statManager);
        this.project = project;
        this.polymerLoader = polymerLoader;
        this.sourcePanel = sourcePanel;


        Button okBtn = createOkButton();
        addButtonToCaption(okBtn);

        Button applyBtn = createApplyButton();
        addButtonToCaption(applyBtn);

        tabSheet = new TabSheet();
        tabSheet.setStyleName("borderless");
        tabSheet.setSizeFull();

        tabSheet.addTab(sourcePanel, msg.get("PolymerComponentDesignPage.source"));
        tabSheet.setSelectedTab(sourcePanel);
        content.addComponent(tabSheet);
        // Expand ratio 1 gives the tab sheet all remaining height of the content.
        content.setExpandRatio(tabSheet, 1f);
    }

    public void setPolymerComponent(PolymerComponent polymerComponent) {
        this.polymerComponent = polymerComponent;

        String source = polymerLoader.loadSource(this.polymerComponent);
        sourcePanel.setSource(source);
        sourcePanel.setMode(getSourceEditorMode(polymerComponent));
        // Stored after loading, so an untouched editor compares equal and closes without a prompt.
        initialSource = source;
    }

    private AceMode getSourceEditorMode(PolymerComponent polymerComponent) {
        // Files that isTs accepts get TypeScript highlighting; every other file gets HTML.
        if (PolymerStructure.isTs(polymerComponent.getFileName())) {

            return AceMode.typescript;
        }

        return AceMode.html;
    }

    public PolymerComponent getPolymerComponent() {
        return polymerComponent;
    }

    @Override
    public void opened() {
        eventEngine.post(new HelpContextChangeEvent(this, "polymer_page", "source", null));
    }

    @Subscribe
    public void onFileChange(FileChangeEvent event) {
        // File events can arrive before a component is set; with none set there is nothing to
        // compare.
        if (polymerComponent == null)
            return;

        // A match needs the changed path to end with the component's reference; the dialog runs
        // through app.accessSynchronously.
        if (event.getPath().endsWith(polymerComponent.getReference())) {
            app.accessSynchronously(this::showExternalChangeDialog);
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getPageCaption() {
        return msg.get("PolymerComponentDesignPage.title");
    }

    @Override
    protected void apply(boolean close) {
        polymerLoader.writeSource(polymerComponent, sourcePanel.getSource());
        // Reloading right after the write makes the loaded component follow the saved text.
        polymerLoader.reloadComponent(polymerComponent);

        if (close) {
            pageContainer.closePage(true);
        } else {
            // When the page stays open the baseline moves to the saved text, so a later close does
            // not prompt for edits already applied.
            initialSource = sourcePanel.getSource();
            showApplyNotification();
        }
    }

    @Override
    @Nullable
    public TabSheet getTabSheet() {
        return tabSheet;
    }

    @Override
    @Nullable
    protected OpenIdeInfo getReferenceEditableObject() {
        return new OpenIdeInfo(project.getModule(Module.PolymerClient.class)
                .getReferencePath(polymerComponent.getReference()));
    }

    @Override
    public boolean confirmBeforeClose() {
        if (app.isReadOnlyMode()) {
            return true;
        }

        // With asking turned off the page closes at once and only shows a not-saved notification;
        // the edits are not written.
        if (!isAskBeforeClosing(project)) {
            showNoSavedNotification();
            return true;
        }

        // The dialog answers later, so false is returned to keep the page open; the callback
        // closes the page itself. Choice indexes follow the button array: 0 discard, 1 save, 2
        // cancel.
        if (!initialSource.equals(sourcePanel.getSource())) {
            app.showOptionsDialog(msg.get("PolymerComponentDesignPage.closeTitle"),
                    msg.get("PolymerComponentDesignPage.modified"),
                    new String[]{
                            msg.get(Messages.Common.DONT_SAVE),
                            msg.get(Messages.Common.SAVE),
                            msg.get(Messages.Common.CANCEL)},
                    choice -> {
                        switch (choice) {
                            case 0:
                                pageContainer.closePage(true);
                                break;

                            case 1:
                                // apply(false) saves without closing, so commitLocalChanges runs
                                // before the single closePage call below.
                                apply(false);
                                commitLocalChanges();
                                pageContainer.closePage(true);
                                break;

                            case 2:
                                break;
                        }
                    });

            return false;
        }
        return true;
    }

    @Override
    public SearchItem getPageHistoryItem() {
        // A history entry is made only while the project still holds this component; otherwise
        // null is returned.
        if (project.getPolymerProject().getComponents().contains(polymerComponent)) {
            return new SearchItem(polymerComponent.getName(), polymerComponent.getReference(), SearchItem.Type.POLYMER_COMPONENT);
        }
        return null;
    }

    @Override
    public void selectEditableObject(@Nullable Accordion navigatorAccordion) {
        // The accordion is optional; the component is selected in the navigator tree either way.
        PolymerNavigatorContent navigatorContent = app.getBean(PolymerNavigatorContent.class);
        if (navigatorAccordion != null) {
            navigatorAccordion.setSelectedTab(navigatorContent);
        }
        navigatorContent.selectComponentInTree(polymerComponent);
    }

    @Override
    public boolean isNew() {
        // The page only edits existing components, so it never counts as new.
        return false;
    }
}
