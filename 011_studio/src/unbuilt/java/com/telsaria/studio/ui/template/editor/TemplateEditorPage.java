/*
 * Hosts the template editor as a tab sheet with a properties tab, one tab per source file item and
 * a messages tab. showTemplate gives the panels a copy of the template to edit, so the original
 * stays unchanged until a save. save asks each SaveableTab to write into that copy and checks the
 * directory name. It then copies the edits back into the original, posts a SaveTemplateAction and
 * closes the page. canClose closes at once in dev mode or when nothing needs asking; otherwise it
 * offers to discard, save or cancel.
 */
package com.telsaria.studio.ui.template.editor;

import com.telsaria.studio.backend.page.PageContext;
import com.telsaria.studio.backend.template.TemplateService;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.event.ActivePageEvent;
import com.telsaria.studio.common.event.SaveTemplateAction;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceFileItem;
import com.telsaria.studio.common.model.Template;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.EntityPageOwner;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Component;
import com.vaadin.ui.TabSheet;

import java.nio.file.Files;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class TemplateEditorPage extends AbstractPage implements EntityPageOwner {

    private TemplateService templateService;

    private TemplatePropertiesEditorPanel propertiesPanel;
    private MessagesTemplateEditorPanel messagesPanel;

    private Template originalTemplate;
    private Template editedTemplate;

    private TabSheet tabs;

    private boolean creating = false;
    private boolean saved = false;

    private Project pageEntity;

    public TemplateEditorPage(App app, PageNavigator pageNavigator, Messages messages, PageContext context,
                              TemplatePropertiesEditorPanel propertiesPanel, MessagesTemplateEditorPanel messagesPanel,
                              TemplateService templateService, Project project) {
        super(app, pageNavigator, messages, context);
        this.propertiesPanel = propertiesPanel;
        this.messagesPanel = messagesPanel;
        this.templateService = templateService;
        this.pageEntity = project;

        addButtonBeforeClose(createOkButton());

        captionLabel.setContentMode(ContentMode.HTML);

        tabs = new TabSheet();
        tabs.setStyleName("borderless");
        tabs.setSizeFull();
        contentLayout.addComponent(tabs);
    }

    @Override
    public void onShow() {
        eventBus.post(new ActivePageEvent(this, "template_edit_page", null, null));
    }

    /**
     * Each call adds tabs without removing earlier ones, so it runs once for each page.
     */
    public void showTemplate(Template template, boolean creating) {
        this.originalTemplate = template;
        this.creating = creating;
        // Both panels load editedTemplate, not the original, so leaving without saving leaves
        // originalTemplate as it was.
        editedTemplate = new Template().copyFrom(template);

        tabs.addTab(propertiesPanel, messages.getMessage("ScreenTemplateBrowse.properties"));

        for (SourceFileItem item : template.getSourceFileItems()) {
            SourceFileTab sourceFileTab = new SourceFileTab(app, messages, item);
            // Example: two items named main with extensions java and xml. The first tab gets the
            // caption MAIN. The second finds MAIN already used by a SourceFileTab and becomes
            // "MAIN (xml)". Only SourceFileTab captions are compared, so the properties tab's
            // caption never causes a suffix.
            String tabName = StringUtils.upperCase(item.getName());

            // a caption already used by another source file tab gets the file extension appended
            for (Component component : tabs) {
                if (!(component instanceof SourceFileTab)) {
                    continue;
                }
                TabSheet.Tab tab = tabs.getTab(component);
                if (tab != null && tabName.equals(tab.getCaption())) {
                    tabName += " (" + item.getFileExt() + ")";
                }
            }
            tabs.addTab(sourceFileTab, tabName);
        }

        tabs.addTab(messagesPanel, messages.getMessage("ScreenTemplateBrowse.messages"));

        propertiesPanel.loadTemplate(editedTemplate);
        messagesPanel.loadTemplate(editedTemplate);
    }

    @Override
    public String getPageId() {
        return "template-editor";
    }

    @Override
    public String getCaption() {
        return messages.getMessage("ScreenTemplateEditor.editor");
    }

    @Override
    protected void save(boolean close) {
        // Tabs are asked in tab order, and the save stops at the first one that returns false.
        // Writes made by earlier tabs stay in editedTemplate, while originalTemplate is not
        // touched.
        for (Component component : tabs) {
            if (component instanceof SaveableTab && !((SaveableTab) component).saveTemplate(editedTemplate)) {
                return;
            }
        }

        if (!validateDirName()) {
            return;
        }

        // The action is built on originalTemplate before copyFrom fills it, so whatever receives
        // the event gets the same object, now holding the edited values.
        SaveTemplateAction saveTemplateAction = new SaveTemplateAction(originalTemplate, this, creating);
        originalTemplate.copyFrom(editedTemplate);
        eventBus.post(saveTemplateAction);

        // The saved flag is read through isSaved after the page closes.
        saved = true;
        pageNavigator.closePage(true);
    }

    /**
     * Only a new template or a changed dirName is checked, so an existing template that keeps its
     * dirName is not tested against its own directory. Example: renaming dirName from a to b
     * fails, with a tray notification, when templatesDir/b already exists.
     */
    private boolean validateDirName() {
        if (creating || !Objects.equals(originalTemplate.getDirName(), editedTemplate.getDirName())) {
            if (Files.exists(templateService.getTemplatesDir().resolve(editedTemplate.getDirName()))) {
                app.showTrayNotification(messages.getMessage("ScreenTemplateEditor.duplicateDirName"));
                return false;
            }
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
        // In dev mode the page closes without any dialog.
        if (app.isDevMode()) {
            return true;
        }
        // if we have not changed anything in this page, just close it
        if (!isAskBeforeClosing(pageEntity)) {
            showNothingSaved();
            return true;
        }

        Map<String, Object> preferences = createDialogOptions();
        String[] options = new String[]{
                messages.getMessage(MessageKeys.DISCARD),
                messages.getMessage(MessageKeys.SAVE),
                messages.getMessage(MessageKeys.CANCEL)};
        // choice is the index into options. 0 discards the edits and closes the page, 1 saves, and
        // 2 (cancel) does nothing but store the dialog settings. Returning false keeps the page
        // open until the callback acts.
        app.showOptionsDialogWithFlags(getCaption(), messages.getMessage("EntityDesignPage.modified"), options, preferences,
                choice -> {
                    if (choice == 0) {
                        pageNavigator.closePage(true);
                    } else if (choice == 1) {
                        // save closes the page once it succeeds
                        save(false);
                    }
                    saveDialogSettings(eventBus, preferences);
                });
        return false;
    }

    @Override
    public void handleNewItemShortcut() {
        // The new-item shortcut adds a property in the properties tab, the same as its Add button,
        // whose tooltip shows Ctrl+\.
        propertiesPanel.addProperty();
    }
}
