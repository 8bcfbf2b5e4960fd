/*
 * Shows a dialog listing every entity class that EntitySearch finds in the whole project scope,
 * minus metaclasses, sorted by qualified name, and lets the user pick one with Enter or a double
 * click. The constructor's init() builds the north and center panels first, so the checkbox and
 * list model exist before fillList loads the classes. The selection listener keeps selectedClass
 * in sync with the list, and selectClass closes the dialog only when it is non-null. Toggling the
 * "project classes" checkbox reloads the list, and the checkbox state is written to the plugin
 * config only when a class is chosen.
 */
package com.telsaria.studio.intellij.ui;

import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.component.ProjectPlugin;
import com.telsaria.studio.intellij.config.PluginConfig;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.ui.TreeUIHelper;
import com.intellij.ui.components.JBList;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.util.containers.Convertor;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.jetbrains.annotations.Nullable;

public class ChooseClassPopup extends DialogWrapper {
   private JBList list;
   private static final String ACTION_SELECT = "SelectClass";
   /**
    * Set by the selection listener and reset to null by fillList; selectClass and getSelectedClass
    * depend on it being null when nothing is picked.
    */
   private PsiClass selectedClass;
   private DefaultListModel listModel;
   private Project project;
   /**
    * Created in createNorthPanel; getAllEntityClasses null-checks it, so filtering falls back to
    * showing all classes if the box does not exist yet.
    */
   private JCheckBox showProjectClassesBox;

   public ChooseClassPopup(Project project) {
      super(project);
      this.project = project;
      // init() makes DialogWrapper build the panels, which creates listModel and the checkbox;
      // calling fillList before it would fail on a null listModel.
      this.init();
      this.fillList();
      this.list.requestFocus();
   }

   protected JComponent createCenterPanel() {
      this.listModel = new DefaultListModel();
      this.list = new JBList(this.listModel);
      // Mode 0 is single selection, so at most one class can be chosen.
      this.list.setSelectionMode(0);
      // Key code 10 is Enter; it is bound to the select action only while the list has focus.
      this.list.getInputMap(0).put(KeyStroke.getKeyStroke(10, 0), "SelectClass");
      this.list.getActionMap().put("SelectClass", new AbstractAction() {
         private static final long serialVersionUID = 3781387722854717864L;

         @Override
         public void actionPerformed(ActionEvent e) {
            selectClass();
         }
      });
      // Index -1 (nothing selected) leaves the previous value in place, which is why fillList
      // clears selectedClass itself.
      this.list.addListSelectionListener((event) -> {
         int i = this.list.getSelectedIndex();
         if (i >= 0) {
            this.selectedClass = (PsiClass)this.listModel.get(i);
         }

      });
      this.list.addMouseListener(new MouseAdapter() {
         @Override
         public void mouseClicked(MouseEvent e) {
            // Only a double click confirms; a single click just updates selectedClass through the
            // selection listener.
            if (e.getClickCount() == 2) {
               selectClass();
            }

         }
      });
      this.list.setCellRenderer(new ClassListCellRenderer());
      // Speed search matches typed text against each class's simple name from ClassNameFunction.
      TreeUIHelper.getInstance().installListSpeedSearch(this.list, new ClassNameFunction(this));
      JBScrollPane scrollPane = new JBScrollPane(this.list);
      scrollPane.setPreferredSize(new Dimension(400, 500));
      return scrollPane;
   }

   /**
    * Rebuilds the list from scratch with the current checkbox filter, so any earlier selection is
    * dropped.
    */
   final void fillList() {
      this.listModel.clear();
      this.selectedClass = null;
      List<PsiClass> classes = this.getAllEntityClasses();
      Iterator<PsiClass> iterator = classes.iterator();

      while(iterator.hasNext()) {
         PsiClass aClass = iterator.next();
         this.listModel.addElement(aClass);
      }

   }

