/*
 * Lists the data grid renderer kinds, each with the datatypes it can display, and lets callers
 * look up every renderer that accepts a given datatype. Each constant's name also yields, via fqn,
 * its nested-class binary name under the data grid class.
 */
package com.telsaria.studio.backend.model

enum class Renderer(val supportedTypes: List<Datatype>) {
    ButtonRenderer(listOf(Datatypes.BasicDatatype.String)),
    CheckBoxRenderer(listOf(Datatypes.BasicDatatype.Boolean)),
    ComponentRenderer(listOf(Datatypes.CubaDatatype.Component)),
    IconRenderer(listOf(Datatypes.CubaDatatype.Icon)),
    DateRenderer(listOf(Datatypes.BasicDatatype.Date, Datatypes.CubaDatatype.LocalDate)),
    HtmlRenderer(listOf(Datatypes.BasicDatatype.String)),
    /**
     * Several renderers share datatypes, so a lookup for Boolean, for example, returns
     * CheckBoxRenderer, TextRenderer and ClickableTextRenderer.
     */
    TextRenderer(listOf(
        Datatypes.BasicDatatype.Boolean,
        Datatypes.BasicDatatype.Integer,
        Datatypes.BasicDatatype.Date,
        Datatypes.CubaDatatype.LocalDate,
        Datatypes.CubaDatatype.LocalDateTime,
        Datatypes.BasicDatatype.Double
    )),
    ClickableTextRenderer(listOf(
        Datatypes.BasicDatatype.Boolean,
        Datatypes.BasicDatatype.Integer,
        Datatypes.BasicDatatype.String,
        Datatypes.BasicDatatype.Date,
        Datatypes.CubaDatatype.LocalDate,
        Datatypes.CubaDatatype.LocalDateTime,
        Datatypes.BasicDatatype.Double
    )),
    LocalDateRenderer(listOf(Datatypes.CubaDatatype.LocalDate)),
    LocalDateTimeRenderer(listOf(Datatypes.CubaDatatype.LocalDateTime)),
    NumberRenderer(listOf(Datatypes.BasicDatatype.Integer, Datatypes.BasicDatatype.Double)),
    ProgressBarRenderer(listOf(Datatypes.BasicDatatype.Double));

    /**
     * The name is appended after '$', giving the nested-class binary name, e.g.
     * "com.telsaria.cuba.gui.components.DataGrid$ButtonRenderer".
     */
    val fqn: String
        get() = "$DATA_GRID_FQN$$name"

    companion object {
        const val DATA_GRID_FQN: String = "com.telsaria.cuba.gui.components.DataGrid"

        /**
         * Scans all constants in declaration order, so for Double the result is TextRenderer,
         * ClickableTextRenderer, NumberRenderer, ProgressBarRenderer; a datatype no renderer lists
         * gives an empty list.
         */
        fun getRendererByType(datatype: Datatype): List<Renderer> {
            return values().filter { datatype in it.supportedTypes }
        }
    }
}
