/*
 * Editor page for the project's app component descriptor XML. Content comes from the file at the
 * project's descriptor path or, when that file is missing, from the descriptor generator.
 * savedContent holds the last loaded or saved text and is the baseline for change checks, diffs
 * and the close prompt. Saving posts a SaveContentEvent on the event engine instead of writing the
 * file here. The constructor registers the page on that engine, which routes file-change events to
 * onFileChanged, but it does not load content; reloadFromFile does that.
 */
package com.telsaria.studio.ui.descriptor;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.descriptor.DescriptorGenerator;
import com.telsaria.studio.backend.model.component.DescriptorModel;
import com.telsaria.studio.backend.service.BackendContext;
import com.telsaria.studio.common.FileUtils;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.ContextHelpEvent;
import com.telsaria.studio.common.events.FileChangedEvent2;
import com.telsaria.studio.common.events.SaveContentEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.common.DiffChecker;
import com.telsaria.studio.ui.common.SourceDiff;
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

public class AppComponentDescriptorPage extends AbstractPage
{
    private final CodeEditor editor;
    private final Project project;
    private EventEngine eventBus;

    private final DescriptorModel descriptorModel;
    private DescriptorGenerator descriptorGenerator;
    /**
     * Null when the file did not exist at the last reload.
     */
    private String savedContent;

    public AppComponentDescriptorPage(App app, PageNavigator pageManager, Messages messages, BackendContext backend, EventEngine eventBus, Project project, DescriptorGenerator descriptorGenerator, DescriptorModel descriptorModel)
    {
        super(app, pageManager, messages, backend);
        this.eventBus = eventBus;
        this.project = project;
        this.descriptorGenerator = descriptorGenerator;
        this.descriptorModel = descriptorModel;
        // Registration happens first, so onFileChanged receives events from this point on.
        eventBus.register(this);

        // Buttons are inserted before the close button in this order: OK, Apply, Diff.
        insertBeforeClose(createOkButton());
        insertBeforeClose(createApplyButton());
        insertBeforeClose(createDiffButton());

        HorizontalLayout actionsLayout = new HorizontalLayout();
        actionsLayout.setSpacing(true);
        actionsLayout.setMargin(true);
        actionsLayout.setWidth("100%");

        Label fileNameLabel = new Label("File");
        fileNameLabel.setWidthUndefined();
        actionsLayout.addComponent(fileNameLabel);
        actionsLayout.setComponentAlignment(fileNameLabel, Alignment.MIDDLE_LEFT);

        // Shows the descriptor path; the field is read-only, so the path cannot be edited here.
        TextField fileNameText = new TextField();
        fileNameText.setWidth("100%");
        fileNameText.setValue(project.getPaths().getAppComponentDescriptorPath().toString());
        fileNameText.setReadOnly(true);
        actionsLayout.addComponent(fileNameText);
        actionsLayout.setExpandRatio(fileNameText, 1f);

        Button reCreateButton = new StudioButton(messages.getMessage("AppComponentDescriptorPage.reCreate"));
        reCreateButton.addClickListener(new RecreateClickListener(this));
        actionsLayout.addComponent(reCreateButton);

        contentLayout.addComponent(actionsLayout);

        editor = new CodeEditor();
        editor.setSizeFull();
        editor.setMode(AceMode.xml);
        contentLayout.addComponent(editor);
        contentLayout.setExpandRatio(editor, 1);
    }

    /**
     * If the file exists, its text becomes both the baseline and the editor content. If it is
     * missing, the baseline is cleared and the editor gets freshly generated XML.
     */
    public void reloadFromFile() {
        Path descriptorPath = project.getPaths().getAppComponentDescriptorPath();
        if (Files.exists(descriptorPath)) {
            String content = FileUtils.readFile(descriptorPath);
            this.savedContent = content;
            editor.setValue(content);
        } else {
            this.savedContent = null;
            editor.setValue(descriptorGenerator.generate(descriptorModel));
        }
    }

    public void setEditorValue(String value) {
        editor.setValue(value);
    }

    @Override
    public String getTitle()
    {
        return messages.getMessage("AppComponentDescriptorPage.pageCaption");
    }

