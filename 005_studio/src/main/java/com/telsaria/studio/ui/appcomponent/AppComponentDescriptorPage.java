/*
 * Provides an editor page for the project's app component descriptor XML. The constructor builds
 * the caption buttons, a read-only path row with a re-create button, and an XML code editor.
 * activate then fills the editor from the file, or from loader-generated text when the file is
 * absent. initValue is the baseline that notChanged, showDiff and the close dialog compare
 * against, and apply posts the editor text in an AppComponentDescriptorChangeEvent and moves that
 * baseline to it.
 */
package com.telsaria.studio.ui.appcomponent;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.appcomponent.AppComponentDescriptorLoader;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.events.AppComponentDescriptorChangeEvent;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.HelpContextChangeEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.PageHistory;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.app.SearchItem;
import com.telsaria.studio.ui.common.TextDiffWindow;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TextField;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.vaadin.aceeditor.AceMode;

import static com.telsaria.studio.common.Messages.Common.CANCEL;
import static com.telsaria.studio.common.Messages.Common.DONT_SAVE;
import static com.telsaria.studio.common.Messages.Common.NO;
import static com.telsaria.studio.common.Messages.Common.SAVE;
import static com.telsaria.studio.common.Messages.Common.YES;

public class AppComponentDescriptorPage extends AbstractPage implements PageHistory {

    private final CodeEditor descriptorEditor;

    /**
     * Baseline for change detection: the file text read in activate or the text last applied. It
     * is null when activate found no file.
     */
    private String initValue;

    private final Project project;

    private AppComponentDescriptorLoader appComponentDescriptorLoader;
    private final DdlLoader ddlLoader;

    public AppComponentDescriptorPage(App app, PageContainer pageContainer, Messages msg,
                                      StatManager statManager, Project project,
                                      AppComponentDescriptorLoader appComponentDescriptorLoader,
                                      DdlLoader ddlLoader) {
        super(app, pageContainer, msg, statManager);

        this.project = project;
        this.appComponentDescriptorLoader = appComponentDescriptorLoader;
        this.ddlLoader = ddlLoader;

        Button okButton = createOkButton();
        addButtonToCaption(okButton);
        Button applyButton = createApplyButton();
        addButtonToCaption(applyButton);
        addButtonToCaption(createShowDiffButton());

        HorizontalLayout topLayout = new HorizontalLayout();
        topLayout.setSpacing(true);
        topLayout.setMargin(true);
        topLayout.setWidth("100%");
        Label fileLab = new Label("File");
        fileLab.setWidthUndefined();
        topLayout.addComponent(fileLab);
        topLayout.setComponentAlignment(fileLab, Alignment.MIDDLE_LEFT);
        TextField fileField = new TextField();
        fileField.setWidth("100%");
        fileField.setValue(project.files().getAppComponentDescriptorPath().toString());
        fileField.setReadOnly(true);
        topLayout.addComponent(fileField);
        // The expand ratio gives the path field all spare width, so the label and the re-create
        // button keep their natural size.
        topLayout.setExpandRatio(fileField, 1);

        Button reCreateBtn = new StudioButton(msg.get("AppComponentDescriptorPage.reCreate"));
        reCreateBtn.addClickListener(new ReCreateClickListener());
        topLayout.addComponent(reCreateBtn);

        content.addComponent(topLayout);

        descriptorEditor = new CodeEditor();
        descriptorEditor.setSizeFull();
        descriptorEditor.setMode(AceMode.xml);
        content.addComponent(descriptorEditor);
        // The editor takes all remaining height but starts empty. It gets text only when activate
        // or setDescriptorValue runs.
        content.setExpandRatio(descriptorEditor, 1);
    }

    /**
     * When the file exists, its text goes into the editor and becomes the baseline. Otherwise the
     * baseline is null and the editor shows generated text, so a new descriptor can count as
     * changed before any edit.
     */
    public void activate() {
        Path appComponentDescriptorPath = project.files().getAppComponentDescriptorPath();
        if (Files.exists(appComponentDescriptorPath)) {
            initValue = StudioFiles.readString(appComponentDescriptorPath);
            descriptorEditor.setValue(initValue);
        } else {
            initValue = null;
            descriptorEditor.setValue(appComponentDescriptorLoader.create(ddlLoader));
        }
    }

    /**
     * Replaces the editor text without touching initValue, so the page may then report changes.
     */
    public void setDescriptorValue(String value) {
        descriptorEditor.setValue(value);
    }

    @Override
    public String getPageCaption() {
        return msg.get("AppComponentDescriptorPage.pageCaption");
    }

    /**
     * Nothing is written to disk here; the posted event carries the text. initValue is then set to
     * that text, so notChanged compares against what was just applied. With close true the page
     * closes; otherwise an apply notification is shown.
     */
    @Override
    protected void apply(boolean close) {
        String value = descriptorEditor.getValue();
        eventEngine.post(new AppComponentDescriptorChangeEvent(value));

        initValue = value;
        if (close) {
            pageContainer.closePage(true);
        } else {
            showApplyNotification();
        }
    }

