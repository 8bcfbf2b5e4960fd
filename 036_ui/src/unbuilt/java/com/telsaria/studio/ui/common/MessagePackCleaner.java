/*
 * Listens on the app event bus for deleted screens and offers to delete the screen's messages pack
 * files when nothing else uses the pack. It registers after construction and unregisters before
 * destruction. onScreenDeleted skips events whose source is a ScreenContainer, and returns early
 * when the screen has no pack, a dialog for the same pack is open, another screen uses it, or
 * DataStore still lists it. Otherwise it shows a yes/no dialog whose MessagePackDeleteConfirm
 * listener deletes the files through packRemover and logs through logger.
 */
package com.telsaria.studio.ui.common;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.DataStore;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.FileWriter;
import com.telsaria.studio.backend.sd.ScreenDataProvider;
import com.telsaria.studio.common.FileContents;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.ScreenContainer;
import com.telsaria.studio.common.events.ScreenDeletedEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.StudioDialog;
import com.vaadin.ui.Window;

import java.util.Objects;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagePackCleaner {

    /**
     * Package-private, like packRemover, so MessagePackDeleteConfirm can use both.
     */
    Logger logger = LoggerFactory.getLogger(getClass());
    private App app;
    private Project project;
    private EventBus eventBus;
    private Messages messages;
    private DataStore messagesService;
    FileWriter packRemover;
    private ScreenDataProvider screenHandler;

    public MessagePackCleaner(App app,
                              Project project,
                              EventBus eventBus,
                              Messages messages,
                              DataStore messagesService,
                              FileWriter projectServices,
                              ScreenDataProvider screenHandler) {
        this.app = app;
        this.project = project;
        this.eventBus = eventBus;
        this.messages = messages;
        this.messagesService = messagesService;
        this.packRemover = projectServices;
        this.screenHandler = screenHandler;
    }

    @PostConstruct
    public void register() {
        eventBus.register(this);
    }

    @PreDestroy
    public void unregister() {
        eventBus.unregister(this);
    }

    @Subscribe
    public void onScreenDeleted(ScreenDeletedEvent e) {
        if (e.getSource() instanceof ScreenContainer) {
            return;
        }

        Screen screen = e.getScreen();
        String messagesPack = screen.getMessagesPack();
        if (messagesPack == null) {
            logger.warn("Unable to delete message pack after deleting a screen because the screen is not loaded");
            return;
        }

        // The dialog opened below is tagged with the pack name, so a second event for the same
        // pack does not open a second confirmation.
        for (Window window : app.getWindows()) {
            if (window instanceof StudioDialog) {
                if (Objects.equals(messagesPack, ((StudioDialog) window).getProperty("externalChanges"))) {
                    return;
                }
            }
        }

        for (Screen s : project.getScreens()) {
            if (s == screen) {
                continue;
            }

            // A screen whose XML is not loaded is loaded only when its reference mentions the
            // pack; other unloaded screens are skipped without being read.
            if (s.getXml() == null) {
                if (!FileContents.referencesPack(s.getReference(), messagesPack)) {
                    continue;
                }
                screenHandler.loadXml(s);
            }

            if (Objects.equals(s.getMessagesPack(), messagesPack)) {
                return;
            }
        }

        // A pack that still appears in DataStore's list of packs counts as in use, and nothing is
        // offered for it.
        for (String messagePack : messagesService.getAllMessagePacks()) {
            if (messagePack.equals(messagesPack)) {
                return;
            }
        }

        StudioDialog dialog = app.showConfirmDialog(
                messages.getMessage("MessagePackFilesHandler.confirmDelete", new Object[]{messagesPack}),
                messages.getMessage(MessageKeys.YES),
                messages.getMessage(MessageKeys.NO),
                new MessagePackDeleteConfirm(this, screen, messagesPack));
        // This tag is what the window loop above looks for.
        dialog.setProperty("externalChanges", messagesPack);
    }
}
