/*
 * Listens on the event bus for screen removals and offers to delete the removed screen's message
 * pack when nothing else uses it. start and stop register and unregister the handler around its
 * lifecycle. A removal is ignored if a FileWatcher reported it, if the screen's pack is unknown,
 * if a confirmation for the same pack is already open, if another project screen uses the pack, or
 * if it is a main message pack. Otherwise a confirmation dialog is shown, tagged with the pack
 * name, and on yes the pack's messages*.properties files are removed through FileProc.
 */
package com.telsaria.studio.ui.common;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.sd.ScreenLoader;
import com.telsaria.studio.common.FileWatcher;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.events.ScreenRemovedEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.vaadin.ui.Window;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagePackFilesHandler {
    private Logger log = LoggerFactory.getLogger(getClass());

    private App app;
    private Project project;
    private EventEngine eventEngine;
    private Messages msg;
    private LocMessageLoader locMessageLoader;
    private FileProc fileProc;
    private ScreenLoader screenLoader;

    public MessagePackFilesHandler(App app, Project project, EventEngine eventEngine, Messages msg,
                                   LocMessageLoader locMessageLoader, FileProc fileProc, ScreenLoader screenLoader) {
        this.app = app;
        this.project = project;
        this.eventEngine = eventEngine;
        this.msg = msg;
        this.locMessageLoader = locMessageLoader;
        this.fileProc = fileProc;
        this.screenLoader = screenLoader;
    }

    @PostConstruct
    public void start(){
        eventEngine.register(this);
    }

    @PreDestroy
    public void stop(){
        eventEngine.unregister(this);
    }

    @Subscribe
    public void onScreenRemoved(ScreenRemovedEvent event) {
        // Removals reported by a FileWatcher are skipped; only removals from other sources can
        // lead to deleting files.
        if (event.getSource() instanceof FileWatcher)
            return;
        Screen screen = event.getScreen();
        String messagePack = screen.getMessagesPack();
        // The screen XML is not loaded
        if (messagePack == null) {
            log.warn("Unable to delete message pack after deleting a screen because the screen is not loaded");
            return;
        }
        // If a message pack deletion is already in process, skip processing this event
        for (Window appWindow : app.getWindows()) {
            if (!(appWindow instanceof OptionsDialog))
                continue;
            String activeRemovingMsgPack = (String) ((OptionsDialog) appWindow).getUserData("externalChanges");
            if (Objects.equals(messagePack, activeRemovingMsgPack))
                return;
        }

        // Searching for project screens using the same message pack
        for (Screen s : project.getScreens()) {
            // The comparison uses identity, so only the removed screen itself is skipped.
            if (s == screen)
                continue;
            // Make sure the screen XML is loaded
            if (s.getXml() == null) {
                // Unloaded screens are loaded only when their reference path starts with the pack,
                // which avoids loading every screen just to read its pack.
                if (!StudioFiles.pathStartsWith(s.getReference(), messagePack)) {
                    continue;
                }
                screenLoader.load(s);
            }
            if (Objects.equals(s.getMessagesPack(), messagePack))
                return;
        }
        // Searching for a main message pack equal to this one
        for (String mp : locMessageLoader.getAllMainMessagePacks()) {
            if (mp.equals(messagePack))
                return;
        }
        OptionsDialog dialog = app.showConfirmDialog(msg.format("MessagePackFilesHandler.confirmDelete", messagePack),
                msg.get(Messages.Common.YES), msg.get(Messages.Common.NO),
                new ConfirmListener() {
                    @Override
                    public void onClose(boolean confirmed) {
                        if (!confirmed)
                            return;
                        // The dotted pack name becomes a relative path, so a pack "a.b.web"
                        // resolves to a/b/web under the screen's module.
                        Path dir = screen.getModule().getReferencePath(messagePack.replace('.', '/'));
                        if (Files.isDirectory(dir)) {
                            // The glob matches messages.properties and any file whose name starts
                            // with messages and ends in .properties.
                            try (DirectoryStream<Path> paths = Files.newDirectoryStream(dir, "messages*.properties")) {
                                for (Path path : paths)
                                    fileProc.removeFile(path);
                            } catch (IOException e) {
                                log.error("Unable to delete messages pack " + messagePack, e);
                            }
                        } else {
                            log.warn("Unable to delete messages pack {}: {} is not a directory",
                                    messagePack, dir);
                        }
                    }
                });
        dialog.putUserData("externalChanges", messagePack);
    }
}
