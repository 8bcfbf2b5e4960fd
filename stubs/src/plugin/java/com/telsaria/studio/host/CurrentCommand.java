// Stands in for CommandProcessor.getCurrentCommandGroupId(), which the IDE's command processor has and
// the core's in kotlin-compiler lacks: the group id of the command that runs now, read from the core's
// command processor, or null outside a command.
package com.telsaria.studio.host;

import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.command.impl.CoreCommandProcessor;

import java.lang.reflect.Field;

public final class CurrentCommand {
    private CurrentCommand() {
    }

    public static Object groupId() {
        CommandProcessor processor = CommandProcessor.getInstance();
        if (!(processor instanceof CoreCommandProcessor)) {
            return null;
        }
        try {
            Field current = CoreCommandProcessor.class.getDeclaredField("myCurrentCommand");
            current.setAccessible(true);
            Object command = current.get(processor);
            if (command == null) {
                return null;
            }
            Field groupId = command.getClass().getDeclaredField("myGroupId");
            groupId.setAccessible(true);
            return groupId.get(command);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
