package com.telsaria.studio.intellij.ui.customdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.common.model.CustomDbInfo;
import com.telsaria.studio.host.PluginHost;

import java.awt.Component;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The dialog that GenerateCustomDbAction (declared as generateCustomDb) opens on a project folder: it refuses a
 * type id that is not lower-case letters, digits and underscores, and hands the action the id and the name typed.
 */
@Tag("ide")
class CustomDbDialogTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void checksTheTypeIdAndReturnsTheTypedDatabase() throws Exception {
        PluginHost host = new PluginHost(projectDir, root);
        CustomDbDialog dialog = new CustomDbDialog(host.getProject());
        try {
            // the id field, then the name field, as the dialog lays them out
            List<JTextField> fields = new ArrayList<>();
            JComponent panel = dialog.createCenterPanel();
            for (Component component : panel.getComponents()) {
                if (component instanceof JTextField) {
                    fields.add((JTextField) component);
                }
            }
            JTextField typeId = fields.get(0);
            JTextField typeName = fields.get(1);

            typeId.setText("My-Db");
            typeName.setText("My database");
            assertEquals(PmResourceBundle.message("CustomDbPage.idFieldNotValid"), dialog.doValidate().message);

            typeId.setText("my_db2");
            typeName.setText("");
            assertNotNull(dialog.doValidate());

            typeName.setText("My database");
            assertNull(dialog.doValidate());
            CustomDbInfo info = dialog.getDbInfo();
            assertEquals("my_db2", info.getId());
            assertEquals("My database", info.getCaption());
        } finally {
            Disposer.dispose(dialog.getDisposable());
        }
    }
}
