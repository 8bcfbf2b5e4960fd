/*
 * Tabbed page for editing a template. showTemplate copies the template, builds one tab for
 * properties, one per source file and one for messages, and loads the copy into the properties and
 * messages panels. save runs the save of each TemplatePanel tab against the copy and stops at the
 * first failure. It then checks the directory name, copies the edits into the original, dispatches
 * a save task and closes the tab. canClose either closes at once or asks whether to discard, save
 * or cancel. showTemplate must run before save, because both work on originalTemplate and
 * editedTemplate.
 */
package com.telsaria.studio.ui.template.editor;

import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.tasks.OpenPageAction;
import com.telsaria.studio.common.tasks.SaveTemplateTask;
import com.telsaria.studio.common.model.ProjectModel;
import com.telsaria.studio.common.model.SourceFileItem;
import com.telsaria.studio.common.model.Template;
import com.telsaria.studio.backend.project.ProjectContext;
import com.telsaria.studio.backend.workspace.Workspace;
import com.telsaria.studio.ui.TabbedPage;
import com.telsaria.studio.ui.app.ActiveTabHolder;
import com.telsaria.studio.ui.app.App;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Component;
import com.vaadin.ui.TabSheet;

import java.nio.file.Files;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class TemplateEditorScreen extends TabbedPage {
    private Workspace workspace;
    private TemplatePropertiesEditorPanel contentPanel;
    private MessagesTemplateEditorPanel messagesPanel;
    /**
     * The template as given; it receives the edits only when a save succeeds.
     */
    private Template originalTemplate;
    private TabSheet tabs;
    /**
     * Working copy that every panel's save writes into.
     */
    private Template editedTemplate;
    private boolean isNew = false;
    private boolean saved = false;
    private ProjectModel modifiedState;

    public TemplateEditorScreen(App app, ActiveTabHolder activeTabHolder, Messages messages, ProjectContext projectContext, TemplatePropertiesEditorPanel contentPanel, MessagesTemplateEditorPanel messagesPanel, Workspace workspace, ProjectModel modifiedState) {
        super(app, activeTabHolder, messages, projectContext);
        this.contentPanel = contentPanel;
        this.messagesPanel = messagesPanel;
        this.workspace = workspace;
        this.modifiedState = modifiedState;
        setTitle(createTitle());
        titleLabel.setContentMode(ContentMode.HTML);
        tabs = new TabSheet();
        tabs.setStyleName("borderless");
        tabs.setSizeFull();
        contentLayout.addComponent(tabs);
    }

    @Override
    public void openPage() {
        OpenPageAction openPageAction = new OpenPageAction(this, "template_edit_page", null, null);
        dispatcher.dispatch(openPageAction);
    }

    public void showTemplate(Template template, boolean isNew) {
        this.originalTemplate = template;
        this.isNew = isNew;

        // Editing a copy leaves the original unchanged until save succeeds, so discarding needs no
        // rollback.
        editedTemplate = new Template().copyFrom(originalTemplate);

        tabs.addTab(contentPanel, messages.getMessage("ScreenTemplateBrowse.properties"));


        // Source panels read from the original's items, but their save writes into the copy's item
        // that matches by name and extension.
        for (SourceFileItem sourceFile : originalTemplate.getSourceFileItems()) {
            SourceTemplateEditorPanel sourceCodePanel = new SourceTemplateEditorPanel(
                    app,
                    messages,
                    sourceFile);
            String tabCaption = StringUtils.upperCase(sourceFile.getName());

            // Items that share a name get a distinguishing caption: a second "VIEW" becomes "VIEW
            // (xml)". Only tabs already added are checked, so the first one keeps the plain
            // caption.
            for (Component existingCmp : tabs) {
                if (existingCmp instanceof SourceTemplateEditorPanel) {
                    TabSheet.Tab existingTab = tabs.getTab(existingCmp);
                    if (existingTab == null) {
                        continue;
                    }
                    if (tabCaption.equals(existingTab.getCaption())) {
                        tabCaption = tabCaption + " (" + sourceFile.getFileExt() + ")";
                    }
                }
            }

            tabs.addTab(sourceCodePanel, tabCaption);
        }

        tabs.addTab(messagesPanel, messages.getMessage("ScreenTemplateBrowse.messages"));

        contentPanel.load(editedTemplate);

        messagesPanel.load(editedTemplate);
    }

    @Override
    public String getPageId() {
        return "template-editor";
    }

    @Override
    public String getPageTitle() {
        return messages.getMessage("ScreenTemplateEditor.editor");

    }

    @Override
    protected void save(boolean close) {
        // Iteration follows tab order, so a failing source panel stops the save before the
        // messages panel writes anything.
        for (Component tabComponent : tabs) {
            if (!(tabComponent instanceof TemplatePanel)) {
                continue;
            }

            TemplatePanel templatePanel = (TemplatePanel) tabComponent;
            if (!templatePanel.save(editedTemplate)) {
                return;
            }
        }

        if (!isDirNameValid()) {
            return;
        }

        SaveTemplateTask saveEntityTask = new SaveTemplateTask(originalTemplate, this, isNew);
        // Edits reach the original only after every panel and the directory check have passed.
        originalTemplate.copyFrom(editedTemplate);
        dispatcher.dispatch(saveEntityTask);

        // The flag is recorded for callers of isSaved, and then the active tab closes.
        saved = true;

        tabHolder.closeActive(true);
    }

    private boolean isDirNameValid() {
        // An existing template that keeps its directory name needs no check. New templates and
        // renamed ones fail if the target directory already exists under the workspace templates
        // directory.
        if (!isNew && Objects.equals(originalTemplate.getDirName(), editedTemplate.getDirName())) {
            return true;
        }

        java.nio.file.Path targetPath = workspace.getTemplatesDir().resolve(editedTemplate.getDirName());
        if (Files.exists(targetPath)) {
            app.showMessage(messages.getMessage("ScreenTemplateEditor.duplicateDirName"));
            return false;
        }
        return true;
    }

    public boolean isSaved() {
        return saved;
    }

    public Template getOriginalTemplate() {
        return originalTemplate;
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        return tabs;
    }

    @Override
    public boolean canClose() {
        // While the app is closing, the tab closes without a prompt.
        if(app.isClosing()) {
            return true;
        }

        // An unmodified page is disposed and allowed to close.
        if(!isModified(modifiedState)) {
            dispose();
            return true;
        }

        // Tab states are saved before the dialog and restored after any choice. Index 0 discards
        // by closing, 1 saves, and 2 (cancel) only restores the states.
        Map tabs = saveTabStates();
        app.showOptionDialog(messages.getMessage(getPageTitle()), messages.getMessage("EntityDesignPage.modified"),
                new String[]{messages.getMessage(MessageKeys.DISCARD), messages.getMessage(MessageKeys.SAVE), messages.getMessage(MessageKeys.CANCEL)},
                tabs, index -> {
                    if (index == 0) {
                        tabHolder.closeActive(true);
                    } else if (index == 1) {
                        save(false);
                    }
                    restoreTabStates(dispatcher, tabs);
                });

        // Closing is left to the dialog's callback, so the caller must not close the tab now.
        return false;
    }
}
