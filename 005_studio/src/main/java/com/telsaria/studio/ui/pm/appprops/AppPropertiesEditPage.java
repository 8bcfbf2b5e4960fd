/*
 * Edits the application properties files of a project in a page with OK, Apply and Show diff
 * buttons around an AppPropertiesSourcePanel. Applying first asks the panel which changed
 * properties need a warning and confirms them in a dialog. It then commits every panel, posts a
 * NewCommitEvent, and either closes the page or shows a notification. Closing compares the trimmed
 * disk text with the trimmed editor text of each panel and may offer to discard, save, diff or
 * cancel. A FileChangeEvent for any shown file opens the external-change dialog.
 */
package com.telsaria.studio.ui.pm.appprops;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.GoToAppPropertiesSourceEvent;
import com.telsaria.studio.common.events.NewCommitEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.PageHistory;
import com.telsaria.studio.ui.ReopenPage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.app.SearchItem;
import com.telsaria.studio.ui.common.TextDiffWindow;
import com.telsaria.studio.ui.pm.appprops.AppPropertiesSourcePanel.PropertiesPanel;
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

public class AppPropertiesEditPage extends AbstractPage
        implements ReopenPage, PageHistory {

    public static final String NAME = "app_properties";

    private Project project;
    private AppPropertiesSourcePanel propertiesSourcePanel;

    public AppPropertiesEditPage(App app, Project project, PageContainer pageContainer, Messages msg, StatManager statManager) {
        super(app, pageContainer, msg, statManager);
        this.project = project;

        // The panel comes from the application's bean lookup rather than being constructed here,
        // and it stays the page's only content component.
        propertiesSourcePanel = app.getBean(AppPropertiesSourcePanel.class);

        addButtonToCaption(createOkButton());
        addButtonToCaption(createApplyButton());
        addButtonToCaption(createShowDiffButton());
        content.addComponent(propertiesSourcePanel);
    }

    @Override
    public void opened() {
        // Activation rebuilds the tabs and reloads each editor from disk every time the page is
        // opened.
        propertiesSourcePanel.activate();
    }

    @Override
    public String getPageCaption() {
        return msg.get("AppPropertiesEditPage.caption");
    }

    @Override
    protected void apply(boolean close) {
        apply(close, () -> {});
    }

    /**
     * afterApply runs only after _apply has run. If the warning dialog returns anything but 0
     * (Continue), nothing is written and afterApply is skipped, so a save-and-close that is
     * cancelled here leaves the page open.
     */
    private void apply(boolean close, Runnable afterApply) {
        Collection<String> propsToWarn = propertiesSourcePanel.checkChangedProperties();
        if (!propsToWarn.isEmpty()) {
            // With two flagged names a and b, the dialog text receives
            // "<ul><li>a</li><li>b</li></ul>".
            StringBuilder warnList = new StringBuilder("<ul>");
            propsToWarn.forEach(propName -> warnList.append("<li>").append(propName).append("</li>"));
            warnList.append("</ul>");
            app.showOptionsDialog(msg.get("AppPropertiesEditPage.closeTitle"),
                    msg.format("AppPropertiesEditPage.warningProperties", warnList.toString()),
                    new String[]{msg.get(Messages.Common.CONTINUE), msg.get(Messages.Common.CANCEL)},
                    result -> {
                        if (result == 0) {
                            _apply(close);
                            afterApply.run();
                        }
                    });
        } else {
            _apply(close);
            afterApply.run();
        }
    }

    /**
     * Panels are written before the commit event is posted, so listeners see the new file
     * contents.
     */
    private void _apply(boolean close) {
        propertiesSourcePanel.commit();
        eventEngine.post(new NewCommitEvent(msg.get("")));
        if (close)
            pageContainer.closePage(false);
        else
            showApplyNotification();
    }

    @Override
    public boolean notChanged() {
        // Trimming means edits only to leading or trailing whitespace count as unchanged. A
        // missing file reads as "", so an editor holding only blanks also counts as unchanged.
        for (PropertiesPanel propertiesPanel : propertiesSourcePanel.getPropertiesPanels()) {
            String fileValue = StringUtils.trim(propertiesPanel.getProperties());
            String editorValue = StringUtils.trim(propertiesPanel.getValue());
            if (!Objects.equals(fileValue, editorValue)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void showDiff() {
        List<TextDiffWindow.SourceInfo> sourceInfoList = new ArrayList<>();
        // One diff entry per panel: the full path fills the first two arguments, the disk text and
        // the editor text come next, and the bare file name is last.
        for (PropertiesPanel propertiesPanel : propertiesSourcePanel.getPropertiesPanels()) {
            TextDiffWindow.SourceInfo propertiesSourceInfo = new TextDiffWindow.SourceInfo(
                    propertiesPanel.getFullPath().toString(),
                    propertiesPanel.getFullPath().toString(),
                    propertiesPanel.getProperties(),
                    propertiesPanel.getValue(),
                    propertiesPanel.getFullPath().getFileName().toString());
            sourceInfoList.add(propertiesSourceInfo);
        }

        TextDiffWindow textDiffWindow = new TextDiffWindow(sourceInfoList, Collections.emptyList());
        // The window itself decides whether any entry differs; otherwise only a notification is
        // shown.
        if (textDiffWindow.isChanged()) {
            app.showWindow(textDiffWindow);
        } else {
            showNoChangesNotification();
        }
    }

    @Override
    public boolean confirmBeforeClose() {
        // Closing is allowed at once in read-only mode or when every panel matches its file.
        if (app.isReadOnlyMode() || notChanged())
            return true;

        // When asking is turned off, unsaved edits are dropped with only a notification.
        if (!isAskBeforeClosing(project)) {
            showNoSavedNotification();
            return true;
        }

        Map<String, Boolean> options = getDoNotShowBooleanValues();

        // The result index follows the option order: 0 discard, 1 save, 2 show diff, 3 cancel.
        app.showOptionsDialog(msg.get("AppPropertiesEditPage.closeTitle"),
                msg.get("AppPropertiesEditPage.modified"),
                new String[]{msg.get(Messages.Common.DONT_SAVE), msg.get(Messages.Common.SAVE), msg.get("showDiff"), msg.get(Messages.Common.CANCEL)},
                options,
                result -> {
                    if (result == 0) {
                        pageContainer.closePage(true);
                    } else if (result == 1) {
                        // Passing false keeps apply from closing the page itself; the close
                        // happens once applying is done, with closePage(true).
                        apply(false, () -> {
                            commitLocalChanges();
                            pageContainer.closePage(true);
                        });
                    } else if (result == 2) {
                        showDiff();
                    }
                    // The do-not-show choices are saved for every result, cancel included.
                    saveAskBeforeClosingValue(eventEngine, options);
                });
        // Returning false keeps the page open; the dialog callback closes it later if needed.
        return false;
    }

    @Override
    public TabSheet getTabSheet() {
        return propertiesSourcePanel.getTabSheet();
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void reopen() {
        eventEngine.post(new GoToAppPropertiesSourceEvent());
    }

    @Override
    public boolean isNew() {
        return false;
    }

    @Override
    public SearchItem getPageHistoryItem() {
        return new SearchItem(SearchItem.Type.APP_PROPERTIES);
    }

    @Subscribe
    public void onFileChange(FileChangeEvent event) {
        // The event path must equal a panel's full path exactly. The break makes sure at most one
        // dialog is shown per event.
        for (PropertiesPanel propertiesPanel : propertiesSourcePanel.getPropertiesPanels()) {
            if (event.getPath().equals(propertiesPanel.getFullPath())) {
                app.accessSynchronously(this::showExternalChangeDialog);
                break;
            }
        }
    }

    @Override
    @Nullable
    protected OpenIdeInfo getReferenceEditableObject() {
        // The selected tab yields its file path with position 0. Null is returned when the
        // selected tab is not a PropertiesPanel, for example when there is no selected tab.
        Component selectedTab = propertiesSourcePanel.getTabSheet().getSelectedTab();
        if (selectedTab instanceof PropertiesPanel) {
            return new OpenIdeInfo(((PropertiesPanel) selectedTab).getFullPath(), 0);
        }
        return null;
    }
}
