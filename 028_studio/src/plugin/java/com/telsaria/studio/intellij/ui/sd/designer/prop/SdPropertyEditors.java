/*
 * Chooses the cell editor the designer's property table uses for each row from the kind of
 * component property behind it. getCellEditor walks a fixed chain of checks: first by property
 * class or by identity with property constants, then by value type, then by options type. It
 * returns the first match, so the order of the checks decides which editor wins when a property
 * fits several. Each editor is built on first request and cached in its field, so one instance
 * serves every row of its kind for this project.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop;

import com.telsaria.studio.intellij.ui.ptable.PTableCellEditor;
import com.telsaria.studio.intellij.ui.ptable.PTableCellEditorProvider;
import com.telsaria.studio.intellij.ui.ptable.PTableItem;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdAutoCompleteEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdBooleanEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdComboEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdComponentIdEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdDatePropertyEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdDefaultEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdDsViewEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdEntityEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdGridLayoutColumnsEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdHtmlTemplateEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdIconEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdIframeScreenEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdLoaderIdEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdLocalizedPropertyEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdMarginPropertyEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdMethodInvokeEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdObjectPropertyEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdResourceEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdRootClassEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdSizePropertyEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdStringModelEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdStyleNameEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdTableCellEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdTableColumnAutoCompleteEditor;
import com.telsaria.studio.ui.sd.layout.model.ComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.DateComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.Localizable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.nogui.DatasourceEntityComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.AbstractSizeComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DataLoaderIdProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DatasourceViewComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.GridLayoutColumnsComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.IconComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.MarginComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.MetaClassComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.MethodInvokeComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.PropertyOfTableColumnProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ResourceViewResourceComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.RootClassComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.StringModelComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TemplateComponentProperty;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SdPropertyEditors implements PTableCellEditorProvider {

    /**
     * Passed to the editor factories that take a project; the other factories are called without
     * it.
     */
    private Project project;
    /**
     * Each editor field stays null until its getter first builds it, and from then on holds the
     * one instance handed out for that kind of row.
     */
    private SdTableCellEditor myDefaultEditor;
    private SdTableCellEditor myBooleanEditor;
    private SdTableCellEditor myObjectPropertyEditor;
    private SdTableCellEditor myComboEditor;
    private SdTableCellEditor myAutoCompleteEditor;
    private SdTableCellEditor myTableColumnAutoCompleteEditor;
    private SdTableCellEditor myLocalizableEditor;
    private SdTableCellEditor myComponentIdEditor;
    private SdTableCellEditor myMethodInvokeEditor;
    private SdTableCellEditor mySizeEditor;
    private SdTableCellEditor myStyleNameEditor;
    private SdTableCellEditor myDsViewEditor;
    private SdTableCellEditor myIconEditor;
    private SdTableCellEditor myMarginEditor;
    private SdTableCellEditor myGridLayoutColumnsEditor;
    private SdTableCellEditor myDatePropertyEditor;
    private SdTableCellEditor myRootClassEditor;
    private SdTableCellEditor myResourceEditor;
    private SdTableCellEditor myIframeScreenEditor;
    private SdTableCellEditor myStringModelEditor;
    private SdTableCellEditor myHtmlTemplateEditor;
    private SdTableCellEditor myLoaderIdEditor;
    private SdTableCellEditor myEntityEditor;

    @NotNull
    public static SdPropertyEditors getInstance(@NotNull Project project) {
        return project.getComponent(SdPropertyEditors.class);
    }

    public SdPropertyEditors(Project project) {
        this.project = project;
    }

    @Nullable
    @Override
    public PTableCellEditor getCellEditor(@NotNull PTableItem item, int column) {
        // Only rows backed by a component property can be matched; any other table item gets null.
        if (!(item instanceof SdPropertyItem)) {
            return null;
        }

        SdPropertyItem sdItem = (SdPropertyItem) item;
        ComponentProperty property = sdItem.getProperty();

        // Checked first, so datasource-entity and meta-class properties get the entity editor even
        // if they would also pass a later class, type or options check.
        if (property instanceof DatasourceEntityComponentProperty
                || property instanceof MetaClassComponentProperty) {
            return getMyEntityEditor();
        }

        // Loader-id properties are matched before every generic check, so their options type never
        // sends them to the combo or autocomplete editors.
        if (property instanceof DataLoaderIdProperty) {
            return getMyLoaderIdEditor();
        }

        // Template properties get the HTML template editor ahead of the Localizable and
        // ObjectComponentProperty checks further down.
        if (property instanceof TemplateComponentProperty) {
            return getMyHtmlTemplateEditor();
        }

        // String-model properties likewise take their own editor before any type or options check
        // can claim them.
        if (property instanceof StringModelComponentProperty) {
            return getMyStringModelEditor();
        }

        // Compared by identity with the constant, not by class, so only that exact property
        // instance gets the iframe screen editor.
        if (property == GuiComponentProperties.IFRAME_SCREEN) {
            return getMyIframeScreeEditor();
        }

        // Resource-view resource properties go to the resource editor before the generic checks.
        if (property instanceof ResourceViewResourceComponentProperty) {
            return getMyResourceEditor();
        }

        // Root-class properties take the root class editor ahead of the object and options checks.
        if (property instanceof RootClassComponentProperty) {
            return getMyRootClassEditor();
        }

        // Any DateComponentProperty gets the date editor here, so a date property never reaches
        // the options-type checks below.
        if (property instanceof DateComponentProperty) {
            return getMyDatePropertyEditor();
        }

        // Datasource-view properties go to their own editor before the Localizable and object
        // checks.
        if (property instanceof DatasourceViewComponentProperty) {
            return getMyDsViewEditor();
        }

        // Icon properties are caught before the generic checks, so an icon property with options
        // still gets the icon editor.
        if (property instanceof IconComponentProperty) {
            return getMyIconEditor();
        }

        // Localizable is tested before ObjectComponentProperty, the boolean type and the options
        // types, so a localizable property gets the localized editor even when it also has options
        // or a boolean type.
        if (property instanceof Localizable) {
            return getMyLocalizableEditor();
        }

        // Grid layout column properties take their own editor ahead of the object and options
        // checks.
        if (property instanceof GridLayoutColumnsComponentProperty) {
            return getMyGridLayoutColumnsEditor();
        }

        // Any ObjectComponentProperty that missed the earlier checks ends here, so an object-typed
        // property that needs its own editor has to be tested above this line.
        if (property instanceof ObjectComponentProperty) {
            return getMyObjectPropertyEditor();
        }

        // The id property is matched by identity after the object check, so it reaches the id
        // editor only if none of the earlier checks claimed it.
        if (property == ComponentProperties.ID) {
            return getMyComponentIdEditor();
        }

        // Method-invoke properties get their editor here, after the object check, so they reach it
        // only if no earlier check claimed them.
        if (property instanceof MethodInvokeComponentProperty) {
            return getMyMethodInvokeEditor();
        }

        // Every subclass of AbstractSizeComponentProperty shares the one size editor.
        if (property instanceof AbstractSizeComponentProperty) {
            return getMySizeEditor();
        }

        // Matched by identity with the style-name constant, like the iframe and id checks.
        if (property == GuiComponentProperties.STYLE_NAME) {
            return getMyStyleNameEditor();
        }

        // Margin properties are the last class-based match before the type and options checks.
        if (property instanceof MarginComponentProperty) {
            return getMyMarginEditor();
        }

        // From here on only value type and options type decide, so these apply just to properties
        // without a dedicated editor; a boolean property gets the boolean editor whatever its
        // options type.
        if (sdItem.getProperty().getType() == ComponentProperty.Type.BOOLEAN) {
            return getBooleanEditor();
        }

        // A STRICT options type selects the combo editor; this runs before the table-column check,
        // so a table-column property with STRICT options gets the combo rather than the
        // table-column autocomplete.
        if (property.getOptionsType() == ComponentProperty.OptionsType.STRICT) {
            return getMyComboEditor();
        }

        // A table column's id and property complete attribute paths of the table's data.
        if (property instanceof PropertyOfTableColumnProperty) {
            return getMyTableColumnAutoCompleteEditor();
        }

        // NON_STRICT options select the general autocomplete editor; any other options type gets
        // the default editor.
        if (property.getOptionsType() == ComponentProperty.OptionsType.NON_STRICT) {
            return getMyAutoCompleteEditor();
        } else return getDefaultEditor();
    }

    /**
     * Every getter below follows the same pattern: on the first call it builds the editor through
     * that editor's createForTable factory and stores it, and later calls return the stored
     * instance.
     */
    private PTableCellEditor getDefaultEditor() {
        if (myDefaultEditor == null) {
            myDefaultEditor = SdDefaultEditor.createForTable();
        }
        return myDefaultEditor;
    }

    private PTableCellEditor getBooleanEditor() {
        if (myBooleanEditor == null) {
            myBooleanEditor = SdBooleanEditor.createForTable();
        }
        return myBooleanEditor;
    }

    private PTableCellEditor getMyObjectPropertyEditor() {
        if (myObjectPropertyEditor == null) {
            myObjectPropertyEditor = SdObjectPropertyEditor.createForTable();
        }
        return myObjectPropertyEditor;
    }

    private PTableCellEditor getMyComboEditor() {
        if (myComboEditor == null) {
            myComboEditor = SdComboEditor.createForTable();
        }
        return myComboEditor;
    }

    /**
     * Kept in a separate field from the table-column autocomplete editor, so the two kinds of row
     * never share an instance.
     */
    private PTableCellEditor getMyAutoCompleteEditor() {
        if (myAutoCompleteEditor == null) {
            myAutoCompleteEditor = SdAutoCompleteEditor.createForTable(project);
        }
        return myAutoCompleteEditor;
    }

    private PTableCellEditor getMyTableColumnAutoCompleteEditor() {
        if (myTableColumnAutoCompleteEditor == null) {
            myTableColumnAutoCompleteEditor = SdTableColumnAutoCompleteEditor.createForTable(project);
        }
        return myTableColumnAutoCompleteEditor;
    }

    private PTableCellEditor getMyLocalizableEditor() {
        if (myLocalizableEditor == null) {
            myLocalizableEditor = SdLocalizedPropertyEditor.createForTable(project);
        }
        return myLocalizableEditor;
    }

    private PTableCellEditor getMyComponentIdEditor() {
        if (myComponentIdEditor == null) {
            myComponentIdEditor = SdComponentIdEditor.createForTable();
        }
        return myComponentIdEditor;
    }

    private PTableCellEditor getMyMethodInvokeEditor() {
        if (myMethodInvokeEditor == null) {
            myMethodInvokeEditor = SdMethodInvokeEditor.createForTable();
        }
        return myMethodInvokeEditor;
    }

    private PTableCellEditor getMySizeEditor() {
        if (mySizeEditor == null) {
            mySizeEditor = SdSizePropertyEditor.createForTable();
        }
        return mySizeEditor;
    }

    private PTableCellEditor getMyStyleNameEditor() {
        if (myStyleNameEditor == null) {
            myStyleNameEditor = SdStyleNameEditor.createForTable(project);
        }
        return myStyleNameEditor;
    }

    private PTableCellEditor getMyDsViewEditor() {
        if (myDsViewEditor == null) {
            myDsViewEditor = SdDsViewEditor.createForTable(project);
        }
        return myDsViewEditor;
    }

    private PTableCellEditor getMyIconEditor() {
        if (myIconEditor == null) {
            myIconEditor = SdIconEditor.createForTable(project);
        }
        return myIconEditor;
    }

    private PTableCellEditor getMyMarginEditor() {
        if (myMarginEditor == null) {
            myMarginEditor = SdMarginPropertyEditor.createForTable();
        }
        return myMarginEditor;
    }

    private PTableCellEditor getMyGridLayoutColumnsEditor() {
        if (myGridLayoutColumnsEditor == null) {
            myGridLayoutColumnsEditor = SdGridLayoutColumnsEditor.createForTable(project);
        }
        return myGridLayoutColumnsEditor;
    }

    private PTableCellEditor getMyDatePropertyEditor() {
        if (myDatePropertyEditor == null) {
            myDatePropertyEditor = SdDatePropertyEditor.createForTable();
        }
        return myDatePropertyEditor;
    }

    private PTableCellEditor getMyRootClassEditor() {
        if (myRootClassEditor == null) {
            myRootClassEditor = SdRootClassEditor.createForTable(project);
        }
        return myRootClassEditor;
    }

    private PTableCellEditor getMyResourceEditor() {
        if (myResourceEditor == null) {
            myResourceEditor = SdResourceEditor.createForTable();
        }
        return myResourceEditor;
    }

    /**
     * Serves the identity check against GuiComponentProperties.IFRAME_SCREEN in getCellEditor.
     */
    private PTableCellEditor getMyIframeScreeEditor() {
        if (myIframeScreenEditor == null) {
            myIframeScreenEditor = SdIframeScreenEditor.createForTable(project);
        }
        return myIframeScreenEditor;
    }

    private PTableCellEditor getMyStringModelEditor() {
        if (myStringModelEditor == null) {
            myStringModelEditor = SdStringModelEditor.createForTable(project);
        }
        return myStringModelEditor;
    }

    private PTableCellEditor getMyHtmlTemplateEditor() {
        if (myHtmlTemplateEditor == null) {
            myHtmlTemplateEditor = SdHtmlTemplateEditor.createForTable(project);
        }
        return myHtmlTemplateEditor;
    }

    private PTableCellEditor getMyLoaderIdEditor() {
        if (myLoaderIdEditor == null) {
            myLoaderIdEditor = SdLoaderIdEditor.createForTable();
        }
        return myLoaderIdEditor;
    }

    /**
     * Shared by datasource-entity and meta-class rows alike, since both branch to this getter.
     */
    private PTableCellEditor getMyEntityEditor() {
        if (myEntityEditor == null) {
            myEntityEditor = SdEntityEditor.createForTable();
        }
        return myEntityEditor;
    }
}
