/*
 * Chooses the cell editor for each row of the screen designer's property table and keeps one
 * editor instance per kind of property. getCellEditor reads the row's ComponentProperty and its
 * StudioPropertyType, then walks an ordered chain of checks in which the first match wins. That
 * order decides the editor whenever a property fits more than one check. Each editor is built by a
 * private getter on its first request, stored in a field and returned again for every later row.
 * Editors that need project context are given the Project held since construction.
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
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdDateTimePropertyEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdDefaultEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdDsViewEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdEntityEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdGridLayoutColumnsEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdHtmlTemplateEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdIconEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdIframeScreenEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdJavaClassEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdLoaderIdEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdLocalizedPropertyEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdMarginPropertyEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdMethodInvokeEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdNumberEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdObjectPropertyEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdResourceEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdRootClassEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdSizePropertyEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdStringModelEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdStyleNameEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdTableCellEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdTableColumnAutoCompleteEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdTimePropertyEditor;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.DataGrid;
import com.telsaria.studio.ui.sd.layout.gui.impl.PickerField;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tree;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Actions;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.telsaria.studio.ui.sd.layout.model.prop.ActionIdComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ComponentPropertyHelper;
import com.telsaria.studio.ui.sd.layout.model.prop.DataLoaderIdProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DatasourceViewComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.GridColSpanComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.GridLayoutColumnsComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.GridRowSpanComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.MarginComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.MethodInvokeComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.PropertyOfTableColumnProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ResourceViewResourceComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.RootClassComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.StringModelComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TemplateComponentProperty;
import com.intellij.openapi.project.Project;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One instance serves one project, so the cached editors are shared by every property table that
 * asks this provider for editors in that project.
 */
public class SdPropertyEditors implements PTableCellEditorProvider {
	/**
	 * Passed to the factories whose editors need project context; the date, time, boolean, number,
	 * combo, object, margin, resource and entity editors are built without it.
	 */
	private Project project;

	/**
	 * Every editor field stays null until its getter is first called, and is then reused for the
	 * rest of this instance's life.
	 */
	private SdTableCellEditor myDefaultEditor;
	private SdTableCellEditor myBooleanEditor;
	private SdTableCellEditor myIntegerEditor;
	private SdTableCellEditor myLongEditor;
	private SdTableCellEditor myFloatEditor;
	private SdTableCellEditor myDoubleEditor;
	private SdTableCellEditor myObjectPropertyEditor;
	private SdTableCellEditor myComboEditor;
	private SdTableCellEditor myAutoCompleteEditor;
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
	private SdTableCellEditor myDateTimePropertyEditor;
	private SdTableCellEditor myTimePropertyEditor;
	private SdTableCellEditor myRootClassEditor;
	private SdTableCellEditor myResourceEditor;
	private SdTableCellEditor myIframeScreenEditor;
	private SdTableCellEditor myStringModelEditor;
	private SdTableCellEditor myHtmlTemplateEditor;
	private SdTableCellEditor myLoaderIdEditor;
	private SdTableCellEditor myEntityEditor;
	private SdTableCellEditor myTableColumnAutoCompleteEditor;
	private SdTableCellEditor myJavaClassEditor;

	/**
	 * Asks the project for its component of this class instead of constructing one, so repeated
	 * calls for the same project get the same instance and the same editor cache.
	 */
	@NotNull
	public static SdPropertyEditors getInstance(@NotNull Project project) {
		return project.getComponent(SdPropertyEditors.class);
	}

	/**
	 * Only stores the project; no editor is created until a row actually needs it.
	 */
	public SdPropertyEditors(Project project) {
		this.project = project;
	}

