/*
 * A leaf tree node for one running application's URL. Subclasses supply only a display name and a
 * CubaModule, and the URL is recomputed from AppUrlService for that module on each use. update
 * shows the URL with a coloured icon while the project runs and a monochrome one otherwise.
 * navigate opens the URL only when the application is running, either in the embedded browser or
 * in the system browser as the plugin setting selects. openInBrowser lets the caller choose the
 * browser directly.
 */
package com.telsaria.studio.intellij.ui.cubatree.urls;

import com.telsaria.studio.backend.config.PluginApplicationConfigState;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.AppUrlService;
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
     * The field initializer runs after the super constructor call, so myProject is already set
     * here.
     */
    private final ProjectControl projectControl = ProjectControl.getInstance(myProject);
    protected final StudioProject studioProject;
    protected final AppPropertiesFacade appProperties;
    protected final AppUrlService appUrlService;

    protected UrlElement(Project project, ViewSettings settings, int weight) {
        // An empty name is passed because update replaces the visible text with the URL.
        super(project, "", settings, weight);
        studioProject = StudioProject.getInstance(project);
        appProperties = AppPropertiesFacade.getInstance(project);
        appUrlService = AppUrlService.getInstance(project);
    }

    @Override
    protected void update(@NotNull PresentationData presentation) {
        presentation.setPresentableText(createUrl());
        presentation.setIcon(projectControl.isRunning() ? CubaIcons.Tree.Cuba : CubaIcons.Tree.CubaMonochrome);
    }

    @Override
    public boolean expandOnDoubleClick() {
        // Returning false keeps double clicks from toggling expansion; the node has no children.
        return false;
    }

    @Override
    public boolean canNavigate() {
        return true;
    }

    @Override
    public void navigate(boolean requestFocus) {
        // When the application is stopped, no browser opens and only a warning notification is
        // shown.
        if (ProjectControl.getInstance(myProject).isRunning()) {
            if (PluginApplicationConfigState.getInstance().useEmbeddedBrowser) {
                // This path opens an editor on a fresh EmbeddedBrowserUrlFile, which an
                // EmbeddedBrowser displays.
                createOpenFileDescriptor().navigateInEditor(myProject, requestFocus);
            } else {
                BrowserUtil.browse(createUrl());
            }
        } else {
            CubaNotificationsManager.showNotification(CubaTreeBundle.message("Urls.appNotRunning"), NotificationType.WARNING, myProject);
        }
    }

    @NotNull
    @Override
    public Collection<AbstractTreeNode<?>> getChildrenImpl() {
        return Collections.emptyList();
    }

    @Override
    public boolean contains(@NotNull VirtualFile file) {
        return false;
    }

    /**
     * Unlike navigate, this path does not check whether the application is running.
     */
    public void openInBrowser(@NotNull BrowserType browserType) {
        switch (browserType) {
            case DEFAULT: {
                BrowserUtil.browse(createUrl());
                break;
            }
            case EMBEDDED: {
                createOpenFileDescriptor().navigateInEditor(myProject, true);
                break;
            }
        }
    }

    private OpenFileDescriptor createOpenFileDescriptor() {
        // A new virtual file is built on every call, with its URL taken at that moment; offset 0
        // is the file start.
        return new OpenFileDescriptor(myProject, new EmbeddedBrowserUrlFile(getUrlName(), createUrl()), 0);
    }

    private String createUrl() {
        // The URL depends only on the module that the subclass returns, so nodes for the same
        // module show the same address.
        return appUrlService.getUrl(getModule());
    }

    protected abstract String getUrlName();

    protected abstract CubaModule getModule();

}
