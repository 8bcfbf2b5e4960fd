/*
 * Page for editing a project's messages pack. It embeds the locale tabs and binds them to a
 * directory through setMessagesPath. It saves them on OK or Apply and checks for unsaved text
 * before the page may be left. Unsaved text is found by comparing each editor with its file on
 * disk, not through hasUnsavedChanges. A subscriber re-checks the pack when a matching messages
 * file changes, and the search, location and navigator hooks all derive from messagesPath.
 */
package com.telsaria.studio.ui.messages;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.HelpContextChangeEvent;
import com.telsaria.studio.common.events.NewCommitEvent;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.AccordionAware;
import com.telsaria.studio.ui.PageLocation;
import com.telsaria.studio.ui.SearchItemProvider;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.CloseCallback;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.app.SearchItem;
import com.telsaria.studio.ui.explorer.DataModelNavigatorContent;
import com.telsaria.studio.ui.screendesigner.GenericUiNavigatorContent;
import com.telsaria.studio.backend.settings.EditorSettings;
import com.vaadin.ui.Accordion;
import com.vaadin.ui.TabSheet;

import java.nio.file.Path;
import java.util.Objects;

import javax.annotation.Nullable;

public class MessagesDesignPage extends AbstractPage implements AccordionAware, SearchItemProvider {

    private final App app2;
    private Project project;

    private LocaleMessagesTabs tabs;

    public static final String PAGE_ID = "msg";

    /**
     * Null until setMessagesPath runs and reset to null when the page closes after saving;
     * onFileChanged and getLocation accept null, while getSearchItem needs it set.
     */
    Path messagesPath;

    public MessagesDesignPage(App app, Project project, PageNavigator pageNavigator, Messages messages, EditorSettings config) {
        super(app, pageNavigator, messages, config);
        this.app2 = app;
        this.project = project;

        // The tabs component is obtained from the app's bean lookup rather than constructed here.
        tabs = app.getBean(LocaleMessagesTabs.class);

        addButtonBeforeClose(createOkButton());
        addButtonBeforeClose(createApplyButton());

        contentLayout.addComponent(tabs);
    }

    @Override
    public void onShow() {
        eventBus.post(new HelpContextChangeEvent(this, "msg_page", null, null));
    }

    public Path getMessagesPath() {
        return messagesPath;
    }

    public void setMessagesPath(Path path) {
        this.messagesPath = path;
        // Rebuilds every locale tab for the new directory, so unsaved edits in the old tabs are
        // dropped.
        tabs.showMessages(path);
    }

    @Override
    protected void afterSave(boolean close) {
        // Files are written before the commit event is posted, so the event follows the writes.
        tabs.saveAll();
        eventBus.post(new NewCommitEvent(
                messages.format("LocalHistory.applyObject", "messages", messagesPath)));
        if (close) {
            pageManager.closePage(false);
            // Clearing the path after closing makes later file events return early in
            // onFileChanged.
            messagesPath = null;
        }
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        return tabs.getTabSheet();
    }

    @Override
    public String getPageId() {
        return PAGE_ID;
    }

    @Override
    public boolean isPageEnabled() {
        for (MessagesFileEditor editor : tabs.getPages()) {
            // readFile yields "" for a missing file, so an untouched editor for a locale without a
            // file counts as unchanged.
            if (!Objects.equals(editor.readFile(), editor.getText())) {
                app2.showOptionDialog(
                        messages.getMessage("MessagesDesignPage.closeTitle"),
                        messages.getMessage("MessagesDesignPage.modified"),
                        new String[]{
                                messages.get(Messages.Common.DONT_SAVE),
                                messages.get(Messages.Common.SAVE),
                                messages.get(Messages.Common.CANCEL)
                        },
                        new CloseCallback() {
                            @Override
                            public void onClose(int option) {
                                // The option index follows the button array: 0 closes without
                                // saving, 1 saves then closes, and 2 (Cancel) or any other value
                                // keeps the page open.
                                if (option == 0) {
                                    pageManager.closePage(true);
                                } else if (option == 1) {
                                    afterSave(false);
                                    pageManager.closePage(true);
                                    messagesPath = null;
                                }
                            }
                        }
                );
                // Stops at the first modified page; the dialog settles the outcome later, so the
                // immediate answer is false.
                return false;
            }
        }
        return true;
    }

    @Override
    public String getCaption() {
        return messages.getMessage("MessagesDesignPage.closeTitle");
    }

    @Subscribe
    public void onFileChanged(FileChangeEvent event) {
        if (messagesPath == null) {
            return;
        }
        Path changedPath = event.getPath();
        String fileName = changedPath.getFileName().toString();
        // Example: with messagesPath /p/src/com/app, a change to
        // /p/src/com/app/messages_fr.properties matches, while /p/src/com/app/other.properties
        // does not. Path.startsWith compares whole path elements, not string prefixes.
        boolean isMessageFile = changedPath.startsWith(messagesPath) && fileName.startsWith("messages") && fileName.endsWith(".properties");

        if (isMessageFile) {
            // The check is handed to app2.accessSynchronously instead of running directly in the
            // event handler.
            app2.accessSynchronously(new Runnable() {
                @Override
                public void run() {
                    checkExternalChanges();
                }
            });
        }
    }

    @Nullable
    @Override
    protected PageLocation getLocation() {
        return new PageLocation(
                this,
                messagesPath == null ? null : messagesPath.resolve("messages.properties")
        );
    }

    @Override
    public void setAccordion(@Nullable Accordion accordion) {
        DataModelNavigatorContent navigatorContent = app2.getBean(DataModelNavigatorContent.class);
        // The data model navigator is tried first and the generic UI navigator only if it does not
        // select the path; a null accordion still gets the selection, and only the tab switch is
        // skipped.
        if (navigatorContent.selectPath(messagesPath)) {
            if (accordion != null)
                accordion.setSelectedTab(navigatorContent);
            return;
        }

        GenericUiNavigatorContent guiNavigatorContent = app2.getBean(GenericUiNavigatorContent.class);
        if (guiNavigatorContent.selectPath(messagesPath)) {
            if (accordion != null)
                accordion.setSelectedTab(guiNavigatorContent);
            return;
        }
    }

    @Override
    public boolean hasUnsavedChanges() {
        return false;
    }

    @Override
    public SearchItem getSearchItem() {
        for (Module module : project.getModules()) {
            // The first module whose source root contains messagesPath wins. The name is built
            // from messagesPath relative to that root plus messages.properties, and null is
            // returned when no module matches.
            if (messagesPath.startsWith(module.getSrcPath()))
                return new SearchItem(ClassName.fromPath(
                        module.getSrcPath().relativize(messagesPath).resolve("messages.properties")).getName(),
                        messagesPath.toString(), SearchItem.Type.MESSAGES_PACK);
        }

        return null;
    }
}
