/*
 * Modal IntelliJ dialog that lets the user pick an icon path from up to four icon-set tabs and
 * returns it as text. The read-only selected field starts with iconField's current text. Each
 * non-empty set gets a tab whose filterable table wraps every IconInfo in a CubaIconInfo.
 * Selecting a row copies that row's iconPath into the selected field and clears the selections in
 * the other tabs through iconTables. A double-click also closes the dialog with exit code 0, so
 * showAndGetIconInfo returns the path.
 */
package com.telsaria.studio.intellij.ui.icon

import com.telsaria.studio.ui.sd.layout.model.IconInfo
import com.telsaria.studio.ui.util.icon.loader.AppIconsLoader
import com.telsaria.studio.ui.util.icon.loader.CubaIconsLoader
import com.telsaria.studio.ui.util.icon.loader.FontAwesomeIconsLoader
import com.telsaria.studio.ui.util.icon.loader.IconSetLoader
import com.telsaria.studio.ui.util.icon.util.IconsLoaderHelper
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.TextAccessor
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTabbedPane
import com.intellij.ui.components.JBTextField
import com.intellij.ui.table.JBTable
import java.awt.BorderLayout
import java.awt.BorderLayout.CENTER
import java.awt.BorderLayout.NORTH
import java.awt.BorderLayout.WEST
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.event.ListSelectionEvent
import javax.swing.event.ListSelectionListener
import javax.swing.table.DefaultTableModel
import javax.swing.table.TableRowSorter

class IconSelectDialog(private val project: Project, private val module: Module, private val iconField: TextAccessor) : DialogWrapper(project) {

    /**
     * Holds the result that showAndGetIconInfo reads; row selection in any tab overwrites it.
     */
    val selectedIconTextField = JTextField()

    /**
     * Keyed by the fixed index passed to createIconTabPanel, not by tab position: the first tab
     * added, if present, is stored under key 2.
     */
    val iconTables = HashMap<Int, JBTable>()

    private val iconsSetLoader = IconSetLoader(project, module)
    private val fontAwesomeIconsLoader = FontAwesomeIconsLoader(project)
    private val appIconsLoader = AppIconsLoader(project)
    private val cubaIconsLoader = CubaIconsLoader(project)

    private val tabbedPane = JBTabbedPane()

    init {
        // Runs after the property initializers above, so the loaders and tabbedPane already exist
        // when DialogWrapper calls createCenterPanel.
        init()
        title = "Choose icon"
    }

    fun showAndGetIconInfo(): String? {
        // showAndGet is true only for the OK exit code (0), which the double-click handler's
        // close(0) also produces.
        return if (showAndGet()) selectedIconTextField.text else null
    }

    override fun createCenterPanel(): JComponent {
        val main = JPanel(BorderLayout())

        val selectedPanel = JPanel(BorderLayout())
        with(selectedIconTextField) {
            isEditable = false
            // Seeded with the caller's value, so pressing OK without picking anything returns the
            // existing path unchanged.
            text = iconField.text
        }

        selectedPanel.add(JBLabel("Selected:"), WEST)
        selectedPanel.add(selectedIconTextField, CENTER)
        main.add(selectedPanel, NORTH)

        IconsLoaderHelper.getInstance(project)

        val cubaIcons = cubaIconsLoader.loadIcons()
        // Empty sets get no tab; the order of these calls fixes the tab order, while the index
        // arguments stay fixed keys.
        if (cubaIcons.isNotEmpty()) tabbedPane.addTab(cubaIconsLoader.title, createIconTabPanel(2, cubaIcons))

        val fontAwesomeIcons = fontAwesomeIconsLoader.loadIcons()
        if (fontAwesomeIcons.isNotEmpty()) tabbedPane.addTab(fontAwesomeIconsLoader.title, createIconTabPanel(3, fontAwesomeIcons))

        val iconSets = iconsSetLoader.loadIcons()
        if (iconSets.isNotEmpty()) tabbedPane.addTab(iconsSetLoader.title, createIconTabPanel(0, iconSets))

        val appIconsSet = appIconsLoader.loadIcons()
        if (appIconsSet.isNotEmpty()) tabbedPane.addTab(appIconsLoader.title, createIconTabPanel(1, appIconsSet))

        main.add(tabbedPane, CENTER)

        return main
    }

