/*
 * Holds one Path. The setter setModule writes the same msgPackDir field that getMsgPackDir reads.
 */
package com.telsaria.studio.common.events;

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
