/*
 * Opens an imported project, gives a message a default text that contains a dollar sign and
 * presses OK in the message editor. The editor is built and confirmed inside invokeAndWait, so
 * this runs on the Swing thread and is finished before the message's text is read and compared
 * with what it was before OK.
 */
package com.telsaria.studio.intellij.ui.locmessage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.backend.model.LocMessage;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;

import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The localized message editor of a project folder imported by the host: OK keeps a message's text that the user
 * left as it was.
 */
@Tag("ide")
class LocMessageEditorTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void okKeepsATextWithADollarSign() throws Exception {
        ImportedProject.write(projectDir, "global");
        PluginHost host = ImportedProject.open(projectDir, root);
        // The main module for GLOBAL in the imported project is the module the editor is opened
        // on.
        Module module = CubaModuleManager.getInstance(host.getProject()).getModuleMain(CubaModule.GLOBAL);
        LocMessage message = new LocMessage("price");
        // The text under the key default carries the dollar sign that OK must leave untouched.
        message.getValues().put("default", "Price in $");

        SwingUtilities.invokeAndWait(() -> {
            LocMessageEditor editor = LocMessageEditor.editMessage(module, message).doNotCommit().build();
            editor.doOKAction();
        });

        // The same LocMessage instance given to the editor is read here, so any change OK made to
        // its values shows up.
        assertEquals("Price in $", message.getValues().get("default"), "the message's text after OK");
    }
}
