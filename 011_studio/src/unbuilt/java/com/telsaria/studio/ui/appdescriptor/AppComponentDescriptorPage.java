/*
 * Editor page for the app component descriptor XML at the project's descriptor path. reload fills
 * the editor from the file or, when no file exists, from the generator output. save posts the
 * editor text as a ContentChangedEvent and records it as savedContent, the baseline that
 * isUnchanged, the diff button and canClose compare against. A FileChangedEvent for the descriptor
 * path triggers the base class's external-changes dialog. Closing with unsaved edits asks whether
 * to discard, save, show the diff or cancel.
 */
package com.telsaria.studio.ui.appdescriptor;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.descriptor.DescriptorGenerator;
import com.telsaria.studio.backend.db.model.DbModelGenerator;
import com.telsaria.studio.backend.pages.PageContext;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.ActivePageEvent;
import com.telsaria.studio.common.events.ContentChangedEvent;
import com.telsaria.studio.common.events.FileChangedEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.AccordionItem;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.ObjectType;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.app.SearchResult;
import com.telsaria.studio.ui.common.ChangeCheck;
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

public class AppComponentDescriptorPage extends AbstractPage implements AccordionItem {

    private final CodeEditor editor;

    private final Project appComponent;

    /**
     * Text last read from or saved to the descriptor. It is null when reload found no file, which
     * makes any editor content count as changed.
     */
    private String savedContent;

    private DescriptorGenerator generator;

    /**
     * Passed to generator.generate both by reload when no file exists and by the Re-create button.
     */
    private final DbModelGenerator descriptorSource;

    public AppComponentDescriptorPage(App app, PageNavigator pageNavigator, Messages messages, PageContext context,
                                      Project project, DescriptorGenerator generator, DbModelGenerator descriptorSource) {
        super(app, pageNavigator, messages, context);
        this.appComponent = project;
        this.generator = generator;
        this.descriptorSource = descriptorSource;

        // Each call inserts before Close, giving the order OK, Apply, Diff, Close.
        addButtonBeforeClose(createOkButton());
        addButtonBeforeClose(createApplyButton());
        addButtonBeforeClose(createDiffButton());

        HorizontalLayout horizontalLayout = new HorizontalLayout();
        horizontalLayout.setSpacing(true);
        horizontalLayout.setMargin(true);
        horizontalLayout.setWidth("100%");

        Label fileLabel = new Label("File");
        fileLabel.setWidthUndefined();
        horizontalLayout.addComponent(fileLabel);
        horizontalLayout.setComponentAlignment(fileLabel, Alignment.MIDDLE_LEFT);

        TextField path = new TextField();
        path.setWidth("100%");
        path.setValue(project.getInfo().getAppComponentDescriptorPath().toString());
        path.setReadOnly(true);
        horizontalLayout.addComponent(path);
        horizontalLayout.setExpandRatio(path, 1);

        Button reCreate = new StudioButton(messages.getMessage("AppComponentDescriptorPage.reCreate"));
        reCreate.addClickListener(event -> recreateDescriptor());
        horizontalLayout.addComponent(reCreate);

        contentLayout.addComponent(horizontalLayout);

        editor = new CodeEditor();
        editor.setSizeFull();
        editor.setMode(AceMode.xml);
        contentLayout.addComponent(editor);
        contentLayout.setExpandRatio(editor, 1);
    }

    /**
     * The constructor does not call this, so the editor stays empty and savedContent stays null
     * until it runs.
     */
    public void reload() {
        Path path = appComponent.getInfo().getAppComponentDescriptorPath();

        if (Files.exists(path)) {
            savedContent = FileUtils2.readFile(path);
            editor.setValue(savedContent);
        } else {
            // With no file there is no saved baseline, so the generated text shows as modified
            // until it is saved.
            savedContent = null;
            String generatedDescriptor = this.generator.generate(descriptorSource);
            editor.setValue(generatedDescriptor);
        }
    }

    public void setContent(String content) {
        editor.setValue(content);
    }