    /**
     * Posts the editor text, then makes that text the new baseline. With andClose the page is
     * closed; otherwise showNotSavedWarning is called.
     */
    @Override
    protected void setSavedState(boolean andClose)
    {
        String content = editor.getValue();
        eventBus.post(new SaveContentEvent(content));
        this.savedContent = content;
        if (andClose) {
            pageManager.closePage(true);
        } else {
            showNotSavedWarning();
        }
    }

    @Nullable
    @Override
    public TabSheet getTabSheet()
    {
        return null;
    }

    /**
     * Fixed identifier string returned for this page.
     */
    @Override
    public String getText()
    {
        return "comp_descr";
    }

    /**
     * Posts a context-help event for the "app_component_descriptor_page" topic each time the page
     * is shown.
     */
    @Override
    public void onShow()
    {
        eventBus.post(new ContextHelpEvent(this, "app_component_descriptor_page", null, null));
    }

    /**
     * Only events for the descriptor path trigger checkExternalChanges; the paths are compared
     * with Objects.equals.
     */
    @Subscribe
    public void onFileChanged(FileChangedEvent2 evt) {
        if (Objects.equals(evt.getPath(), project.getPaths().getAppComponentDescriptorPath())) {
            checkExternalChanges();
        }
    }

    /**
     * Compares the baseline with the current editor text through isSameText.
     */
    @Override
    protected boolean hasNoChanges()
    {
        return isSameText(savedContent, editor.getValue());
    }

    /**
     * Both sides of the diff are labeled with the descriptor path; the left side is the baseline
     * and the right side is the editor text. When there are no differences, only a warning is
     * shown.
     */
    @Override
    protected void onDiffRequested()
    {
        Path descriptorPath = project.getPaths().getAppComponentDescriptorPath();
        SourceDiff sourceDiff = new SourceDiff(descriptorPath.toString(), descriptorPath.toString(), savedContent, (String) editor.getValue(), null);
        DiffChecker diffChecker = new DiffChecker(sourceDiff, Collections.emptyList());
        if (diffChecker.hasDifferences()) {
            showDiff(diffChecker);
        } else {
            warnNoChanges();
        }
    }

    /**
     * Returns true to close now or false to defer. Read-only mode closes at once. When the project
     * is not set to ask before closing, warnNoSaved is called and the page closes. An unchanged
     * page also closes. Otherwise a four-option dialog decides later, and the method returns
     * false.
     */
    @Override
    public boolean isClosable()
    {
        if (app.isReadOnlyMode())
            return true;
        if (!isAskBeforeClosing(project)) {
            warnNoSaved();
            return true;
        } else {
            if (hasNoChanges()) {
                return true;
            } else {
                // Checkbox states shown in the dialog; getIgnoreOptions supplies them and
                // storeDoNotShow writes them back.
                Map dontShow = getIgnoreOptions();
                app.showOptionsDialogWithStates(
                        messages.getMessage("AppComponentDescriptorPage.closeTitle"),
                        messages.getMessage("AppComponentDescriptorPage.modified"),
                        new String[] {
                                messages.getMessage(MessageKeys.SAVE),
                                messages.getMessage(MessageKeys.DONT_SAVE),
                                messages.getMessage("showDiff"),
                                messages.getMessage(MessageKeys.NO) },
                        dontShow,
                        result -> {
                            // Option indices are 0 Save, 1 Don't save, 2 Show diff and 3 No. Save
                            // runs setSavedState(false), then save(), then closes the page. Don't
                            // save closes without saving. Show diff opens the diff and leaves the
                            // page open. No does nothing. The checkbox states are stored after
                            // every choice.
                            if (result == 0) {
                                setSavedState(false);
                                save();
                                pageManager.closePage(true);
                            } else if (result == 1) {
                                pageManager.closePage(true);
                            } else if (result == 2) {
                                onDiffRequested();
                            }
                            storeDoNotShow(eventBus, dontShow);
                        }
                );
                return false;
            }
        }
    }

    /**
     * Replaces the editor text with generated XML and shows a tray message. The baseline is left
     * as it was, so the new text is compared against the last loaded or saved text.
     * Package-private so that RecreateClickListener can call it.
     */
    final void recreateDescriptor() {
        editor.setValue(descriptorGenerator.generate(descriptorModel));
        app.showTrayMessage(messages.getMessage("AppComponentDescriptorPage.descrRecreated"));
    }
}
