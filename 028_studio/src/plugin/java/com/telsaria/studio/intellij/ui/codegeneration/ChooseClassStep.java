/*
 * A wizard step that lists candidate PSI classes in a scrollable list, preselects the first one
 * and reads back the user's choice through getSelectedClass. A double-click on the list advances
 * the owning wizard, and initializing the step hides the wizard's protected-modifier option.
 */
package com.telsaria.studio.intellij.ui.codegeneration;

import com.intellij.ide.util.DefaultPsiElementCellRenderer;
import com.intellij.ide.wizard.Step;
import com.intellij.psi.PsiClass;
import com.intellij.ui.CollectionListModel;
import com.intellij.ui.DoubleClickListener;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.components.JBList;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class ChooseClassStep implements Step {
    private CodeGenerationWizard myWizard;

    JBList<PsiClass> list;
    private JScrollPane scrollPane;

    public ChooseClassStep(CodeGenerationWizard myWizard, Collection<PsiClass> classesForChose) {
        this.myWizard = myWizard;
        list = new JBList<>(new CollectionListModel<>(classesForChose));
        scrollPane = ScrollPaneFactory.createScrollPane(list);
        // Preselecting the first row means getSelectedClass yields the first candidate if the user
        // moves on without clicking.
        list.setSelectedIndex(0);
        list.setCellRenderer(new DefaultPsiElementCellRenderer());
        new DoubleClickListener(){
            @Override
            protected boolean onDoubleClick(MouseEvent e) {
                // locationToIndex returns the nearest row, so a double-click below the last row
                // still counts; -1 comes back only when the list is empty.
                int index = list.locationToIndex(new Point(e.getX(), e.getY()));
                if(index != -1){
                    myWizard.doNextAction();
                    return true;
                }
                return false;
            }
        }.installOn(list);
    }

    @Override
    public void _init() {
        // Hides the shared protected-modifier checkbox each time this step is initialized.
        myWizard.setProtectedCheckBoxVisible(false);
    }

    @Override
    public void _commit(boolean finishChosen) {
    }

    @Override
    public Icon getIcon() {
        return null;
    }


    @Override
    public JComponent getComponent() {
        return scrollPane;
    }

    @Override
    public JComponent getPreferredFocusedComponent() {
        return list;
    }


    /**
     * Null when nothing is selected, for example when the candidate list is empty.
     */
    public PsiClass getSelectedClass() {
        return list.getSelectedValue();
    }
}
