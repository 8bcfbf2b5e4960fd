/*
 * Static Swing helpers for the plugin's dialogs and tool windows: choosing a tree icon for a
 * database configuration, opening an action popup on right-click in trees and tables, running a
 * callback on Enter, and toggling password visibility from a checkbox. The class keeps no state of
 * its own; each setup method only registers a listener that captures its arguments. Calling a
 * setup method twice on the same component therefore registers a second listener, and both will
 * react.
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
import com.intellij.openapi.util.IconLoader;
import com.intellij.ui.TableUtil;

import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubaUiUtil {

    /**
     * Null fails every instanceof test, so both a null argument and any properties type not listed
     * here return null, which matches the contract.
     */
    @Contract(value = "null -> null", pure = true)
    @Nullable
    public static Icon getDbPropertiesIcon(@Nullable DbProperties dbProperties) {
    // The HSQL file and in-memory variants share one icon, as do the two SQL Server property
    // classes below.
    if (dbProperties instanceof HsqlDbProperties || dbProperties instanceof HsqlInMemDbProperties) {
        return CubaIcons.Tree.Db_hsql;
    } else if (dbProperties instanceof PostgresDbProperties) {
        return CubaIcons.Tree.Db_postgre;
    } else if (dbProperties instanceof MssqlDbProperties || dbProperties instanceof MssqlJtdsDbProperties) {
        return CubaIcons.Tree.Db_microsoftSql;
    } else if (dbProperties instanceof OracleDbProperties) {
        return CubaIcons.Tree.Db_oracle;
    } else if (dbProperties instanceof MySqlDbProperties) {
        return CubaIcons.Tree.Db_my_sql;
    } else if (dbProperties instanceof MariaDbProperties) {
        // MariaDB and Redshift have no constant in CubaIcons, so their icons are loaded by
        // resource path, resolved against the AllIcons class.
        return IconLoader.getIcon("/providers/mariadb.svg", AllIcons.class);
    } else if (dbProperties instanceof RedshiftDbProperties) {
        return IconLoader.getIcon("/providers/redshift.svg", AllIcons.class);
    }
    return null;
}

    public static void setupPopupOnRightClick(@NotNull JTree tree, @NotNull ActionPopupMenu popupMenu) {
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(final MouseEvent e) {
                if (SwingUtilities.isRightMouseButton(e)) {
                    // The closest path is used rather than an exact hit, so a right-click in empty
                    // space below the last node still selects the nearest node.
                    TreePath path = tree.getClosestPathForLocation(e.getX(), e.getY());
                    // Selecting before showing the menu makes the right-clicked node the current
                    // selection while the menu is open.
                    tree.setSelectionPath(path);
                    popupMenu.getComponent().show(tree, e.getX(), e.getY());
                }
            }
        });
    }

    public static void setupPopupOnRightClick(@NotNull JTable table, @NotNull ActionPopupMenu popupMenu) {
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(final MouseEvent e) {
                if (SwingUtilities.isRightMouseButton(e)) {
                    // rowAtPoint gives -1 when the click lands outside every row, for example
                    // below the last row; then nothing is selected and, unlike the tree version,
                    // no menu is shown.
                    int rowIndex = table.rowAtPoint(e.getPoint());
                    if (rowIndex != -1) {
                        TableUtil.selectRows(table, new int[]{rowIndex});
                        popupMenu.getComponent().show(table, e.getX(), e.getY());
                    }
                }
            }
        });
    }

    /**
     * This reacts on keyPressed, so the component must have keyboard focus, and key auto-repeat
     * while Enter is held can run the callback more than once.
     */
    public static void setEnterKeyListener(@NotNull JComponent component, @NotNull Runnable runnable) {
        component.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                    runnable.run();
                }
            }
        });
    }

    /**
     * The caller supplies defaultEchoChar because the field's original echo character is never
     * read here; unchecking restores exactly that value.
     */
    public static void addShowPasswordActionListener(@NotNull JPasswordField jPasswordField,
                                                     @NotNull JCheckBox jCheckBox,
                                                     char defaultEchoChar) {
        // Only state changes are handled, so if the checkbox starts selected, the field stays
        // masked until the box is toggled.
        jCheckBox.addItemListener((event) -> {
            if (event.getStateChange() == ItemEvent.SELECTED) {
                // An echo character of zero makes JPasswordField show the typed characters as
                // plain text.
                jPasswordField.setEchoChar((char) 0);
            } else {
                jPasswordField.setEchoChar(defaultEchoChar);
            }
        });
    }
}
