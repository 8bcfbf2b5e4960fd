/*
 * Provides an abstract base dialog for choosing one XML configuration file from a caller-supplied
 * list. createCenterPanel sorts the list by path, fills the model, and preselects the first entry
 * so OK is enabled at once when the list is not empty. The selection listener keeps
 * selectedElement current. isOKActionEnabled and selectValue both depend on it, and
 * getSelectedFile returns its file, or null when nothing is chosen.
 */
package com.telsaria.studio.intellij.ui;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.psi.xml.XmlFile;
import com.intellij.ui.TreeUIHelper;
import com.intellij.ui.components.JBList;
import com.intellij.ui.components.JBScrollPane;

import java.awt.Dimension;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import org.jetbrains.annotations.Nullable;

public abstract class ChooseConfigurationFilePopup extends DialogWrapper {
   protected final Project project;
   @Nullable
   protected final Module highlightModule;
   /**
    * Kept as the caller's own list and sorted in place in createCenterPanel, so the caller sees
    * the new order as well.
    */
   private final List<ConfigurationFileListElement> configurationFiles;
   private JList list;
   private static final String ACTION_SELECT = "SelectTheFile";
   private ConfigurationFileListElement selectedElement;
   private DefaultListModel listModel;

   public ChooseConfigurationFilePopup(Project project, @Nullable Module highlightModule, String title, List<ConfigurationFileListElement> configurationFiles) {
      super(project);
      this.project = project;
      this.highlightModule = highlightModule;
      this.configurationFiles = configurationFiles;
      // init() calls createCenterPanel, which reads configurationFiles, so the fields must be
      // assigned before this call.
      this.init();
      this.setTitle(title);
   }

   protected JComponent createCenterPanel() {
      this.listModel = new DefaultListModel();
      List<ConfigurationFileListElement> configurationFiles = this.configurationFiles;
      this.sortElementList(configurationFiles);
      Iterator<ConfigurationFileListElement> iterator = configurationFiles.iterator();

      while(iterator.hasNext()) {
         ConfigurationFileListElement element = iterator.next();
         this.listModel.addElement(element);
      }

      this.list = new JBList(this.listModel);
      this.list.setSelectionMode(0);
      // Mode 0 allows a single selection; key code 10 (Enter) is bound to the select action while
      // the list has focus.
      this.list.getInputMap(0).put(KeyStroke.getKeyStroke(10, 0), "SelectTheFile");
      this.list.getActionMap().put("SelectTheFile", new ChooseConfigurationFilePopup$1(this));
      // Index -1 (selection cleared) keeps the previous element rather than resetting it to null.
      this.list.addListSelectionListener((event) -> {
         int i = this.list.getSelectedIndex();
         if (i >= 0) {
            this.selectedElement = (ConfigurationFileListElement)this.listModel.get(i);
         }

      });
      this.list.addMouseListener(new ChooseConfigurationFilePopup$2(this));
      // The renderer receives highlightModule, which may be null, to decide how each file entry is
      // shown.
      this.list.setCellRenderer(new ConfigurationFileListCellRenderer(this.highlightModule));
      TreeUIHelper.getInstance().installListSpeedSearch(this.list, new ChooseConfigurationFilePopup$FileNameFunction(this));
      // Selecting index 0 fires the selection listener, which sets selectedElement; an empty list
      // leaves it null, so OK stays disabled.
      if (!this.listModel.isEmpty()) {
         this.list.setSelectedIndex(0);
      }

      JScrollPane scrollPane = new JBScrollPane(this.list);
      scrollPane.setPreferredSize(new Dimension(500, 500));
      return scrollPane;
   }

   private void sortElementList(List<ConfigurationFileListElement> elements) {
      elements.sort((e1, e2) -> {
         // Null elements sort first, then the rest by path string, e.g. "b/x.xml" and "a/y.xml"
         // order as "a/y.xml", "b/x.xml".
         return e1 == null ? (e2 == null ? 0 : -1) : (e2 == null ? 1 : e1.path.compareTo(e2.path));
      });
   }

   /**
    * Does nothing without a selection; otherwise closes with exit code 0, the OK code.
    */
   final void selectValue() {
      if (this.selectedElement != null) {
         this.close(0);
      }

   }

   @Nullable
   public XmlFile getSelectedFile() {
      return this.selectedElement != null ? this.selectedElement.file : null;
   }

   @Nullable
   public JComponent getPreferredFocusedComponent() {
      return this.list;
   }

   /**
    * The OK button is enabled only while an element is selected.
    */
   public boolean isOKActionEnabled() {
      return this.selectedElement != null;
   }
}
