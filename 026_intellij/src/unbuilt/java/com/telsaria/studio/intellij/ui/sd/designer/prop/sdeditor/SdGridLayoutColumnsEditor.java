/*
 * Edits a grid's columns property as a text field holding the column count, plus a button that
 * opens GridLayoutColumnsDialog for the flex value of each column. setProperty keeps the source
 * value and edits a detached copy, so the source is not changed while editing. Each text change is
 * validated and, when valid, resizes the copy's children to the new count. The dialog edits the
 * same copy and commits it on OK. getValue turns the copy back into a plain count when there is at
 * most one column or every flex is null or 0.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.intellij.ui.DocumentAdapter;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.telsaria.studio.ui.sd.layout.model.prop.value.GridColumnValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.GridColumnsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentValidator;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.ValidationInfo;

import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("GrazieInspection")
public class SdGridLayoutColumnsEditor extends SdTextFieldEditor<TextFieldWithBrowseButton> {

    /**
     * Working copy shared with GridLayoutColumnsField and the dialog; null until setProperty runs.
     */
    GridColumnsValue columnsValue;
    /**
     * Original value, read only for its inheritance state and its ancestor's column count.
     */
    private GridColumnsValue sourceColumnsValue;

    public static SdTableCellEditor createForTable(Project project) {
        SdTableCellEditor sdTableCellEditor = new SdTableCellEditor();
        sdTableCellEditor.init(new SdGridLayoutColumnsEditor(sdTableCellEditor, project));
        return sdTableCellEditor;
    }

    private SdGridLayoutColumnsEditor(@NotNull SdEditingListener listener, @NotNull Project project) {
        super(listener, project);

        JTextField textField = editorComponent.getTextField();
        // The validator must be installed on the text field here, because setComponentError later
        // looks it up and throws if it is absent.
        new ComponentValidator(this).installOn(textField);

        // Checks run in order and stop at the first failure; only text that passes all of them
        // updates the copy. Example: with an inherited value whose ancestor has 4 columns, text 3
        // fails with the greater or equal message.
        textField.getDocument().addDocumentListener((DocumentAdapter) e -> {
            String text = editorComponent.getText();
            if (StringUtils.isBlank(text)) {
                setComponentError("Please specify a value");
                return;
            }
            Integer countVal = Ints.tryParse(text);
            if (countVal == null) {
                setComponentError("Invalid number '" + text + "'");
                return;
            }
            if (countVal < 1) {
            setComponentError("The number of columns and rows in the grid must be at least 1");
                return;
            }
            if (sourceColumnsValue != null
                    && sourceColumnsValue.getInheritanceState() != InheritanceState.NEW
            ) {
                int ancestorColCount = ((GridColumnsValue) sourceColumnsValue.getAncestorModel()).getColumnsCount();
                if (countVal < ancestorColCount) {
                    setComponentError("Columns count must be greater or equal " + ancestorColCount);
                    return;
                }
            }
            setComponentError(null);
            updateRatios(countVal);
        });
    }

    // updates the validation message later on the UI thread
    private void setComponentError(String s) {
        JTextField childComponent = (JTextField) editorComponent.getChildComponent();
        // The validator lookup and update are deferred with invokeLater, so they run later on the
        // UI thread rather than inside the document event.
        ApplicationManager.getApplication().invokeLater(() -> {
            ComponentValidator cv = ComponentValidator.getInstance(childComponent)
                    .orElseThrow(() -> new IllegalStateException("ComponentValidator is missing for text field"));
            if (s != null) {
                cv.updateInfo(new ValidationInfo(s, childComponent));
            } else {
                cv.updateInfo(null);
            }
        });
    }

    @Override
    protected TextFieldWithBrowseButton createEditorComponent() {
        return new GridLayoutColumnsField();
    }

    @Override
    public void setProperty(@NotNull SdPropertyItem propertyItem) {
        super.setProperty(propertyItem);
        // The cast assumes the item's value is a GridColumnsValue; the copy is what the text
        // field, the dialog and getValue work on.
        sourceColumnsValue = (GridColumnsValue) propertyItem.getValue();
        columnsValue = copyValue(sourceColumnsValue);
    }

    private GridColumnsValue copyValue(GridColumnsValue originValue) {
        GridColumnsValue copyValue = new GridColumnsValue();
        // Only the count property and each child's flex are copied; other properties of the source
        // are not carried over.
        copyValue.setPropertyValue("count", originValue.getPropertyValue("count"));
        for (ValueModel originChild : originValue.getChildren()) {
            GridColumnValue childCopy = new GridColumnValue();
            childCopy.setPropertyValue("flex", originChild.getPropertyValue("flex"));
            copyValue.getChildren().add(childCopy);
        }
        return copyValue;
    }

    private void updateRatios(Integer newColumnCount) {
        // Text events before setProperty have no copy to resize.
        if (columnsValue == null) {
            return;
        }
        int oldColumnCount = columnsValue.getColumnsCount();
        if (newColumnCount == oldColumnCount) {
            return;
        }
        // Dropping count leaves the children as the column list that gets padded or trimmed.
        columnsValue.getProperties().remove("count");
        int childSize = columnsValue.getChildren().size();
        // Example: 2 children and a new count of 5 append three children with flex 0, while a new
        // count of 1 removes children until one remains.
        if (childSize < newColumnCount) {
            for (int i = childSize; i < newColumnCount; i++) {
                GridColumnValue childValue = new GridColumnValue();
                childValue.setPropertyValue("flex", 0f);
                columnsValue.getChildren().add(childValue);
            }
        } else {
            while (columnsValue.getChildren().size() != newColumnCount) {
                columnsValue.getChildren().remove(columnsValue.getColumnsCount() - 1);
            }
        }
    }

    // equal flex values collapse into a plain column count
    @Override
    public GridColumnsValue getValue() {
        // first stays 0 on every pass, since the else branch runs only when actualVal is null or
        // equals first. So children with flex 0, null, 0 collapse to count "3" with no children,
        // while flex 1, 1 fails at the first child and keeps the children. With at most one column
        // the value always collapses.
        boolean propValue = true;
        if (columnsValue.getColumnsCount() > 1) {
            float first = 0;
            for (ValueModel child : columnsValue.getChildren()) {
                Float actualVal = child.getPropertyValue("flex");
                if (actualVal != null && actualVal != first) {
                    propValue = false;
                    break;
                } else {
                    first = actualVal != null ? actualVal : 0;
                }
            }
        }
        if (propValue) {
            // Collapsing writes count and clears the children, so this call changes the working
            // copy as well as returning it.
            columnsValue.setPropertyValue("count", String.valueOf(columnsValue.getColumnsCount()));
            columnsValue.getChildren().clear();
        }
        return columnsValue;
    }

    final class GridLayoutColumnsField extends TextFieldWithBrowseButton {
        GridLayoutColumnsField() {
            getButton().addActionListener(e -> {
                // The dialog edits columnsValue in place; on OK the same object is committed as
                // the cell value.
                GridLayoutColumnsDialog dialog = new GridLayoutColumnsDialog(project, columnsValue);
                if (dialog.showAndGet()) {
                    stopEditing(columnsValue);
                }
            });
        }
    }

    /**
     * Mutable holder for one column's flex, read and written through the table model's flex
     * column.
     */
    static class ColumnFlex {
        Float flex;

        public ColumnFlex(Float flex) {
            this.flex = flex;
        }

        public Float getFlex() {
            return flex;
        }

        public void setFlex(Float flex) {
            this.flex = flex;
        }
    }

    /**
     * Right-aligns Float cells in the dialog's flex column.
     */
    static class NumberRenderer extends DefaultTableCellRenderer {
        NumberRenderer() {
            setHorizontalAlignment(SwingConstants.RIGHT);
        }
    }
}
