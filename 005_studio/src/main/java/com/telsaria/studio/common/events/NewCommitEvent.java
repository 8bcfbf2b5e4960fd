/*
 * Carries one final commit message string, set in the constructor.
 */
package com.telsaria.studio.common.events;

public class NewCommitEvent {
    private final String commitMessage;

    public NewCommitEvent(String commitMessage) {
        this.commitMessage = commitMessage;
    }

    public String getCommitMessage() {
        return commitMessage;
    }
}
