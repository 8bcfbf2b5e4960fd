/*
 * Swing helpers for IDE forms. They pick an icon for each database kind, show a popup on
 * right-click in a tree, run an action on Enter and toggle password visibility from a checkbox.
 * Each method only attaches a listener and returns.
 */
package com.telsaria.studio.intellij.util;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.dbprop.HsqlDbProperties;
import com.telsaria.studio.backend.model.dbprop.HsqlInMemDbProperties;
import com.telsaria.studio.backend.model.dbprop.MariaDbProperties;
import com.telsaria.studio.backend.model.dbprop.MssqlDbProperties;
import com.telsaria.studio.backend.model.dbprop.MssqlJtdsDbProperties;
import com.telsaria.studio.backend.model.dbprop.MySqlDbProperties;
import com.telsaria.studio.backend.model.dbprop.OracleDbProperties;
import com.telsaria.studio.backend.model.dbprop.PostgresDbProperties;
import com.telsaria.studio.backend.model.dbprop.RedshiftDbProperties;
import com.telsaria.studio.intellij.CubaIcons;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionPopupMenu;

import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubaUiUtil {

    /**
     * A null argument fails every instanceof test, which gives null and matches the declared
     * contract.
     */
    @Contract(value = "null -> null", pure = true)
    public static @Nullable Icon getDbPropertiesIcon(@Nullable DbProperties properties) {
        // The two HSQL kinds share one icon, as do the two MS SQL kinds and MySQL and MariaDB.
        // Redshift uses the platform's generic data tables icon, and any other type yields null.
        if (properties instanceof HsqlDbProperties || properties instanceof HsqlInMemDbProperties) {
            return CubaIcons.Tree.Db_hsql;
        } else if (properties instanceof PostgresDbProperties) {
            return CubaIcons.Tree.Db_postgre;
        } else if (properties instanceof MssqlDbProperties || properties instanceof MssqlJtdsDbProperties) {
            return CubaIcons.Tree.Db_microsoftSql;
        } else if (properties instanceof OracleDbProperties) {
            return CubaIcons.Tree.Db_oracle;
        } else if (properties instanceof MySqlDbProperties) {
            return CubaIcons.Tree.Db_my_sql;
        } else if (properties instanceof MariaDbProperties) {
            return CubaIcons.Tree.Db_my_sql;
        } else if (properties instanceof RedshiftDbProperties) {
            return AllIcons.Nodes.DataTables;
        } else {
            return null;
        }
    }

    public static void setupPopupOnRightClick(@NotNull JTree tree, @NotNull ActionPopupMenu popupMenu) {
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                if (SwingUtilities.isRightMouseButton(e)) {
                    // The closest row is selected before the popup shows, so the menu's actions
                    // see the clicked node even when the click lands on empty space near a row.
                    TreePath path = tree.getClosestPathForLocation(e.getX(), e.getY());
                    tree.setSelectionPath(path);
                    popupMenu.getComponent().show(tree, e.getX(), e.getY());
                }
            }
        });
    }

    public static void setEnterKeyListener(@NotNull JComponent component, @NotNull Runnable runnable) {
        component.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Only key presses are handled, so the runnable fires once per Enter press while
                // the component has keyboard focus.
                if(e.getKeyCode() == KeyEvent.VK_ENTER){
                    runnable.run();
                }
            }
        });
    }

    public static void addShowPasswordActionListener(@NotNull JPasswordField jPasswordField, @NotNull JCheckBox jCheckBox,
    char echoChar) {
        // The listener reacts only to later state changes, so the field's echo state is not
        // changed until the checkbox is toggled.
        jCheckBox.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                // An echo char of 0 makes a JPasswordField show its text in plain form.
                // Deselecting restores the echoChar passed in.
                jPasswordField.setEchoChar((char) 0);
            } else {
                jPasswordField.setEchoChar(echoChar);
            }
        });
    }
}
