/*
 * Immutable event carrying a commit message string, fixed at construction and only read
 * afterwards.
 */
package com.telsaria.studio.backend.events;

public class NewCommitEvent {
    private final String commitMessage;

    public NewCommitEvent(String commitMessage) {
        this.commitMessage = commitMessage;
    }

    public String getCommitMessage() {
        return commitMessage;
    }
}