	/**
	 * Returns null for rows that are not SdPropertyItem, letting the table fall back to its own
	 * handling. The column index is never read, so every column of a row gets the same editor.
	 */
	@Nullable
	@Override
	public PTableCellEditor getCellEditor(@NotNull PTableItem item, int column) {
		if (!(item instanceof SdPropertyItem)) {
			return null;
		}
		SdPropertyItem sdItem = (SdPropertyItem) item;
		ComponentProperty property = sdItem.getProperty();
		// The type is computed once and reused by the type checks further down; some branches test
		// the property's class or identity instead, so both kinds of check are mixed in one
		// priority order.
		StudioPropertyType propertyType = ComponentPropertyHelper.getPropertyType(property);
		// Tested before the chain, so an entity-name property gets the entity editor even if its
		// class would match a later instanceof check.
		if (propertyType == StudioPropertyType.ENTITY_NAME) {
			return getMyEntityEditor();
		}
		if (propertyType == StudioPropertyType.JAVA_CLASS_NAME) {
			return getMyJavaClassEditor();
		} else if (property instanceof DataLoaderIdProperty) {
			return getMyLoaderIdEditor();
		} else if (property instanceof TemplateComponentProperty) {
			return getMyHtmlTemplateEditor();
		} else if (property instanceof StringModelComponentProperty) {
			return getMyStringModelEditor();
		} else if (property == GuiComponentProperties.IFRAME_SCREEN) {
			return getMyIframeScreeEditor();
		} else if (property instanceof ResourceViewResourceComponentProperty) {
			return getMyResourceEditor();
		} else if (property instanceof RootClassComponentProperty) {
			return getMyRootClassEditor();
		} else if (propertyType == StudioPropertyType.DATE) {
			return getMyDatePropertyEditor();
		} else if (propertyType == StudioPropertyType.DATE_TIME) {
			return getMyDateTimePropertyEditor();
		} else if (propertyType == StudioPropertyType.TIME) {
			return getMyTimePropertyEditor();
		} else if (property instanceof DatasourceViewComponentProperty) {
			return getMyDsViewEditor();
		} else if (propertyType == StudioPropertyType.ICON_ID) {
			return getMyIconEditor();
		} else if (propertyType == StudioPropertyType.LOCALIZED_STRING) {
			return getMyLocalizableEditor();
		} else if (property instanceof GridLayoutColumnsComponentProperty) {
			return getMyGridLayoutColumnsEditor();
		} else if (property instanceof GridRowSpanComponentProperty || property instanceof GridColSpanComponentProperty) {
			return getIntegerEditor();
		} else if (property instanceof ObjectComponentProperty) {
			return getMyObjectPropertyEditor();
		} else if (propertyType == StudioPropertyType.COMPONENT_ID) {
			return getMyComponentIdEditor();
		} else if (property instanceof MethodInvokeComponentProperty) {
			return getMyMethodInvokeEditor();
		} else if (propertyType == StudioPropertyType.SIZE) {
			return getMySizeEditor();
		} else if (propertyType == StudioPropertyType.CSS_CLASSNAME_LIST) {
			return getMyStyleNameEditor();
		} else if (property instanceof MarginComponentProperty) {
			return getMyMarginEditor();
		} else if (propertyType == StudioPropertyType.BOOLEAN) {
			return getBooleanEditor();
		} else if (propertyType == StudioPropertyType.INTEGER) {
			return getIntegerEditor();
		} else if (propertyType == StudioPropertyType.LONG) {
			return getLongEditor();
		} else if (propertyType == StudioPropertyType.FLOAT) {
			return getFloatEditor();
		} else if (propertyType == StudioPropertyType.DOUBLE) {
			return getDoubleEditor();
		} else if (property.getOptionsType() == ComponentProperty.OptionsType.STRICT) {
			return getMyComboEditor();
		} else {
			// The fallback branch is the only place that looks at the designed component itself.
			Component component = sdItem.getComponent();
			// A column-id property on a TableColumn whose enclosing table is a DataGrid gets the
			// component-id editor. For any other table, or a non-TableColumn component, control
			// drops to the checks below and ends in the auto-complete or default editor.
			if (property == GuiComponentProperties.TABLE_COLUMN_COLUMN_ID && component instanceof TableColumn) {
				AbstractTable parentTable = ModelHelper.findParentComponent(component, AbstractTable.class);
				if (parentTable instanceof DataGrid) {
					return getMyComponentIdEditor();
				}

			}
			// An action id inside an Actions container gets auto-complete when that container sits
			// in an AbstractTable, a Tree or a PickerField. Every other action id, including ones
			// not inside Actions at all, gets the component-id editor.
			if (property instanceof ActionIdComponentProperty) {

				HasComponents parent = component.getParent();
				if (parent instanceof Actions) {
					HasComponents actionsParent = parent.getParent();
					if (actionsParent instanceof AbstractTable || actionsParent instanceof Tree || actionsParent instanceof PickerField) {
						return getMyAutoCompleteEditor();
					}
				}
				return getMyComponentIdEditor();

			} else if (property instanceof PropertyOfTableColumnProperty) {
				return getMyTableColumnAutoCompleteEditor();
			}

			else if (property.getOptionsType() == ComponentProperty.OptionsType.NON_STRICT) {
				return getMyAutoCompleteEditor();
			}
			return getDefaultEditor();
		}
	}

	/**
	 * Same lazy pattern as every getter below: create on the first call when the field is null,
	 * store it, return the stored editor afterwards.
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

	/**
	 * One integer editor serves both INTEGER-typed properties and the grid row and column span
	 * properties.
	 */
	private PTableCellEditor getIntegerEditor() {
		if (myIntegerEditor == null) {
			myIntegerEditor = SdNumberEditor.createForTable(StudioPropertyType.INTEGER);
		}
		return myIntegerEditor;
	}

