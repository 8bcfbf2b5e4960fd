/*
 * Deletes a messages pack after the user confirms. The dotted pack name becomes a directory in the
 * screen's module, for example "com.x.web" becomes "com/x/web". Every file there matching
 * messages*.properties, such as messages.properties or messages_ru.properties, is deleted through
 * the cleaner's FileWriter. A declined dialog does nothing, a missing directory is logged as a
 * warning, and an IOException inside the listing ends the loop and is logged as an error.
 */
package com.telsaria.studio.ui.common;

import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Screen;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

class MessagePackDeleteConfirm implements ConfirmListener {

    final Screen screen;
    final String messagesPack;
    final MessagePackCleaner cleaner;

    MessagePackDeleteConfirm(MessagePackCleaner cleaner, Screen screen, String messagesPack) {
        this.cleaner = cleaner;
        this.screen = screen;
        this.messagesPack = messagesPack;
    }

    @Override
    public void onClose(boolean confirmed) {
        if (!confirmed) {
            return;
        }

        Module module = screen.getModule();
        Path path = module.resolvePath(messagesPack.replace('.', '/'));
        if (Files.isDirectory(path)) {
            try (DirectoryStream<Path> stream =
                     Files.newDirectoryStream(path, "messages*.properties")) {
                for (Path file : stream) {
                    cleaner.packRemover.deleteFile(file);
                }
            } catch (IOException e) {
                cleaner.logger.error("Unable to delete messages pack " + messagesPack, e);
            }
        } else {
            cleaner.logger.warn("Unable to delete messages pack {}: {} is not a directory", messagesPack, path);
        }
    }
}
