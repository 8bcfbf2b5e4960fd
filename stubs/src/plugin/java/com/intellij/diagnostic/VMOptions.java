// Stand-in for IntelliJ's com.intellij.diagnostic.VMOptions (not in kotlin-compiler): reads a memory
// option of the running JVM from its command line (-Xmx, -Xms), in megabytes; -1 when it is not set.
package com.intellij.diagnostic;

import java.lang.management.ManagementFactory;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class VMOptions {
    private VMOptions() {
    }

    public enum MemoryKind {
        HEAP("Xmx"), MIN_HEAP("Xms");

        public final String optionName;

        MemoryKind(String optionName) {
            this.optionName = optionName;
        }
    }

    /**
     * The effective flag is ignored and the running JVM's arguments are always read, where
     * IntelliJ reads its VM options file when the flag is false.
     */
    public static int readOption(@NotNull MemoryKind kind, boolean effective) {
        List<String> arguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
        int value = -1;
        for (String argument : arguments) {
            if (argument.startsWith("-" + kind.optionName)) {
                value = toMegabytes(argument.substring(kind.optionName.length() + 1));
            }
        }
        return value;
    }

    private static int toMegabytes(String text) {
        try {
            char unit = Character.toLowerCase(text.charAt(text.length() - 1));
            long number = Character.isDigit(unit) ? Long.parseLong(text) : Long.parseLong(text.substring(0, text.length() - 1));
            switch (unit) {
                case 'g': return (int) (number * 1024);
                case 'm': return (int) number;
                case 'k': return (int) (number / 1024);
                default: return (int) (number / (1024 * 1024));
            }
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
