/*
 * Provides the editing page for application property files, handing the tabbed editors to an
 * AppPropertiesSourcePanel and adding OK, Apply and Diff buttons ahead of the close button. A save
 * goes through afterSave, which first asks for confirmation when the panel reports changed keys
 * from its fixed list. It then goes to saveAndClose, which writes every tab, posts a
 * LocalHistoryEvent and either closes the page or shows a done notice. Edits are detected by
 * comparing each tab's trimmed editor text with its trimmed file text, and that check drives the
 * close prompt in isPageEnabled. File change events for the path of any open tab queue an
 * external-change check.
 */
package com.telsaria.studio.ui.pm.appprops;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.settings.EditorSettings;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.LocalHistoryEvent;
import com.telsaria.studio.common.events.ReloadEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.ExternalChangeAware;
import com.telsaria.studio.ui.PageLocation;
import com.telsaria.studio.ui.SearchItemProvider;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.app.SearchItem;
import com.telsaria.studio.ui.common.DiffItem;
import com.telsaria.studio.ui.common.DiffWindow;
import com.vaadin.ui.Component;
import com.vaadin.ui.TabSheet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class AppPropertiesEditPage extends AbstractPage implements SearchItemProvider, ExternalChangeAware {

    public static final String PAGE_NAME = "app_properties";

    private Project projectModel;
    private AppPropertiesSourcePanel sourcePanel;

    public AppPropertiesEditPage(App app, Project projectModel,
                                 PageNavigator pageNavigator,
                                 Messages messages, EditorSettings settings) {
        super(app, pageNavigator, messages, settings);

        this.projectModel = projectModel;

        // Obtained through app.getBean, so the panel's constructor arguments are supplied there
        // rather than by this page.
        sourcePanel = app.getBean(AppPropertiesSourcePanel.class);

        addButtonBeforeClose(createOkButton());
        addButtonBeforeClose(createApplyButton());
        addButtonBeforeClose(createDiffButton());

        contentLayout.addComponent(sourcePanel);
    }

    /**
     * Each showing rebuilds every tab from disk through the panel, so editor text typed before the
     * page was hidden is replaced.
     */
    @Override
    public void onShow() {
        sourcePanel.reload();
    }

    @Override
    public String getCaption() {
        return messages.getMessage("AppPropertiesEditPage.caption");
    }

    /**
     * getChangedKeys returns only changed keys from the panel's restart list, not every edited
     * key, so ordinary edits skip the dialog and save at once.
     */
    @Override
    protected void afterSave(boolean closePage) {
        Collection<String> changedKeys = sourcePanel.getChangedKeys();

        if (!changedKeys.isEmpty()) {
            // Builds an HTML list for the warning text; for example, a changed cuba.dbmsType
            // yields <ul><li>cuba.dbmsType</li></ul>.
            StringBuilder builder = new StringBuilder();
            builder.append("<ul>");
            changedKeys.forEach(s -> builder.append("<li>").append(s).append("</li>"));
            builder.append("</ul>");

            app.showDialog(messages.getMessage("AppPropertiesEditPage.closeTitle"),
                    messages.getMessage("AppPropertiesEditPage.warningProperties", builder.toString()),
                    new String[]{messages.getMessage(Messages.Common.CONTINUE), messages.getMessage(Messages.Common.CANCEL)},
                    ds -> {
                        // Index 0 is the CONTINUE button; CANCEL leaves the files unwritten and
                        // the page open.
                        if (ds == 0) {
                            saveAndClose(closePage);
                        }
                    });
        } else {
            saveAndClose(closePage);
        }
    }

    /**
     * Writes first and only then records local history, so the history event follows the new file
     * contents.
     */
    private void saveAndClose(boolean closePage) {
        sourcePanel.saveAll();

        eventBus.post(new LocalHistoryEvent(messages.getMessage("")));

        if (closePage) {
            pageManager.closePage(false);
        } else {
            showDone();
        }
    }

    /**
     * Returns false as soon as one tab's editor text differs from its file, and true when all
     * match or there are no tabs. Trimming makes whitespace at the ends ignored: a file "a=1\n"
     * and editor text "a=1" count as equal.
     */
    @Override
    public boolean isReadOnly() {
        Collection<PropertyFileTab> tabs = sourcePanel.getTabs();
        for (PropertyFileTab tab : tabs) {
            if (!Objects.equals(StringUtils.trim(tab.readFile()), StringUtils.trim(tab.getContent()))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Builds one DiffItem per tab, with the path on both sides, disk text as the old side, editor
     * text as the new side and the file name as label. No trimming is applied here, so DiffWindow
     * alone decides whether anything differs.
     */
    @Override
    protected void onDiff() {
        List<DiffItem> diffList = new ArrayList<>();
        Collection<PropertyFileTab> tabs = sourcePanel.getTabs();
        for (PropertyFileTab tab : tabs) {
            diffList.add(new DiffItem(
                    tab.getPath().toString(),
                    tab.getPath().toString(),
                    tab.readFile(),
                    tab.getContent(),
                    tab.getPath().getFileName().toString()));
        }

        DiffWindow diffWindow = new DiffWindow(diffList, Collections.emptyList());
        if (diffWindow.isChanged()) {
            app.showDiff(diffWindow);
        } else {
            showNoChanges();
        }
    }

    /**
     * Allows leaving (returns true) when the app is busy, when nothing is edited, or when edits
     * exist but shouldAskBeforeClosing is false, in which case a nothing-saved notice is shown. It
     * returns false only while the four-button dialog is open, and the dialog callback closes the
     * page itself.
     */
    @Override
    public boolean isPageEnabled() {
        if (!app.isBusy()) {
            if (!isReadOnly()) {
                if (shouldAskBeforeClosing(projectModel)) {
                    Map<ExternalChangeAware, Runnable> askMap = getExternalChangeOptions();
                    app.showDialog(messages.getMessage("AppPropertiesEditPage.closeTitle"), messages.getMessage("AppPropertiesEditPage.modified"),
                            new String[]{messages.getMessage(Messages.Common.DONT_SAVE),
                                    messages.getMessage(Messages.Common.SAVE),
                                    messages.getMessage("showDiff"),
                                    messages.getMessage(Messages.Common.CANCEL)}, askMap, ds -> {
                                if (ds == 0) { // don't save
                                    pageManager.closePage(true);
                                } else if (ds == 1) { // save
                                    // afterSave writes at once only when no listed key changed.
                                    // Otherwise it opens its confirmation dialog and returns, and
                                    // the lines below still run.
                                    afterSave(false);
                                    publishSaveEvent();
                                    pageManager.closePage(true);
                                } else if (ds == 2) { // diff
                                    onDiff();
                                }

                                // Runs after every choice, including Cancel (index 3), passing the
                                // same askMap that was handed to the dialog.
                                sendAskBeforeClosing(eventBus, askMap);
                            });
                    return false;
                } else {
                    showNothingSaved();
                    return true;
                }
            }
            return true;
        }
        return true;
    }

    @Override
    public TabSheet getTabSheet() {
        return sourcePanel.getTabSheet();
    }

    @Override
    public String getPageId() {
        return PAGE_NAME;
    }

    /**
     * Reload is only requested on the event bus; this method does not rebuild the panel.
     */
    @Override
    public void reload() {
        eventBus.post(new ReloadEvent());
    }

    @Override
    public boolean hasUnsavedChanges() {
        return false;
    }

    @Override
    public SearchItem getSearchItem() {
        return new SearchItem(SearchItem.Type.APP_PROPERTIES);
    }

    /**
     * Compares the event path with each tab path using equals, so paths must match exactly; break
     * queues at most one check per event even if two tabs share a path.
     */
    @Subscribe
    public void onFileChanged(FileChangeEvent event) {
        Collection<PropertyFileTab> files = sourcePanel.getTabs();
        for (PropertyFileTab file : files) {
            if (event.getPath().equals(file.getPath())) {
                app.accessSynchronously(this::checkExternalChanges);
                break;
            }
        }
    }

    /**
     * Reports the selected tab's file at position 0; returns null when no tab is selected or the
     * selected component is not a PropertyFileTab.
     */
    @Nullable
    @Override
    protected PageLocation getLocation() {
        Component component = sourcePanel.getTabSheet().getSelectedTab();
        if (component instanceof PropertyFileTab) {
            return new PageLocation(this, ((PropertyFileTab) component).getPath(), 0);
        } else {
            return null;
        }
    }
}
