// Stand-in for IntelliJ's com.intellij.codeInsight.daemon.GutterIconDescriptor (not in kotlin-compiler): a kind of gutter icon the user may switch off, with its options.
package com.intellij.codeInsight.daemon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public abstract class GutterIconDescriptor {
    public static final Option[] NO_OPTIONS = new Option[0];

    @Nullable
    public abstract String getName();

    @Nullable
    public Icon getIcon() {
        return null;
    }

    public boolean isEnabledByDefault() {
        return true;
    }

    public String getId() {
        return getClass().getName();
    }

    public Option[] getOptions() {
        return NO_OPTIONS;
    }

    public static class Option extends GutterIconDescriptor {
        private final String myId;
        private final String myName;
        private final Icon myIcon;

        public Option(@NotNull String id, @NotNull String name, Icon icon) {
            myId = id;
            myName = name;
            myIcon = icon;
        }

        @Override
        public String getName() {
            return myName;
        }

        @Override
        public Icon getIcon() {
            return myIcon;
        }

        @Override
        public String getId() {
            return myId;
        }
    }
}
