/*
 * Modal picker that shows icons from up to four loaders in tabs, each tab holding a filterable
 * table, and returns the chosen icon path. The choice is kept in a read-only text field that
 * starts with the caller's text. A single click or a double-click in any table updates it, and
 * showAndGetIconInfo returns it only after OK. Tables are kept by a fixed per-loader key, so
 * selecting in one tab can clear the others.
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

class IconSelectDialog(
        private val project: Project,
        private val module: Module,
        private val iconField: TextAccessor) : DialogWrapper(project) {

    private val selectedIconTextField = JTextField()
    /**
     * Keys are the fixed indexes passed to createIconTabPanel, not tab positions. With all four
     * loaders present, the tab order is keys 2, 3, 0, 1.
     */
    private val iconTables = HashMap<Int, JBTable>()
    private val iconsSetLoader = IconSetLoader(project, module)
    private val fontAwesomeIconsLoader = FontAwesomeIconsLoader(project)
    private val appIconsLoader = AppIconsLoader(project)
    private val cubaIconsLoader = CubaIconsLoader(project)

    private val tabbedPane = JBTabbedPane()

    init {
        // super.init() calls createCenterPanel, which reads the loaders, tabbedPane and
        // iconTables. Those property initializers run before this block, so they are set in time.
        super.init()
        setTitle("Choose icon")
    }

    fun showAndGetIconInfo(): String? {
        // showAndGet is true only on OK. The close(0) from a double-click counts as OK, because 0
        // is the OK exit code.
        return if (this.showAndGet())
            selectedIconTextField.text
        else
            null
    }

    override fun createCenterPanel(): JComponent {
        val panel = JPanel(BorderLayout())

        selectedIconTextField.isEditable = false
        // Seeding from the caller's text means pressing OK without choosing returns the value
        // unchanged.
        selectedIconTextField.text = iconField.text
        panel.add(JBLabel("Selected:"), BorderLayout.WEST)
        panel.add(selectedIconTextField, BorderLayout.CENTER)

        IconsLoaderHelper.getInstance(project)

        // A loader gets a tab and a table only if it returns icons. A loader with no icons adds
        // nothing.
        val cubaIcons = cubaIconsLoader.loadIcons()
        if (!cubaIcons.isEmpty())
            tabbedPane.addTab(cubaIconsLoader.title, createIconTabPanel(2, cubaIcons))

        val fontAwesomeIcons = fontAwesomeIconsLoader.loadIcons()
        if (!fontAwesomeIcons.isEmpty())
            tabbedPane.addTab(fontAwesomeIconsLoader.title, createIconTabPanel(3, fontAwesomeIcons))

        val setIcons = iconsSetLoader.loadIcons()
        if (!setIcons.isEmpty())
            tabbedPane.addTab(iconsSetLoader.title, createIconTabPanel(0, setIcons))

        val appIcons = appIconsLoader.loadIcons()
        if (!appIcons.isEmpty())
            tabbedPane.addTab(appIconsLoader.title, createIconTabPanel(1, appIcons))

        panel.add(tabbedPane, BorderLayout.SOUTH)

        return panel
    }

    override fun getPreferredFocusedComponent(): JComponent? {
        // Focuses the filter field of the selected tab; with no tab there is none.
        val firstTab = tabbedPane.selectedComponent as? JPanel ?: return null
        return firstTab.components
                .filter { it is JBTextField }
                .firstOrNull() as JComponent?
    }

    private fun createIconTabPanel(index: Int, icons: Collection<IconInfo>): JPanel {
        val tableModel = object : DefaultTableModel() {
            override fun isCellEditable(row: Int, column: Int): Boolean {
                return false
            }
        }
        tableModel.setColumnIdentifiers(arrayOf("", ""))

        val cubaIconInfos = ArrayList<CubaIconInfo>(icons.size)
        for (iconInfo in icons) {
            val cubaIconInfo = CubaIconInfo(iconInfo, project, module)
            cubaIconInfos.add(cubaIconInfo)
        }

        for (cubaIconInfo in cubaIconInfos) {
            // Both columns hold the same CubaIconInfo. Lookups read column 0 after converting the
            // view row to a model row, because the sorter can hide rows.
            tableModel.addRow(arrayOf(cubaIconInfo, cubaIconInfo))
        }
        val table = JBTable(tableModel)
        table.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                // A double-click on a selected row commits it and closes the dialog as OK.
                if (e.clickCount == 2 && table.selectedRow != -1) {
                    val selected = table.model.getValueAt(table.convertRowIndexToModel(table.selectedRow), 0) as CubaIconInfo?
                    if (selected != null) {
                        selectedIconTextField.text = selected.iconPath
                        close(0)
                    }
                }
            }
        })
        table.setDefaultRenderer(Any::class.java, FileListCellRenderer())

        val tableWrapper = JPanel(BorderLayout())
        val searchField = JBTextField()
        table.selectionModel.addListSelectionListener(object : ListSelectionListener {
            override fun valueChanged(e: ListSelectionEvent) {
                // only final (non-adjusting) events with a selected row update the chosen icon
                if (e.valueIsAdjusting) return
                if (table.selectedRow == -1) return
                val selected = table.model.getValueAt(table.convertRowIndexToModel(table.selectedRow), 0) as CubaIconInfo?
                selectedIconTextField.text = selected?.iconPath
                // Clears the selection in every other tab, so only one table shows the path held
                // in the text field. Clearing fires those tables' listeners, but they return early
                // because their selectedRow is then -1.
                for ((key, value) in iconTables) {
                    if (index != key) {
                        value.clearSelection()
                    }
                }
            }
        })

        val rowSorter = TableRowSorter(table.model)
        // The first filter uses the field's starting text on column 0. It is rebuilt only when
        // Enter fires the search field's action event, not on each keystroke.
        rowSorter.setRowFilter(ContainsFilter(searchField.text, 0))
        table.rowSorter = rowSorter

        searchField.addActionListener(object : ActionListener {
            override fun actionPerformed(e: ActionEvent) {
                rowSorter.setRowFilter(ContainsFilter(searchField.text, 0))
                table.rowSorter = rowSorter
            }
        })
        tableWrapper.add(JBLabel("Filter:"), BorderLayout.WEST)
        tableWrapper.add(searchField, BorderLayout.CENTER)
        tableWrapper.add(JBScrollPane(table), BorderLayout.SOUTH)
        // Registers this table under its key so the selection listeners of the other tabs can
        // clear it.
        iconTables.put(index, table)

        return tableWrapper
    }
}
