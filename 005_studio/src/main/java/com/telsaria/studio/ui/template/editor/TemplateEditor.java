/*
 * Page that edits a template on a copy and writes it back only when every panel commits and the
 * name checks pass. setScreenTemplate is called after construction. It makes the working copy,
 * builds a properties tab, one source tab per source file and a messages tab, and loads the copy
 * into the properties and messages panels. apply has each tab panel commit into the copy and
 * checks the directory name, then the name, for clashes. It then copies the result onto the
 * original, posts a change event and closes the page. confirmBeforeClose offers discard, save or
 * cancel.
 */
package com.telsaria.studio.ui.template.editor;

import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.backend.template.TemplateLoader;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.HelpContextChangeEvent;
import com.telsaria.studio.common.events.TemplateChangeEvent;
import com.telsaria.studio.common.model.CommonTemplate;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.NewItemShortcutHandler;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageContainer;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.TabSheet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class TemplateEditor extends AbstractPage implements NewItemShortcutHandler {

    private TemplateLoader templateLoader;
    private TemplatePropertiesEditorPanel createTemplatePropertiesPanel;
    private MessagesTemplateEditorPanel messagesTemplatePanel;

    /**
     * The template as passed in. It changes only in apply, when the edited state is copied onto
     * it.
     */
    private CommonTemplate commonTemplate;

    private TabSheet tabSheet;
    /**
     * Working copy that the panels read from and commit into.
     */
    private CommonTemplate editedCommonTemplate;
    private boolean isNew = false;
    /**
     * Set only after a successful apply, so callers can tell a save from a plain close through
     * isApplied.
     */
    private boolean applied = false;
    private Project project;

    public TemplateEditor(App app,
                          PageContainer pageContainer,
                          Messages msg,
                          StatManager statManager,
                          TemplatePropertiesEditorPanel createTemplatePropertiesPanel,
                          MessagesTemplateEditorPanel messagesTemplatePanel,
                          TemplateLoader templateLoader,
                          Project project) {
        super(app, pageContainer, msg, statManager);
        this.createTemplatePropertiesPanel = createTemplatePropertiesPanel;
        this.messagesTemplatePanel = messagesTemplatePanel;
        this.templateLoader = templateLoader;
        this.project = project;

        Button okBtn = createOkButton();
        addButtonToCaption(okBtn);

        pageCaptionLab.setContentMode(ContentMode.HTML);

        tabSheet = new TabSheet();
        tabSheet.setStyleName("borderless");
        tabSheet.setSizeFull();
        content.addComponent(tabSheet);
    }

    @Override
    public void opened() {
        eventEngine.post(new HelpContextChangeEvent(this, "template_edit_page", null, null));
    }

    public void setScreenTemplate(CommonTemplate commonTemplate, boolean isNew) {
        this.commonTemplate = commonTemplate;
        this.isNew = isNew;

        // Source panels are built from the original's items but commit into this copy, matching
        // items by name and extension.
        editedCommonTemplate = new CommonTemplate().copyFrom(commonTemplate);

        tabSheet.addTab(createTemplatePropertiesPanel, msg.get("ScreenTemplateBrowse.properties"));
        for (CommonTemplate.SourceFileItem sourceFileItem : commonTemplate.getSourceFileItems()) {
            SourceTemplateEditorPanel sourceEditor = new SourceTemplateEditorPanel(app, msg, sourceFileItem);
            // Example: two items named screen with extensions java and xml. The first tab is
            // SCREEN; the second finds SCREEN already used and becomes SCREEN (xml).
            String tabCaption = StringUtils.upperCase(sourceFileItem.getName());
            for (Component component : tabSheet) {
                if(component instanceof SourceTemplateEditorPanel) {
                    TabSheet.Tab sourceTab = tabSheet.getTab(component);
                    // Append the file extension when another source tab already has this caption
                    if (sourceTab != null && tabCaption.equals(sourceTab.getCaption())) {
                        tabCaption += " (" + sourceFileItem.getFileExt() + ")";
                    }
                }
            }
            tabSheet.addTab(sourceEditor, tabCaption);
        }

        tabSheet.addTab(messagesTemplatePanel, msg.get("ScreenTemplateBrowse.messages"));

        // Only the properties and messages panels are activated here, because the source panels
        // filled themselves in their constructors.
        createTemplatePropertiesPanel.activate(editedCommonTemplate);
        messagesTemplatePanel.activate(editedCommonTemplate);
    }

    @Override
    public String getName() {
        return "template-editor";
    }

    @Override
    public String getPageCaption() {
        return msg.get("ScreenTemplateEditor.editor");
    }

    @Override
    protected void apply(boolean close) {
        // Panels commit in tab order, and the first false stops apply. Panels before it have
        // already written into the copy, but the original is not touched.
        for (Component sourceEditor : tabSheet) {
            if (sourceEditor instanceof TemplateEditorPanel) {
                if (!((TemplateEditorPanel) sourceEditor).commit(editedCommonTemplate)) {
                    return;
                }
            }
        }

        if (!checkDirName() || !checkName()) {
            return;
        }

        // The event holds the original object, which copyFrom updates in place before the event is
        // posted.
        TemplateChangeEvent templateChangeEvent = new TemplateChangeEvent(commonTemplate, this, isNew);
        commonTemplate.copyFrom(editedCommonTemplate);
        eventEngine.post(templateChangeEvent);
        applied = true;
        pageContainer.closePage(true);
    }

    private boolean checkName() {
        String templateName = editedCommonTemplate.getName();
        // An existing template that keeps its name skips the check. Otherwise the name must not
        // match any built-in or project template of the same type, ignoring case.
        if (!isNew && Objects.equals(commonTemplate.getName(), templateName)) {
            return true;
        }

        CommonTemplate.TemplateType templateType = editedCommonTemplate.getTemplateType();
        List<CommonTemplate> allTemplates = new ArrayList<>();
        allTemplates.addAll(templateLoader.getCubaTemplates(templateType));
        allTemplates.addAll(templateLoader.loadProjectTemplates(templateType));
        if (allTemplates.stream().anyMatch(t -> templateName.equalsIgnoreCase(t.getName()))) {
            app.showWrapNotification(msg.format("ScreenTemplateEditor.duplicateName", templateName));
            return false;
        }
        return true;
    }

    private boolean checkDirName() {
        String templateDirName = editedCommonTemplate.getDirName();
        // Same rule as checkName: an unchanged directory on an existing template passes. Otherwise
        // no folder of that name may exist under the project template directory for this type.
        if (!isNew && Objects.equals(commonTemplate.getDirName(), templateDirName)) {
            return true;
        }

        Path templatePath = templateLoader.getProjectTemplateDir(
                editedCommonTemplate.getTemplateType()).resolve(templateDirName);
        if (Files.exists(templatePath)) {
            app.showWrapNotification(msg.format("ScreenTemplateEditor.duplicateDirName", templateDirName));
            return false;
        }
        return true;
    }

    public boolean isApplied() {
        return applied;
    }

    public CommonTemplate getCommonTemplate() {
        return commonTemplate;
    }

    @Override
    @Nullable
    public TabSheet getTabSheet() {
        return tabSheet;
    }

    @Override
    public boolean confirmBeforeClose() {
        // In read-only mode the page closes without asking.
        if (app.isReadOnlyMode()) {
            return true;
        }

        // When isAskBeforeClosing is false for the project, the page closes at once and shows a
        // not-saved notice.
        if (!isAskBeforeClosing(project)) {
            showNoSavedNotification();
            return true;
        }

        Map<String, Boolean> options = getDoNotShowBooleanValues();
        app.showOptionsDialog(
                getPageCaption(),
                msg.get("EntityDesignPage.modified"),
                new String[]{
                        msg.get(Messages.Common.DONT_SAVE),
                        msg.get(Messages.Common.SAVE),
                        msg.get(Messages.Common.CANCEL)
                },
                options,
                result -> {
                    // Result indexes follow the button array. 0 closes without saving, 1 runs
                    // apply, which closes only if it succeeds, and 2 (cancel) leaves the page
                    // open.
                    if (result == 0) {
                        pageContainer.closePage(true);
                    } else if (result == 1) {
                        apply(false);
                    }
                    saveAskBeforeClosingValue(eventEngine, options);
                });

        // Returning false keeps the page open until the dialog callback decides.
        return false;
    }

    @Override
    public void handleNewItemShortcut() {
        createTemplatePropertiesPanel.addNewProperty();
    }
}
