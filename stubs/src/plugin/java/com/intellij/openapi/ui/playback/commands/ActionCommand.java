// Stand-in for IntelliJ's com.intellij.openapi.ui.playback.commands.ActionCommand (not in kotlin-compiler):
// only the input event that runs an action by its id as if the user had invoked it.
package com.intellij.openapi.ui.playback.commands;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;

public class ActionCommand {
    /** A plain key event standing for the invocation of the named action. */
    public static InputEvent getInputEvent(String actionName) {
        return new KeyEvent(new JPanel(), KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                KeyEvent.VK_UNDEFINED, KeyEvent.CHAR_UNDEFINED);
    }
}
