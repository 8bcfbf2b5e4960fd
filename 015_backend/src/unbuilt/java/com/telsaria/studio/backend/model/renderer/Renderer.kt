/*
 * Lists the data grid renderers, each tied to the datatypes it can display, and maps a datatype
 * back to every renderer that supports it; fqn builds each renderer's nested class name under
 * DATA_GRID_FQN.
 */
package com.telsaria.studio.backend.model.renderer

import com.telsaria.studio.backend.model.Datatype
import com.telsaria.studio.backend.model.Datatypes.BasicDatatype
import com.telsaria.studio.backend.model.Datatypes.CubaDatatype

enum class Renderer(val supportedTypes: List<Datatype>) {
    ButtonRenderer(listOf(BasicDatatype.String)),
    CheckBoxRenderer(listOf(BasicDatatype.Boolean)),
    ComponentRenderer(listOf(CubaDatatype.Component)),
    IconRenderer(listOf(CubaDatatype.Icon)),
    ImageRenderer(listOf(BasicDatatype.String)),
    DateRenderer(listOf(BasicDatatype.Date, CubaDatatype.LocalDate)),
    HtmlRenderer(listOf(BasicDatatype.String)),
    /**
     * Text and clickable text renderers cover many types; only the clickable one also accepts
     * String.
     */
    TextRenderer(listOf(BasicDatatype.Boolean,BasicDatatype.Integer, BasicDatatype.Date, CubaDatatype.LocalDate, CubaDatatype.LocalDateTime, BasicDatatype.Double)),
    ClickableTextRenderer(listOf(BasicDatatype.Boolean,BasicDatatype.Integer, BasicDatatype.String, BasicDatatype.Date, CubaDatatype.LocalDate, CubaDatatype.LocalDateTime, BasicDatatype.Double)),
    LocalDateRenderer(listOf(CubaDatatype.LocalDate)),
    LocalDateTimeRenderer(listOf(CubaDatatype.LocalDateTime)),
    NumberRenderer(listOf(BasicDatatype.Integer, BasicDatatype.Double)),
    ProgressBarRenderer(listOf(BasicDatatype.Double));

    /**
     * Binary name of the nested class, e.g. TextRenderer gives
     * "com.telsaria.cuba.gui.components.DataGrid$TextRenderer".
     */
    val fqn: String
        get() = "$DATA_GRID_FQN\$$name"

    companion object {
        const val DATA_GRID_FQN = "com.telsaria.cuba.gui.components.DataGrid"
        /**
         * Returns all renderers whose list contains the datatype, in declaration order, e.g.
         * BasicDatatype.Integer gives TextRenderer, ClickableTextRenderer and NumberRenderer; an
         * unsupported datatype yields an empty list.
         */
        fun getRendererByType(datatype: Datatype) = Renderer.values().filter { it.supportedTypes.contains(datatype) }
    }
}
