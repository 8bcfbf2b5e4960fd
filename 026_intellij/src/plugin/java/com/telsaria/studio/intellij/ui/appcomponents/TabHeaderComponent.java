/*
 * Shows a row of clickable tab titles, centred, with a toolbar of the given actions at the east
 * side. Each title comes from a Computable that sits at the same index as its label, so update()
 * can read every title again and make only the label at mySelection bold. A click on an unselected
 * label first calls setSelection and then the listener with that label's index. setSelection alone
 * never calls the listener.
 */
package com.telsaria.studio.intellij.ui.appcomponents;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.util.Computable;
import com.intellij.ui.components.panels.NonOpaquePanel;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;

/**
 * The add-ons dialog's tab header: one clickable title per tab (the selected one in bold) and the
 * given actions in a toolbar at its right. A click selects the tab and tells the listener its
 * index.
 */
public class TabHeaderComponent extends NonOpaquePanel {
    private final NonOpaquePanel myTabs = new NonOpaquePanel(new FlowLayout(FlowLayout.CENTER, JBUI.scale(16), JBUI.scale(6)));
    private final List<Computable<String>> myTabNames = new ArrayList<>();
    private final List<JLabel> myTabLabels = new ArrayList<>();
    private final IntConsumer myListener;
    /**
     * -1 means no tab is selected, so every label stays plain until setSelection is called.
     */
    private int mySelection = -1;

    public TabHeaderComponent(@NotNull List<AnAction> actions, @NotNull IntConsumer listener) {
        super(new BorderLayout());
        myListener = listener;
        add(myTabs, BorderLayout.CENTER);
        add(AppComponentsUiManager.createToolbar(actions), BorderLayout.EAST);
    }

    public void addTab(@NotNull String title) {
        addTab(() -> title);
    }

    public void addTab(@NotNull Computable<String> titleComputable) {
        // The index is taken before the add, so the first tab gets 0 and the second gets 1, which
        // match their positions in both lists.
        int index = myTabNames.size();
        myTabNames.add(titleComputable);
        JLabel label = new JLabel(titleComputable.compute());
        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A click on the tab that is already selected does nothing, so the listener hears
                // only about changes.
                if (index != mySelection) {
                    setSelection(index);
                    myListener.accept(index);
                }
            }
        });
        myTabLabels.add(label);
        myTabs.add(label);
        update();
    }

    /**
     * The index is not range-checked. A value outside 0 to size-1 simply leaves every label plain.
     */
    public void setSelection(int index) {
        mySelection = index;
        update();
    }

    public int getSelectionTab() {
        return mySelection;
    }

    /**
     * Reads the tab titles again.
     */
    public void update() {
        for (int i = 0; i < myTabLabels.size(); i++) {
            JLabel label = myTabLabels.get(i);
            label.setText(myTabNames.get(i).compute());
            // The style is derived from the label's current font, so size and family are kept and
            // only bold is switched on or off.
            label.setFont(label.getFont().deriveFont(i == mySelection ? Font.BOLD : Font.PLAIN));
        }
        revalidate();
        repaint();
    }
}