    @Override
    public String getCaption() {
        return messages.getMessage("AppComponentDescriptorPage.pageCaption");
    }

    @Override
    protected void save(boolean closeAfter) {
        String content = editor.getValue();
        // The text is handed on through the event bus rather than written here. Recording it as
        // savedContent makes isUnchanged true until the next edit.
        eventBus.post(new ContentChangedEvent(content));
        this.savedContent = content;

        if (closeAfter) {
            // OK closes with true. Apply keeps the page open and shows the saved notice, which
            // also posts a ModelChangedEvent.
            pageNavigator.closePage(true);
        } else {
            showSaved();
        }
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        return null;
    }

    /**
     * The save listeners pass this id to PageContext.beforeSave.
     */
    @Override
    public String getPageId() {
        return "comp_descr";
    }

    @Override
    public void onShow() {
        eventBus.post(new ActivePageEvent(this, "app_component_descriptor_page", null, null));
    }

    @Subscribe
    public void onFileChanged(FileChangedEvent event) {
        // Only changes to this page's descriptor file raise the external-changes prompt.
        if (Objects.equals(event.getPath(), appComponent.getInfo().getAppComponentDescriptorPath())) {
            checkExternalChanges();
        }
    }

    @Override
    public boolean isUnchanged() {
        return isSameText(savedContent, editor.getValue());
    }

    @Override
    protected void applyChanges() {
        Path path = appComponent.getInfo().getAppComponentDescriptorPath();

        // Both sides carry the same path. The left side is the saved baseline, which is null when
        // no file existed.
        SourceDiff diff = new SourceDiff(
                path.toString(),
                path.toString(),
                savedContent, editor.getValue(),
                null);

        ChangeCheck check = new ChangeCheck(diff, Collections.emptyList());

        if (check.hasChanges()) {
            app.showDiffDialog(check);
        } else {
            showNoChanges();
        }
    }

    @Override
    public boolean canClose() {
        // In dev mode the page closes without any prompt.
        if (app.isDevMode()) {
            return true;
        }

        // When the project opted out of asking, the page closes with a nothing-saved notice
        // instead of a prompt.
        if (!isAskBeforeClosing(appComponent)) {
            showNothingSaved();
            return true;
        }

        if (isUnchanged()) {
            return true;
        }
        // From here the method returns false and the dialog callback does the closing itself. The
        // buttons map to 0 don't save, 1 save, 2 show diff and 3 cancel.
        final Map<String, Boolean> options = createDialogOptions();
        app.showOptionsDialogWithFlags(messages.getMessage("AppComponentDescriptorPage.closeTitle"),
                messages.getMessage("AppComponentDescriptorPage.modified"),
                new String[]{messages.getMessage(MessageKeys.DONT_SAVE), messages.getMessage(MessageKeys.SAVE), messages.getMessage("showDiff"), messages.getMessage(MessageKeys.CANCEL)},
                options, actionResult -> {
                    if (actionResult == 0) {
                        pageNavigator.closePage(true);
                    } else if (actionResult == 1) {
                        // Saves with false so the saved notice shows, then closes explicitly.
                        // Choosing diff (2) or cancel (3) leaves the page open.
                        save(false);
                        notifyChanged();
                        pageNavigator.closePage(true);
                    } else if (actionResult == 2) {
                        applyChanges();
                    }
                    // Runs for every choice, cancel included, so ticking do-not-show stops future
                    // prompts for this project.
                    saveDialogSettings(eventBus, options);
                });
        return false;
    }

    final void recreateDescriptor() {
        // savedContent is left unchanged, so the regenerated text counts as an unsaved change
        // unless it matches that baseline.
        String generatedDescriptor = this.generator.generate(descriptorSource);
        editor.setValue(generatedDescriptor);
        app.showTrayNotification(messages.getMessage("AppComponentDescriptorPage.descrRecreated"));
    }

    @Override
    public SearchResult getPageInfo() {
        return new SearchResult(ObjectType.APP_COMPONENT_DESCRIPTOR);
    }
}
