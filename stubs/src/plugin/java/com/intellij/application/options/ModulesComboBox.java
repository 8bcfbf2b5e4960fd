// Stand-in for IntelliJ's com.intellij.application.options.ModulesComboBox (not in kotlin-compiler): a combo box of modules, shown by name.
package com.intellij.application.options;

import com.intellij.openapi.module.Module;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import java.awt.Component;
import java.util.Collection;

public class ModulesComboBox extends JComboBox<Module> {
    public ModulesComboBox() {
        setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                          boolean cellHasFocus) {
                Object text = value instanceof Module ? ((Module) value).getName() : "";
                return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
            }
        });
    }

    public void setModules(@NotNull Collection<? extends Module> modules) {
        DefaultComboBoxModel<Module> model = new DefaultComboBoxModel<>();
        // The modules keep the collection's order in this stub, unlike IntelliJ, whose combo box
        // keeps them sorted by name.
        modules.forEach(model::addElement);
        setModel(model);
    }

    public void setSelectedModule(@Nullable Module module) {
        setSelectedItem(module);
    }

    @Nullable
    public Module getSelectedModule() {
        return (Module) getSelectedItem();
    }
}
