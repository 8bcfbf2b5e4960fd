package com.telsaria.studio.ui.app;

class CommitConfirmListener implements ConfirmCallback {

    final ToolsPanel toolsPanel;

    CommitConfirmListener(ToolsPanel toolsPanel) {
        this.toolsPanel = toolsPanel;
    }

    @Override
    public boolean onConfirm(String commitMessage) {
        try {
            if (commitMessage != null && commitMessage.startsWith("Revert ")) {
                toolsPanel.app.showTrayMessage(
                        toolsPanel.messages.getMessage("LocalHistory.errorCommitMsg"));
            } else {
                toolsPanel.vcs.commit(toolsPanel.project, commitMessage, true);
                return true;
            }
        } catch (Exception e) {
            toolsPanel.app.showTrayMessageWithDescription(
                    toolsPanel.messages.getMessage("LocalHistory.couldNotCreateRevision"),
                    e.getMessage());
        }

        return false;
    }
}
