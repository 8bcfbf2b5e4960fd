package com.telsaria.studio.intellij.ui.sd.designer;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileEditor.ex.FileEditorProviderManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.telsaria.studio.backend.psi.PsiTreeAnyChangeEvent;
import com.telsaria.studio.backend.util.EditorType;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.ui.sd.ScreenDesignerProvider;
import com.telsaria.studio.intellij.ui.sd.ScreenTextEditorWithPreview;

import java.awt.GraphicsEnvironment;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared ScreenPsiWatchEngine: a screen descriptor open in its designer tab and changed outside the designer's
 * own write command re-activates the designer from the descriptor; a change in the designer's own command does not.
 */
@Tag("ide")
@Tag("display")
class ScreenPsiWatchEngineTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /** The designer's provider without its licence check: the test begins behind it. */
    static class LicensedScreenDesignerProvider extends ScreenDesignerProvider {
        @Override
        public boolean accept(@NotNull Project project, @NotNull VirtualFile file) {
            return file.getName().endsWith("-browse.xml");
        }
    }

    private Project project;
    private VirtualFile descriptor;

    /** Opens the descriptor and selects its designer tab, as the IDE's editors do; answers the designer. */
    private ScreenLayoutDesigner openDesigner() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the designer needs a display");
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n    <modules>\n"
                + "      <module filepath=\"$PROJECT_DIR$/.idea/modules/demo.iml\" />\n    </modules>\n  </component>\n</project>\n");
        write(".idea/modules/demo.iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n  <component name=\"NewModuleRootManager\">\n"
                + "    <content url=\"file://$MODULE_DIR$/../..\" />\n  </component>\n</module>\n");
        write("com/demo/web/customer-browse.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://schemas.telsaria.com/cuba/screen/window.xsd\" caption=\"Customers\">\n"
                + "    <layout>\n"
                + "        <button id=\"okBtn\" caption=\"OK\"/>\n"
                + "    </layout>\n"
                + "</window>\n");
        PluginHost host = new PluginHost(projectDir, root);
        project = host.getProject();
        // the designer tab's provider, which the host's file editors consult beside the declared one (that one refuses: no licence)
        ApplicationManager.getApplication().getExtensionArea().<FileEditorProvider>getExtensionPoint(FileEditorProviderManager.EP_NAME)
                .registerExtension(new LicensedScreenDesignerProvider(), root);
        descriptor = host.findFile("com/demo/web/customer-browse.xml");

        FileEditorManager editors = FileEditorManager.getInstance(project);
        SwingUtilities.invokeAndWait(() -> {
            editors.openFile(descriptor, false);
            editors.setSelectedEditor(descriptor, EditorType.SCREEN_DESIGNER.getId());
        });
        ScreenTextEditorWithPreview editor =
                assertInstanceOf(ScreenTextEditorWithPreview.class, editors.getSelectedEditor(descriptor));
        // without a licence and the IDE's browser the split editor shows the text only: the test selects its preview
        SwingUtilities.invokeAndWait(editor::selectNotifyForPreview);
        ScreenLayoutDesigner designer = editor.getPreviewEditor().getComponent();
        assertNotNull(designer.getVisualDesigner(), "the designer tab was not built");
        return designer;
    }

    /**
     * Tells the project that the descriptor's PSI changed, as the declared PsiWatchEngine does after a PSI change (the
     * host's PSI model fires no tree change events), in a command of the given group; then lets the UI thread's queue run.
     */
    private void descriptorChanged(String commandGroupId) throws Exception {
        CommandProcessor.getInstance().executeCommand(project,
                () -> project.getMessageBus().syncPublisher(PsiTreeAnyChangeEvent.PSI_TREE_CHANGE_TOPIC).modified(descriptor),
                "change", commandGroupId);
        // the engine re-activates the designer later on the UI thread
        SwingUtilities.invokeAndWait(() -> { });
    }

    @Test
    void aChangedDescriptorReactivatesItsOpenDesigner() throws Exception {
        ScreenLayoutDesigner designer = openDesigner();
        VisualDesigner shown = designer.getVisualDesigner();

        descriptorChanged(null);

        // activation builds the designer anew from the descriptor (the host has no browser for its page)
        assertNotSame(shown, designer.getVisualDesigner());
    }

    @Test
    void theDesignersOwnWriteDoesNotReactivateIt() throws Exception {
        ScreenLayoutDesigner designer = openDesigner();
        VisualDesigner shown = designer.getVisualDesigner();

        descriptorChanged("Screen write command action");

        assertSame(shown, designer.getVisualDesigner());
    }
}
