/*
 * Modal chooser over a list of configuration files. The items are sorted by path and shown in a
 * single-selection list with file-name rendering and speed search. The last selected item is kept
 * so the caller can read its XML file after the dialog closes with OK. Enter and double-click both
 * go through selectValue, which closes only when something has been selected, and the same
 * selection decides whether OK is enabled.
 */
package com.telsaria.studio.intellij.ui;

import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlFile;
import com.intellij.ui.TreeUIHelper;
import com.intellij.ui.components.JBList;
import com.intellij.ui.components.JBScrollPane;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

import org.jetbrains.annotations.Nullable;

public abstract class ChooseConfigurationFilePopup extends CubaDialogWrapper {

    protected final Project project;

    @Nullable
    protected final Module highlightModule;

    private final List<ConfigurationFileListElement> configurationFiles;

    private JList list;

    private static final String ACTION_SELECT = "SelectTheFile";

    private ConfigurationFileListElement selectedElement;

    private DefaultListModel listModel;

    public ChooseConfigurationFilePopup(Project project, @Nullable Module module,
                                        String title, List<ConfigurationFileListElement> configurationFiles) {
        super(project);
        this.project = project;
        this.highlightModule = module;
        this.configurationFiles = configurationFiles;

        // Fields are assigned before init(), because DialogWrapper.init() builds the content
        // through createCenterPanel, which reads the file list and the highlight module.
        init();

        setTitle(title);
    }

    @Override
    protected JComponent createCenterPanel() {
        listModel = new DefaultListModel();
        List<ConfigurationFileListElement> sortedConfigurationFiles = this.configurationFiles;
        // Sorts the constructor's list in place rather than a copy, so the caller's list also ends
        // up reordered by path.
        sortElementList(sortedConfigurationFiles);
        for (ConfigurationFileListElement configurationFile : sortedConfigurationFiles) {
            listModel.addElement(configurationFile);
        }

        list = new JBList(listModel);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        list.getInputMap(JComponent.WHEN_FOCUSED)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), ACTION_SELECT);
        list.getActionMap()
                .put(ACTION_SELECT, new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        selectValue();
                    }
                });

        // A cleared selection reports index -1 and is ignored, so selectedElement keeps the last
        // chosen item instead of going back to null.
        list.addListSelectionListener(e -> {
            int index = list.getSelectedIndex();
            if (index >= 0) {
                selectedElement = (ConfigurationFileListElement) listModel.get(index);
            }
        });

        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    selectValue();
                }
            }
        });

        list.setCellRenderer(new ConfigurationFileListCellRenderer(highlightModule));

        TreeUIHelper.getInstance().installListSpeedSearch(list, new FileNameFunction());

        // Preselecting the first row fires the selection listener, so a non-empty list opens with
        // selectedElement set and OK enabled; an empty list leaves both unset.
        if (!listModel.isEmpty()) {
            list.setSelectedIndex(0);
        }

        JScrollPane scrollPane = new JBScrollPane(list);
        scrollPane.setPreferredSize(new Dimension(500, 500));
        return scrollPane;
    }

    private void sortElementList(List<ConfigurationFileListElement> sortedConfigurationFiles) {
        // Null entries order before all others, and paths compare as plain strings; e.g. a null
        // plus paths "b/y.xml" and "a/x.xml" sort as null, a/x.xml, b/y.xml.
        sortedConfigurationFiles.sort((f1, f2) -> {
            if (f1 == null)
                return f2 == null ? 0 : -1;
            return f2 == null ? 1 : f1.path.compareTo(f2.path);
        });
    }

    final void selectValue() {
        if (selectedElement != null) {
            close(OK_EXIT_CODE);
        }
    }

    @Nullable
    public XmlFile getSelectedFile() {
        return selectedElement != null ? selectedElement.file : null;
    }

    @Override
    @Nullable
    public JComponent getPreferredFocusedComponent() {
        return list;
    }

    @Override
    public boolean isOKActionEnabled() {
        return selectedElement != null;
    }
}
