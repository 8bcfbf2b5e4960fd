/*
 * Mutable event object carrying a message pack directory Path; setModule replaces that directory,
 * which getMsgPackDir then returns.
 */
package com.telsaria.studio.backend.events;

import java.nio.file.Path;

public class GoToMessagesPackEvent {

    private Path msgPackDir;

    public GoToMessagesPackEvent(Path msgPackDir) {
        this.msgPackDir = msgPackDir;
    }

    public Path getMsgPackDir() {
        return msgPackDir;
    }

    public void setModule(Path msgPackDir) {
        this.msgPackDir = msgPackDir;
    }
}
