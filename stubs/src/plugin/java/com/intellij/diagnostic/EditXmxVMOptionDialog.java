// Stand-in for IntelliJ's com.intellij.diagnostic.EditXmxVMOptionDialog (not in kotlin-compiler): the
// dialog about the IDE's maximum heap. The host has no IDE options file to edit, so it shows the
// running JVM's heap options (VMOptions) and OK closes it.
package com.intellij.diagnostic;

import com.intellij.openapi.ui.DialogWrapper;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class EditXmxVMOptionDialog extends DialogWrapper {
    public EditXmxVMOptionDialog() {
        super(null);
        setTitle("Memory Settings");
        init();
    }

    @Override
    protected JComponent createCenterPanel() {
        int xmx = VMOptions.readOption(VMOptions.MemoryKind.HEAP, true);
        int xms = VMOptions.readOption(VMOptions.MemoryKind.MIN_HEAP, true);
        return new JLabel("-Xmx: " + (xmx < 0 ? "not set" : xmx + " MB")
                + ", -Xms: " + (xms < 0 ? "not set" : xms + " MB"));
    }
}