	/**
	 * The four numeric getters share one factory and differ only in the StudioPropertyType passed,
	 * each result cached in its own field.
	 */
	private PTableCellEditor getLongEditor() {
		if (myLongEditor == null) {
			myLongEditor = SdNumberEditor.createForTable(StudioPropertyType.LONG);
		}
		return myLongEditor;
	}

	private PTableCellEditor getFloatEditor() {
		if (myFloatEditor == null) {
			myFloatEditor = SdNumberEditor.createForTable(StudioPropertyType.FLOAT);
		}
		return myFloatEditor;
	}

	private PTableCellEditor getDoubleEditor() {
		if (myDoubleEditor == null) {
			myDoubleEditor = SdNumberEditor.createForTable(StudioPropertyType.DOUBLE);
		}
		return myDoubleEditor;
	}

	private PTableCellEditor getMyObjectPropertyEditor() {
		if (myObjectPropertyEditor == null) {
			myObjectPropertyEditor = SdObjectPropertyEditor.createForTable();
		}
		return myObjectPropertyEditor;
	}

	/**
	 * Shared by every property whose options are STRICT and which matched no earlier branch.
	 */
	private PTableCellEditor getMyComboEditor() {
		if (myComboEditor == null) {
			myComboEditor = SdComboEditor.createForTable();
		}
		return myComboEditor;
	}

	/**
	 * Used only for PropertyOfTableColumnProperty rows.
	 */
	private PTableCellEditor getMyTableColumnAutoCompleteEditor() {
		if (myTableColumnAutoCompleteEditor == null) {
			myTableColumnAutoCompleteEditor = SdTableColumnAutoCompleteEditor.createForTable(project);
		}
		return myTableColumnAutoCompleteEditor;
	}

	/**
	 * Shared by two paths: action ids under a table, tree or picker field, and any remaining
	 * property with NON_STRICT options.
	 */
	private PTableCellEditor getMyAutoCompleteEditor() {
		if (myAutoCompleteEditor == null) {
			myAutoCompleteEditor = SdAutoCompleteEditor.createForTable(project);
		}
		return myAutoCompleteEditor;
	}

	private PTableCellEditor getMyLocalizableEditor() {
		if (myLocalizableEditor == null) {
			myLocalizableEditor = SdLocalizedPropertyEditor.createForTable(project);
		}
		return myLocalizableEditor;
	}

	/**
	 * Reached from three places: COMPONENT_ID-typed properties, column ids of DataGrid columns,
	 * and most action ids.
	 */
	private PTableCellEditor getMyComponentIdEditor() {
		if (myComponentIdEditor == null) {
			myComponentIdEditor = SdComponentIdEditor.createForTable(project);
		}
		return myComponentIdEditor;
	}


	private PTableCellEditor getMyMethodInvokeEditor() {
		if (myMethodInvokeEditor == null) {
			myMethodInvokeEditor = SdMethodInvokeEditor.createForTable(project);
		}
		return myMethodInvokeEditor;
	}


	private PTableCellEditor getMySizeEditor() {
		if (mySizeEditor == null) {
			mySizeEditor = SdSizePropertyEditor.createForTable(project);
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

	/**
	 * Built without the project, unlike most of the editors that handle structured values.
	 */
	private PTableCellEditor getMyMarginEditor() {
		if (myMarginEditor == null) {
			myMarginEditor = SdMarginPropertyEditor.createForTable();
		}
		return myMarginEditor;
	}

	/**
	 * Used only for GridLayoutColumnsComponentProperty; the span properties use the integer editor
	 * instead.
	 */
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

	private PTableCellEditor getMyDateTimePropertyEditor() {
		if (myDateTimePropertyEditor == null) {
			myDateTimePropertyEditor = SdDateTimePropertyEditor.createForTable();
		}
		return myDateTimePropertyEditor;
	}

	private PTableCellEditor getMyTimePropertyEditor() {
		if (myTimePropertyEditor == null) {
			myTimePropertyEditor = SdTimePropertyEditor.createForTable();
		}
		return myTimePropertyEditor;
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
	 * Serves only the single shared iframe-screen property constant matched by identity in
	 * getCellEditor.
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
			myLoaderIdEditor = SdLoaderIdEditor.createForTable(project);
		}
		return myLoaderIdEditor;
	}

	/**
	 * The first editor getCellEditor can return, since entity-name properties are tested before
	 * everything else.
	 */
	private PTableCellEditor getMyEntityEditor() {
		if (myEntityEditor == null) {
			myEntityEditor = SdEntityEditor.createForTable();
		}
		return myEntityEditor;
	}

	/**
	 * Java class names are matched by property type, directly after the entity-name check, so this
	 * takes priority over every instanceof branch.
	 */
	private PTableCellEditor getMyJavaClassEditor() {
		if (myJavaClassEditor == null) {
			myJavaClassEditor = SdJavaClassEditor.createForTable(project);
		}
		return myJavaClassEditor;
	}
}