    /**
     * Returns null because this page has no tab sheet.
     */
    @Nullable
    @Override
    public TabSheet getTabSheet() {
        return null;
    }

    @Override
    public String getName() {
        return "comp_descr";
    }

    @Override
    public void opened() {
        eventEngine.post(new HelpContextChangeEvent(this,
                "app_component_descriptor_page", null, null));
    }

    /**
     * Guava EventBus calls this for every FileChangeEvent. Objects.equals tolerates a null event
     * path, and Path.equals compares paths as written without resolving them, so only an event
     * carrying the descriptor path in the same form raises the dialog.
     */
    @Subscribe
    public void onFileChangeEvent(FileChangeEvent event) {
        Path path = event.getPath();
        Path appComponentDescriptorPath = project.files().getAppComponentDescriptorPath();
        if (Objects.equals(path, appComponentDescriptorPath)) {
            showExternalChangeDialog();
        }
    }

    @Override
    public boolean notChanged() {
        return equalsSource(initValue, descriptorEditor.getValue());
    }

    /**
     * Both sides of the diff are titled with the descriptor path, and the left side is the
     * baseline, which is null when activate found no file. The window opens only when it reports a
     * change; otherwise a notification says there is none.
     */
    @Override
    protected void showDiff() {
        Path appComponentDescriptorPath = project.files().getAppComponentDescriptorPath();
        TextDiffWindow.SourceInfo sourceInfo = new TextDiffWindow.SourceInfo(
                appComponentDescriptorPath.toString(),
                appComponentDescriptorPath.toString(),
                initValue,
                descriptorEditor.getValue(),
                null
        );

        TextDiffWindow textDiffWindow = new TextDiffWindow(
                sourceInfo,
                Collections.emptyList());

        if (textDiffWindow.isChanged()) {
            app.showWindow(textDiffWindow);
        } else {
            showNoChangesNotification();
        }
    }

    /**
     * Returns true, letting the caller close at once, in read-only mode, when asking before
     * closing is off (after a not-saved notice), or when nothing changed. Otherwise it returns
     * false and the dialog callback closes the page itself.
     */
    @Override
    public boolean confirmBeforeClose() {
        if (app.isReadOnlyMode()) {
            return true;
        } else if (!isAskBeforeClosing(project)) {
            showNoSavedNotification();
            return true;
        } else if (notChanged()) {
            return true;
        }

        Map<String, Boolean> options = getDoNotShowBooleanValues();

        app.showOptionsDialog(
                msg.get("AppComponentDescriptorPage.closeTitle"),
                msg.get("AppComponentDescriptorPage.modified"),
                new String[]{
                        msg.get(DONT_SAVE),
                        msg.get(SAVE),
                        msg.get("showDiff"),
                        msg.get(CANCEL)},
                options,
                result -> {
                    // Result indexes follow the options array: 0 discards, 1 saves, 2 shows the
                    // diff and keeps the page open, and 3 cancels.
                    if (result == 0) {
                        pageContainer.closePage(true);
                    } else if (result == 1) {
                        // apply(false) keeps the page open so that commitLocalChanges runs before
                        // closePage; apply(true) would close the page before the commit.
                        apply(false);

                        commitLocalChanges();

                        pageContainer.closePage(true);
                    } else if (result == 2) {
                        showDiff();
                    }

                    // Runs for every result, including cancel and show diff, so the do-not-show
                    // choice is stored whichever button was pressed.
                    saveAskBeforeClosingValue(eventEngine, options);
                }
        );

        return false;
    }

    @Override
    public SearchItem getPageHistoryItem() {
        return new SearchItem(SearchItem.Type.APP_COMPONENT_DESCRIPTOR);
    }

    /**
     * Regenerates at once when the editor matches the baseline. With unsaved edits it asks first
     * and regenerates only on confirmation.
     */
    private class ReCreateClickListener implements Button.ClickListener {
        @Override
        public void buttonClick(Button.ClickEvent event) {
            if (notChanged()) {
                recreateDescriptor();
            } else {
                app.showConfirmDialog(msg.get("AppComponentDescriptorPage.unsavedChanges"),
                        msg.get(YES), msg.get(NO),
                        confirmed -> {
                            if (confirmed) {
                                recreateDescriptor();
                            }
                        });
            }
        }
    }

    /**
     * Overwrites the editor with generated text but keeps initValue. If the generated text
     * differs, the page counts as changed until it is applied.
     */
    private void recreateDescriptor() {
        descriptorEditor.setValue(appComponentDescriptorLoader.create(ddlLoader));

        app.showWrapNotification(msg.get("AppComponentDescriptorPage.descrRecreated"));
    }
}
