// Stand-in for IntelliJ's com.intellij.openapi.vcs.VcsShowConfirmationOption (not in kotlin-compiler):
// whether a confirmation is asked; STATIC_SHOW_CONFIRMATION always asks and cannot be changed.
package com.intellij.openapi.vcs;

import org.jetbrains.annotations.NotNull;

public interface VcsShowConfirmationOption {
    enum Value {
        SHOW_CONFIRMATION, DO_NOTHING_SILENTLY, DO_ACTION_SILENTLY
    }

    VcsShowConfirmationOption STATIC_SHOW_CONFIRMATION = new VcsShowConfirmationOption() {
        @NotNull
        @Override
        public Value getValue() {
            return Value.SHOW_CONFIRMATION;
        }

        @Override
        public void setValue(@NotNull Value value) {
        }

        @Override
        public boolean isPersistent() {
            return false;
        }
    };

    @NotNull
    Value getValue();

    void setValue(@NotNull Value value);

    boolean isPersistent();
}
