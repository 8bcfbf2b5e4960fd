/*
 * Shows the screen designer for one screen in preview-only mode inside a non-modal dialog, and
 * reloads it when that screen's XML file is saved. The constructor stores the project and screen
 * before it calls init(), because the overridden init() reads both to build the browser and load
 * the designer. The designer arrives later through the loadEditor callback, so screenPreviewPanel
 * is null until then, and the file listener checks for that before it refreshes. The message bus
 * connection is bound to the dialog's disposable, so the subscription ends when the dialog is
 * disposed.
 */
package com.telsaria.studio.intellij.codeinsight;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.screen.dommodel.ScreenItem;
import com.telsaria.studio.backend.util.EditorType;
import com.telsaria.studio.backend.util.ProjectVirtualFileListener;
import com.telsaria.studio.intellij.ui.browser.WebBrowser;
import com.telsaria.studio.ui.sd.layout.ScreenLayoutDesigner;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.impl.BulkVirtualFileListenerAdapter;
import com.intellij.psi.PsiFile;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nullable;

public class ScreenPreviewDialog extends DialogWrapper {
    private final Project project;
    private Screen screen;
    private WebBrowser browser;

    private JPanel centerPanel = new JPanel(new BorderLayout());
    /**
     * Set only by the loadEditor callback in init(). Read on the event thread by the file
     * listener, which skips the refresh while it is still null.
     */
    ScreenLayoutDesigner screenPreviewPanel;

    public ScreenPreviewDialog(@Nullable Project project, Screen screen) {
        super(project);

        this.project = project;
        this.screen = screen;

        // Must run after project and screen are assigned, since init() passes both to the browser
        // and the designer.
        init();

        setTitle("Preview screen " + screen.getId());

        // A non-modal dialog leaves the IDE usable while the preview stays open, which is what
        // lets saves of the screen file reach the listener below.
        setModal(false);

        project.getMessageBus().connect(getDisposable()).subscribe(VirtualFileManager.VFS_CHANGES, new BulkVirtualFileListenerAdapter(new ProjectVirtualFileListener(project) {
            @Override
            protected void prjContentsChanged(VirtualFileEvent event) {
                ScreenItem screenItem = screen.getScreenItem();
                // The screen's item or its XML element may be missing, and then nothing is
                // reloaded.
                if (screenItem == null || screenItem.getXmlElement() == null) {
                    return;
                }

                PsiFile psiFile = screenItem.getXmlElement().getContainingFile();
                // Events for any other file return here, so only changes to the XML file that
                // defines this screen trigger a refresh.
                if (psiFile == null || !psiFile.getVirtualFile().equals(event.getFile())) {
                    return;
                }

                // Of the changes to that file, only those whose requestor is FileDocumentManager
                // pass on to the refresh.
                if (!(event.getRequestor() instanceof FileDocumentManager)) {
                    return;
                }

                // The refresh is queued with invokeLater instead of running inside the VFS
                // callback. It re-activates the same Screen object through the designer's
                // accessSynchronously.
                ApplicationManager.getApplication()
                        .invokeLater(() -> {
                            if (screenPreviewPanel != null) {
                                screenPreviewPanel.accessSynchronously(() -> screenPreviewPanel.activate(screen));
                            }
                        });
            }
        }));
    }

    @Override
    protected void init() {
        super.init();

        // The browser gets doOKAction as a callback. Its 800x600 preferred size sets the dialog's
        // starting size through the center panel.
        browser = new WebBrowser.DialogWrapperBrowser(project, this::doOKAction);
        browser.setPreferredSize(new Dimension(800, 600));

        centerPanel.add(browser, BorderLayout.CENTER);

        browser.loadEditor(project, EditorType.SCREEN_DESIGNER, panel -> {
            screenPreviewPanel = (ScreenLayoutDesigner) panel;

            // Preview-only mode is switched on before the screen is first activated.
            screenPreviewPanel.setOnlyPreviewMode(true);
            screenPreviewPanel.activate(screen);
        });
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        return centerPanel;
    }
}
