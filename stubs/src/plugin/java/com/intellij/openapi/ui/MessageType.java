// Stand-in for IntelliJ's com.intellij.openapi.ui.MessageType (not in kotlin-compiler): the kind of a
// balloon or popup message (info, warning, error).
package com.intellij.openapi.ui;

public final class MessageType {
    public static final MessageType INFO = new MessageType();
    public static final MessageType WARNING = new MessageType();
    public static final MessageType ERROR = new MessageType();

    private MessageType() {
    }
}
