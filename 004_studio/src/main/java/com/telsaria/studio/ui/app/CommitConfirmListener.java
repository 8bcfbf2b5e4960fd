/*
 * Handles confirmation of a commit-message dialog for ToolsPanel: it commits the project's local
 * history with the entered message and returns true, or shows a notification and returns false.
 */
package com.telsaria.studio.ui.app;

class CommitConfirmListener implements InputDialog.Listener {

    final ToolsPanel toolsPanel;

    CommitConfirmListener(ToolsPanel toolsPanel) {
        this.toolsPanel = toolsPanel;
    }

    @Override
    public boolean onConfirm(String commitMessage) {
        try {
            // Messages starting with Revert are refused here and never reach commit.
            if (commitMessage != null && commitMessage.startsWith("Revert ")) {
                toolsPanel.app.showWrapNotification(
                        toolsPanel.msg.get("LocalHistory.errorCommitMsg"));
            } else {
                toolsPanel.localHistoryFacade.commit(toolsPanel.project, commitMessage, true);
                return true;
            }
        } catch (Exception e) {
            toolsPanel.app.showWrapNotification(
                    toolsPanel.msg.get("LocalHistory.couldNotCreateRevision"),
                    e.getMessage());
        }

        return false;
    }
}
