/*
 * Static factories that build Swing and IntelliJ input components already bound to JGoodies value
 * models. Text components, and combo boxes given a trigger model, get a BufferedValueModel in
 * between, so typing only fills the buffer. The caller's commit runnable, run on focus loss,
 * through CubaUiUtil.setEnterKeyListener or on popup close, is what moves the change on.
 * EditorTextField has its own path that writes every document change straight into the given
 * model. Check boxes and number fields are bound directly by BasicComponentFactory.
 */
package com.telsaria.studio.intellij.ui.propertyform;

import com.telsaria.studio.intellij.util.CubaUiUtil;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.components.JBTextArea;
import com.intellij.ui.components.JBTextField;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.adapter.Bindings;
import com.jgoodies.binding.value.BufferedValueModel;
import com.jgoodies.binding.value.ValueModel;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.jetbrains.annotations.Nullable;

public class JFormHelper {

    public static JBTextArea createTextArea(ValueModel valueModel,
                                            ValueModel triggerChangeValueModel,
                                            Runnable commitRunnable) {
        JBTextArea textArea = new JBTextArea();
        bind(textArea, valueModel, triggerChangeValueModel, commitRunnable);

        return textArea;
    }

    public static JBTextField createTextField(ValueModel valueModel,
                                              ValueModel triggerChangeValueModel,
                                              Runnable commitRunnable) {
        JBTextField textField = new JBTextField();
        bind(textField, valueModel, triggerChangeValueModel, commitRunnable);

        return textField;
    }

    public static void bindAndInit(EditorTextField textField,
                                   ValueModel valueModel,
                                   Runnable commitRunnable) {

        // The cast needs the model to hold a String; the text is set before the listener is added,
        // so this initial value is not written back into the model.
        textField.setText((String) valueModel.getValue());
        textField.addDocumentListener(new DocumentListener() {
            @Override
            public void documentChanged(DocumentEvent event) {
                // Each edit writes the whole document text with no buffering here; focus loss and
                // the Enter listener only add the commit call.
                valueModel.setValue(event.getDocument().getText());
            }
        });

        textField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent event) {
                commitRunnable.run();
            }
        });

        CubaUiUtil.setEnterKeyListener(textField, commitRunnable);
    }

    public static void bind(JTextComponent textComponent,
                            ValueModel valueModel,
                            ValueModel triggerChangeValueModel,
                            Runnable commitRunnable) {

        // Writes from the component stay in this buffer until triggerChangeValueModel is set to
        // true; setting it to false drops them.
        BufferedValueModel bufferedValueModel =
                new BufferedValueModel(valueModel, triggerChangeValueModel);

        if (textComponent instanceof JTextField) {
            // false makes the text reach the buffer on every keystroke rather than on focus loss;
            // the commit itself is left to the listeners below.
            Bindings.bind((JTextField) textComponent, bufferedValueModel, false);
        } else if (textComponent instanceof JTextArea) {
            Bindings.bind((JTextArea) textComponent, bufferedValueModel, false);
        }

        // Any other JTextComponent is left unbound but still gets both commit listeners.
        textComponent.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                commitRunnable.run();
            }
        });

        CubaUiUtil.setEnterKeyListener(textComponent, commitRunnable);
    }

    public static JCheckBox createCheckBox(ValueModel valueModel) {
        // No label text is set; the selected state follows the Boolean in the model.
        return BasicComponentFactory.createCheckBox(valueModel, null);
    }

    public static <T> ComboBox<T> createComboBox(ValueModel valueModel, List<T> options,
                                                 boolean visible, boolean nullOption) {
        // Without trigger and commit arguments the combo writes selections straight to valueModel.
        return createComboBox(valueModel, options, null,
                null, visible, nullOption);
    }

    public static <T> ComboBox<T> createComboBox(ValueModel valueModel, List<T> options,
                                                 @Nullable ValueModel triggerChangeValueModel,
                                                 @Nullable Runnable commitRunnable,
                                                 boolean visible) {
        return createComboBox(valueModel, options, triggerChangeValueModel,
                commitRunnable, visible, false);
    }

    public static <T> ComboBox<T> createComboBox(ValueModel valueModel, List<T> options,
                                                 @Nullable ValueModel triggerChangeValueModel,
                                                 @Nullable Runnable commitRunnable,
                                                 boolean visible, boolean nullOption) {

        // The null entry goes into a copy, so the caller's list is left as is; options [A, B]
        // become [null, A, B] with the empty choice first.
        if (nullOption) {
            options = new ArrayList<>(options);
            options.add(0, null);
        }

        ComboBox<T> comboBox;

        // Buffering needs both pieces: if either is null the combo falls back to direct binding.
        if (triggerChangeValueModel != null && commitRunnable != null) {
            comboBox = new FormComboBox<>(options, valueModel, triggerChangeValueModel, commitRunnable);
        } else {
            comboBox = new FormComboBox<>(options, valueModel);
        }
        // SimplePropertyForm copies this visibility onto the field's label when it is attached.
        comboBox.setVisible(visible);

        return comboBox;
    }

    public static JFormattedTextField createIntegerField(ValueModel valueModel) {
        // The field is bound to a Number value in valueModel; createLongField below does the same
        // for long values.
        return BasicComponentFactory.createIntegerField(valueModel);
    }

    public static JFormattedTextField createLongField(ValueModel valueModel) {
        return BasicComponentFactory.createLongField(valueModel);
    }
}
