package com.telsaria.studio.intellij.ui.cubatree.urls;

import com.telsaria.studio.backend.config.PluginApplicationConfigState;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.ui.cubatree.CubaSection;
import com.intellij.ide.BrowserUtil;
import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public abstract class UrlElement extends CubaSection {

    /**
     * Context or prefix value that subclasses compare case-insensitively and replace with an empty
     * path.
     */
    protected static final String DIRECTORY_ROOT = "ROOT";
    private static final String URL_BASE = "http://localhost:";
    private static final String URL_DELIMITER = "/";
    private final ProjectControl projectControl;
    protected final StudioProject studioProject;
    protected final AppPropertiesFacade appProperties;

    protected UrlElement(Project myProject, ViewSettings settings, int urlIndex) {
        super(myProject, "", settings, urlIndex);
        this.projectControl = ProjectControl.getInstance(myProject);
        this.studioProject = StudioProject.getInstance(myProject);
        this.appProperties = AppPropertiesFacade.getInstance(myProject);
    }

    @Override
    protected void update(@NotNull PresentationData presentation) {
        // The URL is rebuilt on each update, so a changed port or path shows in the label the next
        // time the node is updated.
        presentation.setPresentableText(createUrl());
        presentation.setIcon(projectControl.isRunning() ? CubaIcons.Cuba : CubaIcons.CubaMonochrome);
    }

    @Override
    public boolean expandOnDoubleClick() {
        return false;
    }

    @Override
    public boolean canNavigate() {
        return true;
    }

    @Override
    public void navigate(boolean requestFocus) {

        if (ProjectControl.getInstance(myProject).isRunning()) {
            // The global setting picks the target; the embedded branch wraps the URL in an
            // EmbeddedBrowserUrlFile so that EmbeddedBrowserEditorProvider opens it.
            if (PluginApplicationConfigState.getInstance().useEmbeddedBrowser) {
                OpenFileDescriptor fileDescriptor = createOpenFileDescriptor();
                fileDescriptor.navigateInEditor(myProject, requestFocus);
            } else {
                BrowserUtil.browse(createUrl());
            }
        } else {
            CubaNotificationsManager.showNotification(CubaTreeBundle.message("Urls.appNotRunning"), NotificationType.WARNING, myProject);
        }
    }

    @NotNull
    @Override
    public Collection<? extends AbstractTreeNode> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public boolean containsImpl(@NotNull VirtualFile file) {
        return false;
    }

    public void openInBrowser(@NotNull BrowserType browserType) {
        // Unlike navigate, this checks neither the running state nor the setting, so the caller
        // alone picks the target.
        switch (browserType) {
            case EMBEDDED:
                OpenFileDescriptor fileDescriptor = createOpenFileDescriptor();
                fileDescriptor.navigateInEditor(myProject, true);
                break;
            case DEFAULT:
                BrowserUtil.browse(createUrl());
                break;
        }
    }

    private OpenFileDescriptor createOpenFileDescriptor() {
        return new OpenFileDescriptor(myProject, new EmbeddedBrowserUrlFile(getUrlName(), createUrl()), 0);
    }

    private String createUrl() {
        // With port 8080 and path "app" this gives localhost, port 8080, then "/app"; an empty
        // path still leaves the trailing "/".
        return URL_BASE + studioProject.getTomcatPort() + URL_DELIMITER + getAppPath();
    }

    protected abstract String getUrlName();

    protected abstract String getAppPath();
}
