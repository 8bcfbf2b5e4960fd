/*
 * Dialog that edits a space-separated list of option values both as free text and as check boxes.
 * The browser frame allows and sandbox properties each get their enum's values sorted by value,
 * and any other property gets no options. Checking a box rewrites the text from the checked
 * options. Leaving the text area re-parses the text into check marks. Confirming hands the text to
 * the commit listener.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.util.Allow;
import com.telsaria.studio.ui.util.Model;
import com.telsaria.studio.ui.util.Sandbox;
import com.telsaria.studio.ui.util.StringModelHelper;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.ui.CheckBoxList;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.JBTextArea;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

class StringModelEditDialog extends CubaDialogWrapper{

    private CheckBoxList<Model> optionsList;
    private DefaultListModel<JCheckBox> listModel;
    JBTextArea valueField;
    private Consumer<String> commitListener;
    private StringModelHelper stringModelHelper;

    StringModelEditDialog(Project project,String value, ComponentProperty property, Consumer<String> commitListener){
        super(project);
        this.commitListener=commitListener;
        // init builds the center panel, so valueField and the option list exist only after this
        // call and must not be used before it.
        init();
        setTitle(StringUtils.capitalize(property.getProperty()));
        Map<String,Model> models=new LinkedHashMap<>();
        if (property==GuiComponentProperties.BROWSER_FRAME_ALLOWS){
            models.putAll(StreamEx.of(Allow.values()).toSortedMap(Allow::getValue,m->m));
        }else if (property==GuiComponentProperties.BROWSER_FRAME_SANDBOX){
            models.putAll(StreamEx.of(Sandbox.values()).toSortedMap(Sandbox::getValue,m->m));
        }
        // The helper must exist before initOptionsList runs, because that method uses it to parse
        // the text and list the options.
        stringModelHelper=new StringModelHelper(models);
        valueField.setText(value);
        // Re-sync the check boxes with text typed manually
        valueField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                initOptionsList(valueField.getText());
                // Packing is deferred so the dialog resizes to fit the rebuilt list.
                ApplicationManager.getApplication().invokeLater(()->pack());
            }
        });
        initOptionsList(value);
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        listModel = new DefaultListModel<>();
        optionsList=new CheckBoxList<>(listModel);
        optionsList.setCheckBoxListListener((idx,value)->{
            // The text is regenerated from the checked boxes alone, so words typed by hand that
            // match no option are lost on the next toggle.
            valueField.setText(getStringValue());
        });
        valueField = new JBTextArea(4,40);
        valueField.setEditable(true);
        valueField.setLineWrap(true);
        valueField.setWrapStyleWord(true);
        JPanel panel=new JBPanel(new StudioMigLayout(new LC().insets("0px")));
        panel.add(valueField, new CC().wrap());
        panel.add(optionsList,new CC().gapBefore("2px").growX());
        return panel;
    }

    final void initOptionsList(String value){
        Collection<Model> modelValues=stringModelHelper.getModelValues(value);
        // Clears the list and re-adds every option in the helper's order, checking each one found
        // in the given text.
        listModel.removeAllElements();
        for (Model model:stringModelHelper.values()){
            optionsList.addItem(model,model.getValue(),modelValues.contains(model));
        }
    }

    private String getStringValue() {
        List<Model> itemList=new ArrayList<>();
        for (int i = 0; i <listModel.getSize() ; i++) {
            Model item=optionsList.getItemAt(i);
            if (item!=null&&optionsList.isItemSelected(item)){
                itemList.add(item);
            }
        }
        // For example, two checked options with values a and b produce the text "a b".
        return StreamEx.of(itemList).map(Model::getValue).joining(" ");
    }

    @Override
    protected void doOKAction() {
        // The listener gets the text exactly as it stands, even if it was typed and never
        // re-parsed into check marks.
        commitListener.accept(valueField.getText());
        super.doOKAction();
    }
}
