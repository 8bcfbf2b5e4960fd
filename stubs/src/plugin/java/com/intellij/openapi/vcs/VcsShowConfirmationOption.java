// Stand-in for IntelliJ's com.intellij.openapi.vcs.VcsShowConfirmationOption (not in kotlin-compiler):
// only the option "always ask" that confirmation dialogs are given.
package com.intellij.openapi.vcs;

public interface VcsShowConfirmationOption {
    VcsShowConfirmationOption STATIC_SHOW_CONFIRMATION = new VcsShowConfirmationOption() {
    };
}
