/*
 * Edits the messages*.properties files of one message pack directory through a
 * MessagesPropertiesPanel, with OK and Apply buttons in the caption. setMsgPackDir must be called
 * before the page is useful, because it stores the directory and builds the editor tabs from it.
 * apply writes every editor and posts a NewCommitEvent, and closes the page when asked.
 * confirmBeforeClose and onFileChange both depend on msgPackDir, which is reset to null whenever
 * the page closes after saving. After that reset, file events are ignored.
 */
package com.telsaria.studio.ui.msg;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.HelpContextChangeEvent;
import com.telsaria.studio.common.events.NewCommitEvent;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.NavigablePage;
import com.telsaria.studio.ui.PageHistory;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.app.SearchItem;
import com.telsaria.studio.ui.ed.DataModelNavigatorContent;
import com.telsaria.studio.ui.sd.GenericUiNavigatorContent;
import com.vaadin.ui.Accordion;
import com.vaadin.ui.Button;
import com.vaadin.ui.TabSheet;

import java.nio.file.Path;
import java.util.Objects;

import javax.annotation.Nullable;

public class MessagesDesignPage extends AbstractPage implements NavigablePage, PageHistory {

    private final App app;
    private Project project;

    /**
     * Holds one editor per configured locale. The editor tabs are rebuilt each time setMsgPackDir
     * calls activate.
     */
    private MessagesPropertiesPanel messagesPanel;

    public static final String NAME = "msg";

    /**
     * Null until setMsgPackDir runs and again after a save-and-close. While it is null,
     * onFileChange returns at once and getReferenceEditableObject yields an info with a null path.
     */
    private Path msgPackDir;

    public MessagesDesignPage(App app, Project project, final PageContainer pageContainer, Messages msg, StatManager statManager) {
        super(app, pageContainer, msg, statManager);
        this.app = app;
        this.project = project;

        messagesPanel = app.getBean(MessagesPropertiesPanel.class);

        Button okBtn = createOkButton();
        addButtonToCaption(okBtn);

        Button applyBtn = createApplyButton();
        addButtonToCaption(applyBtn);

        content.addComponent(messagesPanel);
    }

    @Override
    public void opened() {
        // Points context help at the "msg_page" topic whenever the page is opened.
        eventEngine.post(new HelpContextChangeEvent(this, "msg_page", null, null));
    }

    public Path getMsgPackDir() {
        return msgPackDir;
    }

    public void setMsgPackDir(Path msgPackDir) {
        this.msgPackDir = msgPackDir;
        // activate clears the old tabs and re-reads each locale file under the new directory, so
        // unsaved editor text from the previous pack is discarded.
        messagesPanel.activate(msgPackDir);
    }

    @Override
    protected void apply(boolean close) {
        // Every panel is written whether or not it changed. The commit event is then posted with
        // "messages" and the directory as format arguments.
        messagesPanel.commit();
        eventEngine.post(new NewCommitEvent(msg.format("LocalHistory.applyObject", "messages", msgPackDir)));
        if (close) {
            pageContainer.closePage(false);
            // Clearing the directory after closing stops later file events from raising the
            // external-change dialog.
            msgPackDir = null;
        }
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        return messagesPanel.getTabSheet();
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean confirmBeforeClose() {
        for (MessagesPropertiesPanel.MessagePanel messagePanel : messagesPanel.getMessagePanels()) {
            // getMessages re-reads the file from disk each time and returns "" for a missing file.
            // So an empty editor over a file that does not exist counts as unchanged.
            if (!Objects.equals(messagePanel.getMessages(), messagePanel.getValue())) {
                // The dialog answers asynchronously, so returning false keeps the page open for
                // now and the listener does the closing. Only the first modified panel found
                // raises the dialog.
                app.showOptionsDialog(
                        msg.get("MessagesDesignPage.closeTitle"),
                        msg.get("MessagesDesignPage.modified"),
                        new String[]{
                                msg.get(Messages.Common.DONT_SAVE),
                                msg.get(Messages.Common.SAVE),
                                msg.get(Messages.Common.CANCEL)
                        },
                        new OptionsDialog.Listener() {
                            @Override
                            public void onClose(int result) {
                                // result is the index of the chosen option: don't save, save, cancel
                                if (result == 0) {
                                    // Closing without writing anything.
                                    pageContainer.closePage(true);
                                } else if (result == 1) {
                                    // apply(false) writes the files without closing, so that the
                                    // close and the directory reset happen here. Cancel (index 2)
                                    // does nothing and the page stays open.
                                    apply(false);
                                    pageContainer.closePage(true);
                                    msgPackDir = null;
                                }
                            }
                        }
                );
                return false;
            }
        }
        return true;
    }

    @Override
    public String getPageCaption() {
        return msg.get("MessagesDesignPage.closeTitle");
    }

    @Subscribe
    public void onFileChange(FileChangeEvent event) {
        if (msgPackDir == null) {
            return;
        }

        Path path = event.getPath();
        String fileName = path.getFileName().toString();
        // With msgPackDir /p/src/com/acme, the path /p/src/com/acme/messages_ru.properties matches
        // and /p/src/com/acme/labels.properties does not. Path.startsWith compares whole name
        // elements, so /p/src/com/acmex/... does not match.
        boolean isChange = path.startsWith(msgPackDir) && fileName.startsWith("messages") && fileName.endsWith(".properties");
        if (isChange) {
            app.accessSynchronously(new Runnable() {
                @Override
                public void run() {
                    showExternalChangeDialog();
                }
            });
        }
    }

    @Nullable
    @Override
    protected OpenIdeInfo getReferenceEditableObject() {
        // The IDE reference is the default-locale file, even when another locale's tab is
        // selected.
        return new OpenIdeInfo(msgPackDir == null ? null : msgPackDir.resolve("messages.properties"));
    }

    @Override
    public void selectEditableObject(@Nullable Accordion navigatorAccordion) {
        DataModelNavigatorContent dataModelNavigatorContent = app.getBean(DataModelNavigatorContent.class);
        // The data model navigator is tried first; the generic UI navigator is tried only if the
        // first one does not find the pack. The accordion tab switches only on a successful select
        // and only when an accordion is passed.
        if (dataModelNavigatorContent.selectMessage(msgPackDir)) {
            if (navigatorAccordion != null) {
                navigatorAccordion.setSelectedTab(dataModelNavigatorContent);
            }
        } else {
            GenericUiNavigatorContent genericUiNavigatorContent = app.getBean(GenericUiNavigatorContent.class);
            if (genericUiNavigatorContent.selectMessage(msgPackDir)) {
                if (navigatorAccordion != null) {
                    navigatorAccordion.setSelectedTab(genericUiNavigatorContent);
                }
            }
        }
    }

    @Override
    public boolean isNew() {
        return false;
    }

    @Override
    public SearchItem getPageHistoryItem() {
        for (Module module : project.getModules()) {
            // The first module whose source path contains the directory decides the item. For
            // example, source path /p/web/src and directory /p/web/src/com/acme give the relative
            // path com/acme/messages.properties for ClassName.fromPath.
            if (msgPackDir.startsWith(module.getSrcPath())) {
                Path relative = module.getSrcPath().relativize(msgPackDir);
                ClassName msgPack = ClassName.fromPath(relative.resolve("messages.properties"));
                return new SearchItem(msgPack.getPackage(), msgPackDir.toString(), SearchItem.Type.MESSAGES_PACK);
            }
        }
        // No module contains the directory, so no history item is produced.
        return null;
    }
}
