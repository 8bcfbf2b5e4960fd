// Stand-in for IntelliJ's com.intellij.codeInsight.daemon.impl.PsiElementListNavigator (not in kotlin-compiler): goes to the one target, or offers the targets in a popup menu at the click.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.psi.NavigatablePsiElement;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.ListCellRenderer;
import java.awt.Component;
import java.awt.event.MouseEvent;

public final class PsiElementListNavigator {
    private PsiElementListNavigator() {
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void openTargets(MouseEvent e, NavigatablePsiElement[] targets, @Nls String title,
                                   @Nullable @Nls String findUsagesTitle, ListCellRenderer listRenderer) {
        if (targets == null || targets.length == 0) {
            return;
        }
        // A single target, or a click without a Component source, opens only the first target;
        // otherwise this stub builds a plain Swing popup menu, unlike IntelliJ, which shows its
        // own searchable list popup.
        if (targets.length == 1 || e == null || !(e.getSource() instanceof Component)) {
            if (targets[0].canNavigate()) {
                targets[0].navigate(true);
            }
            return;
        }
        JPopupMenu menu = new JPopupMenu(title);
        JList list = new JList();
        for (int i = 0; i < targets.length; i++) {
            NavigatablePsiElement target = targets[i];
            String text = target.getName();
            if (listRenderer != null) {
                Component c = listRenderer.getListCellRendererComponent(list, target, i, false, false);
                // Only a JLabel renderer's text is used; for any other renderer component the item
                // falls back to the target's name or its string form.
                if (c instanceof javax.swing.JLabel) {
                    text = ((javax.swing.JLabel) c).getText();
                }
            }
            JMenuItem item = new JMenuItem(text == null ? String.valueOf(target) : text);
            item.addActionListener(a -> target.navigate(true));
            menu.add(item);
        }
        menu.show((Component) e.getSource(), e.getX(), e.getY());
    }
}
