/*
 * Exposes one table column's settings as editable properties for a designer property editor,
 * backed by the TableColumn it wraps. Plain attributes go through delegates, each with its own
 * default. The formatter and the aggregation are stored as child elements of the column instead.
 * Their accessors search the children on every call, so nothing is cached. Aggregation attributes
 * can only be read or written after the aggregation flag has added that child.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model

import com.telsaria.studio.common.model.ScreenOpenType as OpenType
import com.telsaria.studio.ui.sd.layout.model.prop.value.AggregationValue
import com.telsaria.studio.ui.sd.layout.model.prop.value.FormatterValue
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableColumn
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel
import kotlin.reflect.KProperty

class TableColumnModel(val item: TableColumn, var group: Boolean = false, isDataGrid: Boolean) : AbstractPropertyValueModel(item) {
    var id by StringPropertyDelegate()
    var caption by StringPropertyDelegate()
    var property by StringPropertyDelegate()
    var collapsed by BooleanPropertyDelegate()
    var collapsible by BooleanPropertyDelegate(true)
    var collapsingToggleCaption by StringPropertyDelegate()
    /**
     * The default for editable follows isDataGrid, so a data-grid column starts as editable and
     * any other table column does not.
     */
    var editable by BooleanPropertyDelegate(isDataGrid)
    var expandRatio by IntPropertyDelegate()
    var maximumWidth by IntPropertyDelegate()
    var minimumWidth by IntPropertyDelegate()
    var resizable by BooleanPropertyDelegate(true)
    var sortable by BooleanPropertyDelegate(true)
    var width by IntPropertyDelegate()
    var align by StringPropertyDelegate()
    var description by StringPropertyDelegate()
    var optionsDatasource by StringPropertyDelegate()
    var optionsContainer by StringPropertyDelegate()
    var captionProperty by StringPropertyDelegate()
    var generator by StringPropertyDelegate()
    var link by BooleanPropertyDelegate()
    var linkScreen by StringPropertyDelegate()
    /**
     * The open type uses its own delegate keyed by the attribute name, since its value is an
     * OpenType and not plain text.
     */
    var linkScreenOpenType: OpenType? by OpenTypeDelegate("linkScreenOpenType")
    var linkInvoke by StringPropertyDelegate()
    var maxTextLength by IntPropertyDelegate()
    var visible by BooleanPropertyDelegate(true)

    var formatter: FormatterValue?
        get() {
            return findFormatter()
        }
        set(value) {
            // The old formatter is removed before the new one is added, which keeps at most one
            // formatter child; assigning null only clears it.
            val formatter = findFormatter()
            item.children.remove(formatter)
            if (value != null) {
                item.children.add(value)
            }
        }

    private fun findFormatter(): FormatterValue? {
        return item.children.filterIsInstance<FormatterValue>().firstOrNull()
    }

    var aggregation: Boolean?
        get() {
            return getAggregationValueModel(item) != null
        }
        set(value) {
            // Only true adds an aggregation, and only when none exists, so repeated sets create no
            // duplicates; false or null removes every AggregationValue child.
            if (value != null && value) {
                if (getAggregationValueModel(item) == null) {
                    item.children.add(AggregationValue())
                }
            } else {
                item.children.removeIf { it is AggregationValue }
            }
        }

    var aggregationEditable: Boolean?
        get() {
            // Yields null when the column has no aggregation, so the editor can tell "absent"
            // apart from "false".
            return getAggregationValueModel(item)?.let {
                val propertyValue: Any? = it.getPropertyValue("editable")
                if (propertyValue != null) {
                    // parseBoolean ignores case, so "TRUE" gives true, while "yes" or any other
                    // text gives false; a missing attribute also gives false.
                    java.lang.Boolean.parseBoolean(propertyValue as String?)
                } else {
                    false
                }
            }
        }
        set(value) {
            // Without an aggregation child the write is silently dropped.
            getAggregationValueModel(item)?.let {
                writeProperty(it, "editable", value)
            }
        }

    /**
     * Each of these reads or writes one named attribute on the aggregation child and is null while
     * no aggregation exists.
     */
    var aggregationType: String? by AggregationDelegate("type")
    var aggregationValueDescription: String? by AggregationDelegate("valueDescription")
    var aggregationStrategyClass: String? by AggregationDelegate("strategyClass")

    // Reads and writes attributes of the column's aggregation element, if present
    inner class AggregationDelegate(val propertyName: String) {
        @Suppress("UNCHECKED_CAST")
        operator fun <T> getValue(thisRef: Any?, property: KProperty<*>): T? {
            return getAggregationValueModel(item)?.getPropertyValue(propertyName) as T?
        }

        operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Any?) {
            getAggregationValueModel(item)?.let { model ->
                writeProperty(model, propertyName, value)
            }
        }
    }

    /**
     * Returns the first AggregationValue child or null, using the same type test as the removal in
     * the aggregation setter.
     */
    private fun getAggregationValueModel(column: TableColumn): ValueModel? {
        return column.children.stream().filter { it is AggregationValue }
                .findFirst().orElse(null)
    }
}