   private List<PsiClass> getAllEntityClasses() {
      EntitySearch entitySearch = EntitySearch.getInstance(this.project);
      List<PsiClass> entityClasses = new ArrayList<>();
      // Every branch of the callback returns true, so the walk always visits every class; a class
      // is skipped simply by not adding it.
      entitySearch.walkEntityClasses(GlobalSearchScope.allScope(this.project), (aClass) -> {
         // With the box ticked, classes the PSI manager reports as outside the project, such as
         // library classes, are left out.
         if (this.showProjectClassesBox != null && this.showProjectClassesBox.isSelected() && !aClass.getManager().isInProject(aClass)) {
            return true;
         } else if (MetadataUtil.isMetaclass(aClass)) {
            return true;
         } else {
            entityClasses.add(aClass);
            return true;
         }
      });
      // A null qualified name compares as "", so such classes sort first; for null, "a.B", "a.A"
      // the order becomes null, "a.A", "a.B".
      entityClasses.sort((aClass, anotherClass) -> {
         String aClassFqn = aClass.getQualifiedName();
         String anotherClassFqn = anotherClass.getQualifiedName();
         if (aClassFqn == null) {
            aClassFqn = "";
         }

         if (anotherClassFqn == null) {
            anotherClassFqn = "";
         }

         return aClassFqn.compareTo(anotherClassFqn);
      });
      return entityClasses;
   }

   protected JComponent createNorthPanel() {
      JPanel panel = new JPanel();
      panel.setLayout(new GridLayout(1, 1));
      this.showProjectClassesBox = new JCheckBox("Show only project classes");
      PluginConfig config = ProjectPlugin.getInstance(this.project).getConfig();
      // The checkbox starts from the saved config value, so the first fillList already uses the
      // remembered filter.
      this.showProjectClassesBox.setSelected(config.showOnlyProjectClasses);
      panel.add(this.showProjectClassesBox);
      this.showProjectClassesBox.addActionListener(new ShowProjectClassesBoxListener(this));
      return panel;
   }

   /**
    * With nothing selected the dialog stays open; otherwise the filter setting is saved and the
    * dialog closes with exit code 0, the OK code.
    */
   final void selectClass() {
      if (this.selectedClass != null) {
         this.saveSettings();
         this.close(0);
      }

   }

   /**
    * Runs only on a successful choice, so toggling the box and then cancelling leaves the stored
    * setting unchanged.
    */
   private void saveSettings() {
      ProjectPlugin.getInstance(this.project).getConfig().showOnlyProjectClasses = this.showProjectClassesBox.isSelected();
   }

   @Nullable
   public PsiClass getSelectedClass() {
      if (this.selectedClass == null) {
         return null;
      } else {
         return this.selectedClass;
      }
   }

   @Override
   protected JComponent createSouthPanel() {
      // Returning null removes the standard button row, so only Enter or a double click can
      // confirm a choice.
      return null;
   }

   public JComponent getPreferredFocusedComponent() {
      return this.list;
   }

   @Override
   protected void dispose() {
      // Dropping these references keeps the closed dialog from holding the project and its class
      // list.
      this.project = null;
      this.listModel = null;
      super.dispose();
   }

   static class ClassNameFunction implements Convertor<Object, String> {
      final ChooseClassPopup outer;

      ClassNameFunction(ChooseClassPopup popup) {
         this.outer = popup;
      }

      @Override
      public String convert(Object pc) {
         // Assumes every list element is a PsiClass, which holds because fillList adds only
         // PsiClass values.
         return ((PsiClass)pc).getName();
      }
   }

   static class ShowProjectClassesBoxListener implements ActionListener {
      final ChooseClassPopup outer;

      ShowProjectClassesBoxListener(ChooseClassPopup popup) {
         this.outer = popup;
      }

      @Override
      public void actionPerformed(ActionEvent e) {
         // Reloads the list with the new filter each time the box is toggled.
         this.outer.fillList();
      }
   }
}
