/*
 * Static factories that build Swing and IntelliJ editors bound to JGoodies value models. Text
 * fields and areas edit through a BufferedValueModel and call a commit callback on lasting focus
 * loss or Enter. EditorTextField instead writes each document change straight into its model.
 * Check boxes and number fields come from BasicComponentFactory, and combo boxes are FormComboBox
 * instances.
 */
package com.telsaria.studio.intellij.ui.propertyform;

import com.telsaria.studio.intellij.util.CubaUiUtil;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.components.JBTextArea;
import com.intellij.ui.components.JBTextField;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.adapter.Bindings;
import com.jgoodies.binding.value.BufferedValueModel;
import com.jgoodies.binding.value.ValueModel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

public class JFormHelper {

    public static JBTextArea createTextArea(ValueModel valueModel,
                                            ValueModel bufferModel, Runnable commitBufferCallback) {
        JBTextArea editor = new JBTextArea();
        bind(editor, valueModel, bufferModel, commitBufferCallback);
        return editor;
    }

    public static JBTextField createTextField(ValueModel valueModel,
                                              ValueModel bufferModel, Runnable commitBufferCallback) {
        JBTextField editor = new JBTextField();
        bind(editor, valueModel, bufferModel, commitBufferCallback);
        return editor;
    }

    public static void bindAndInit(EditorTextField editor, final ValueModel valueModel,
                                   final Runnable commitBufferCallback) {
        // The model value is cast to String, so the model must hold a String or null.
        editor.setText((String) valueModel.getValue());
        // The listener is added after setText, so loading the first value does not write it back
        // into the model.
        editor.addDocumentListener(new DocumentValueListener(valueModel));
        editor.addFocusListener(new FieldFocusCommitListener(commitBufferCallback));

        // Enter runs the same commit callback as leaving the field.
        CubaUiUtil.setEnterKeyListener(editor, commitBufferCallback);
    }

    public static void bind(final JTextComponent textComponent, final ValueModel valueModel,
                            final ValueModel bufferModel, final Runnable commitBufferCallback) {
        // Edits go into this buffered wrapper and not straight into valueModel. bufferModel is
        // passed as its second constructor argument.
        BufferedValueModel bufferedValueModel = new BufferedValueModel(valueModel, bufferModel);

        // Only JTextField and JTextArea get a value binding. Any other JTextComponent gets just
        // the focus and Enter listeners.
        if (textComponent instanceof JTextField) {
            // false turns off commit-on-focus-lost, so the binding updates the buffered model
            // while the user types. Commits happen through the listeners added below.
            Bindings.bind((JTextField) textComponent, bufferedValueModel, false);
        } else if (textComponent instanceof JTextArea) {
            Bindings.bind((JTextArea) textComponent, bufferedValueModel, false);
        }

        textComponent.addFocusListener(new ComponentFocusCommitListener(commitBufferCallback));
        CubaUiUtil.setEnterKeyListener(textComponent, commitBufferCallback);
    }

    public static JCheckBox createCheckBox(ValueModel valueModel) {
        // Passing null as the text gives a check box with no caption of its own.
        return BasicComponentFactory.createCheckBox(valueModel, null);
    }

    public static <T> ComboBox<T> createComboBox(ValueModel valueModel, List<T> collection, boolean visible) {
        // Delegates with nullable set to false, so the list is used as given.
        return createComboBox(valueModel, collection, visible, false);
    }

    public static <T> ComboBox<T> createComboBox(ValueModel valueModel, List<T> collection,
                                                          boolean visible, boolean nullable) {

        // a leading null item lets the user pick "no value"
        if (nullable) {
            // The list is copied first, so the caller's list is never changed; this also works for
            // lists that cannot be modified. For example, [A, B] becomes [null, A, B].
            collection = new ArrayList<>(collection);
            collection.add(0, null);
        }

        ComboBox<T> comboBox = new FormComboBox<>(collection, valueModel);
        // The box stays in the component tree even when hidden; callers can show it later.
        comboBox.setVisible(visible);
        return comboBox;
    }

    public static JFormattedTextField createIntegerField(ValueModel valueModel) {
        return BasicComponentFactory.createIntegerField(valueModel);
    }

    public static JFormattedTextField createLongField(ValueModel valueModel) {
        return BasicComponentFactory.createLongField(valueModel);
    }
}
