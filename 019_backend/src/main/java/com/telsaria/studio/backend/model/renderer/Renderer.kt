/*
 * Maps each data-grid renderer kind to the datatypes it can display. Callers can then look up
 * which renderers fit a datatype and get each renderer's nested class name under DataGrid.
 */
package com.telsaria.studio.backend.model.renderer

import com.telsaria.studio.backend.model.Datatype
import com.telsaria.studio.backend.model.Datatypes
import com.telsaria.studio.backend.model.Datatypes.BasicDatatype
import com.telsaria.studio.backend.model.Datatypes.CubaDatatype

/**
 * Each constant's supportedTypes list drives getRendererByType. One datatype can appear under
 * several constants, so a lookup can return more than one renderer.
 */
enum class Renderer(val supportedTypes: List<Datatype>) {
    ButtonRenderer(listOf(Datatypes.BasicDatatype.String)),
    CheckBoxRenderer(listOf(Datatypes.BasicDatatype.Boolean)),
    ComponentRenderer(listOf(CubaDatatype.Component)),
    IconRenderer(listOf(CubaDatatype.Icon)),
    ImageRenderer(listOf(BasicDatatype.String)),
    DateRenderer(listOf(BasicDatatype.Date, CubaDatatype.LocalDate)),
    HtmlRenderer(listOf(BasicDatatype.String)),
    TextRenderer(listOf(BasicDatatype.Boolean, BasicDatatype.Integer, BasicDatatype.Date, CubaDatatype.LocalDate,
            CubaDatatype.LocalDateTime, BasicDatatype.Double)),
    ClickableTextRenderer(listOf(BasicDatatype.Boolean, BasicDatatype.Integer, BasicDatatype.String,
            BasicDatatype.Date, CubaDatatype.LocalDate, CubaDatatype.LocalDateTime, BasicDatatype.Double)),
    LocalDateRenderer(listOf(CubaDatatype.LocalDate)),
    LocalDateTimeRenderer(listOf(CubaDatatype.LocalDateTime)),
    NumberRenderer(listOf(BasicDatatype.Integer, BasicDatatype.Double)),
    ProgressBarRenderer(listOf(BasicDatatype.Double));

    /**
     * The name is the nested class name, e.g. DateRenderer gives
     * com.telsaria.cuba.gui.components.DataGrid$DateRenderer, so constant names must match nested
     * class names.
     */
    fun getFqn() = DATA_GRID_FQN + "$" + name

    companion object {
        const val DATA_GRID_FQN = "com.telsaria.cuba.gui.components.DataGrid"

        /**
         * Scans all constants in declaration order and keeps those whose list contains the
         * datatype. For example, BasicDatatype.Double yields TextRenderer, ClickableTextRenderer,
         * NumberRenderer and ProgressBarRenderer, and a datatype listed nowhere yields an empty
         * list.
         */
        fun getRendererByType(datatype: Datatype): List<Renderer> {
            return values().filter { datatype in it.supportedTypes }
        }
    }
}