    override fun getPreferredFocusedComponent(): JComponent? {

        // The filter field sits in the tab's first panel; with no tab there is none.
        val selectedComponent = (tabbedPane.selectedComponent as? JPanel)?.components?.firstOrNull() as? JPanel ?: return null
        // The tab panel's first child is its filter panel; its children are flattened one level
        // and filtered to JBTextField, which finds the filter field.
        val textFields = selectedComponent.components
                .flatMap { (it as? JPanel)?.components?.toList() ?: listOf(it) }
                .filter {
                    when (it) {
                        is JBTextField -> true
                        else -> false
                    }
                }


        // Null when no text field is found, leaving focus to DialogWrapper's default.
        return textFields.firstOrNull() as JComponent?
    }

    override fun getDimensionServiceKey(): String? {
        // Resizes the dialog to 480x400 each time the key is requested; the returned key is the
        // one DialogWrapper uses to store the dialog's size.
        setSize(480, 400)
        return "com.telsaria.studio.intellij.ui.icon.IconSelectDialog"
    }

    private fun createIconTabPanel(index: Int, icons: Collection<IconInfo>): JPanel {
        val defaultTableModel = object : DefaultTableModel() {
            // Read-only cells let a double-click select a row instead of starting an edit.
            override fun isCellEditable(row: Int, column: Int): Boolean = false
        }
        // Two unnamed columns; each row puts the same CubaIconInfo in both.
        defaultTableModel.setColumnIdentifiers(arrayOf("", ""))

        val infos = ArrayList<CubaIconInfo>(icons.size)
        for (icon in icons) {
            infos.add(CubaIconInfo(icon, project, module))
        }
        for (info in infos) {
            defaultTableModel.addRow(arrayOf<Any>(info, info))
        }

        val table = JBTable(defaultTableModel)
        table.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                if (e.clickCount == 2 && table.selectedRow != -1) {
                    // The sorter's filter makes view and model rows differ, so after filtering,
                    // view row 0 may be model row 7.
                    val selectedIcon = table.model.getValueAt(table.convertRowIndexToModel(table.selectedRow), 0) as CubaIconInfo?

                    if (selectedIcon != null) {
                        selectedIconTextField.text = selectedIcon.iconPath
                        close(0)
                    }
                }
            }
        })
        table.setDefaultRenderer(Any::class.java, FileListCellRenderer())

        val panel = JPanel(BorderLayout())
        val filterPanel = JPanel(BorderLayout())

        val filterField = JBTextField()

        table.selectionModel.addListSelectionListener(object : ListSelectionListener {
            override fun valueChanged(e: ListSelectionEvent) {
                // only non-adjusting events with a selected row update the chosen icon
                if (!e.valueIsAdjusting) {
                    // The row is -1 after clearSelection from another tab's listener, and
                    // returning keeps that tab's path in the field.
                    if (table.selectedRow == -1) return

                    val selectedIcon = table.model.getValueAt(table.convertRowIndexToModel(table.selectedRow), 0) as CubaIconInfo?
                    selectedIconTextField.text = selectedIcon?.iconPath


                    // Keeps at most one selected row across all tabs; clearing another table fires
                    // its listener, which stops at its own -1 check.
                    for ((key, value) in iconTables) {
                        if (index != key) {
                            value.clearSelection()
                        }
                    }
                }
            }

        })

        val sorter = TableRowSorter(table.model)
        // The field starts empty, so the first filter is built from empty text on column 0.
        sorter.rowFilter = ContainsFilter(filterField.text, 0)
        table.rowSorter = sorter
        filterField.addActionListener(object : ActionListener {
            override fun actionPerformed(e: ActionEvent) {
                // The filter is reapplied only on an action event such as Enter, not on every
                // keystroke; selecting the first visible row then updates the selected field
                // through the listener.
                sorter.rowFilter = ContainsFilter(filterField.text, 0)
                if (table.rowCount > 0) table.setRowSelectionInterval(0, 0)
            }
        })

        filterPanel.add(JBLabel("Filter:"), WEST)
        filterPanel.add(filterField, CENTER)

        panel.add(filterPanel, NORTH)
        panel.add(JBScrollPane(table), CENTER)

        // Registers the table so the selection listeners of the other tabs can clear it.
        iconTables[index] = table

        return panel
    }
}
