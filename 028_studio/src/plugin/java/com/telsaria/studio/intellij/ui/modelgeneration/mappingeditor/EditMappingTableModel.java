/*
 * Table model with one row per attribute of a mapping entity and seven columns: column name,
 * whether the attribute is new, mapping kind, attribute name, SQL type, Java type and value. Rows
 * are ordered by the comparator passed to the base class, and getRowColor gives each row a text
 * colour based on its mapping state. The SQL type column falls back to a DDL generator chosen for
 * the project's data store. forceUpdate reloads the rows from the entity.
 */
package com.telsaria.studio.intellij.ui.modelgeneration.mappingeditor;

import com.google.common.collect.ImmutableList;
import com.telsaria.studio.backend.dbfirst.DbMappingHelper;
import com.telsaria.studio.backend.dbfirst.DbMappingManager;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper.IdType;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator;
import com.telsaria.studio.backend.ed.ddl.DdlGeneratorFactory;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.MappingEntity;
import com.telsaria.studio.backend.msg.DbFirstResourceBundle;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.intellij.ui.CubaColor;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel.ColumnMetaInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

import java.awt.Color;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.NotNull;

public class EditMappingTableModel extends CubaAbstractTableModel<EntityAttribute> {
    private MappingEntity mappingEntity;
    private DdlGenerator ddlGenerator;

    public EditMappingTableModel(Project project, MappingEntity mappingEntity) {
        // Only the sign of the result matters. Id attributes come first. Among non-id attributes,
        // one whose column equals the UUID id type's generic type comes next. System attributes
        // then come before business ones, and the name decides last, where ObjectUtils.compare
        // puts a null name first. Example: a non-id system attribute against a non-id business
        // one, neither on that column, gives -1, so the system attribute is listed first.
        super(mappingEntity.getAllAttributes(), (e1, e2) -> {
            if (e1.isId() && !e2.isId() || (!e1.isId() && !e2.isId()
                    && IdType.UUID.getGenericType().equals(e1.getColumn()) && !IdType.UUID.getGenericType().equals(e2.getColumn())))
                return -2; // id at top
            else if (e2.isId() && !e1.isId() || (!e1.isId() && !e2.isId()
                    && IdType.UUID.getGenericType().equals(e2.getColumn()) && !IdType.UUID.getGenericType().equals(e1.getColumn())))
                return 2; // id at top
            else if (e1.isSystem() && !e2.isSystem())
                return -1; // system attributes before business ones
            else if (!e1.isSystem() && e2.isSystem())
                return 1; // system attributes before business ones
            return ObjectUtils.compare(e1.getName(), e2.getName()); // sorted by name inside each group
        });
        this.mappingEntity = mappingEntity;
        // Fixed at construction for the project's data store and used only for the SQL type
        // fallback.
        this.ddlGenerator = DdlGeneratorFactory.getInstance(project).getDdlGenerator(DbMappingManager.getInstance(project).getDataStore());
        init();
    }

    @Override
    protected List<ColumnMetaInfo<EntityAttribute, ?>> createColumnMetaInfo() {
        // The reference mappingEntity::getColumnName evaluates the field when this list is built,
        // so mappingEntity must already be set by then. Only the column-name and attribute-name
        // columns are given a comparator here.
        return ImmutableList.of(
                new ColumnMetaInfo<>(EntityResourceBundle.message("AttributePropertiesPanel.column"),
                        mappingEntity::getColumnName, String.class, String::compareTo),
                new ColumnMetaInfo<>(DbFirstResourceBundle.message("TableMappingEditor.isNew"),
                        attribute -> DbMappingHelper.attributeIsNew(mappingEntity, attribute) ? "yes" : "no",
                        String.class),
                new ColumnMetaInfo<>(DbFirstResourceBundle.message("TableMappingEditor.mapTo"),
                        attribute -> {
                            String unmapped = attribute.getAdditionalProperties().get("unmappedColumn");
                            // An unmapped column takes precedence over the system flag. The cell
                            // then shows the do-not-map text with the stored column value on a
                            // second line.
                            if (unmapped != null)
                                return DbFirstResourceBundle.message("TableMappingEditor.doNotMap") + "\n" + unmapped;
                            else if (attribute.isSystem())
                                return DbFirstResourceBundle.message("TableMappingEditor.systemAttribute");
                            else
                                return DbFirstResourceBundle.message("TableMappingEditor.businessAttr");
                        },
                        String.class),
                new ColumnMetaInfo<>(DbFirstResourceBundle.message("TableMappingEditor.attrName"), EntityAttribute::getName,
                        String.class, String::compareTo),
                new ColumnMetaInfo<>(DbFirstResourceBundle.message("TableMappingEditor.sqlType"), attribute -> {

                    // Id attributes of embedded-id entities and composite key type attributes get
                    // a blank SQL type cell.
                    if (attribute.isId() && IdType.EMBEDDED == IdTypeHelper.getIdType(mappingEntity)) {
                        return "";
                    }
                    else if (attribute.isCompKeyType()) {
                        return "";
                    }

                    String sqlType = DbMappingHelper.getSqlType(mappingEntity, attribute);
                    // Fallback order is the helper's type, then an explicit column definition,
                    // then the generator's mapped type. Example: an empty helper type with a
                    // column definition of varchar(50) shows varchar(50).
                    if (StringUtil.isEmpty(sqlType)) {
                        sqlType = StringUtil.isEmpty(attribute.getColumnDefinition()) ?
                                ddlGenerator.getMappedType(mappingEntity, attribute) : attribute.getColumnDefinition();
                    }
                    return sqlType;
                },
                        String.class),
                new ColumnMetaInfo<>(DbFirstResourceBundle.message("TableMappingEditor.javaType"),
                        attribute -> Objects.toString(attribute.getType()), String.class),
                new ColumnMetaInfo<>(DbFirstResourceBundle.message("TableMappingEditor.value"),
                        attribute -> DbMappingHelper.getColumnValue(mappingEntity, attribute), String.class)
        );
    }

    @Override
    public void forceUpdate() {
        // Re-reads getAllAttributes so that attributes added to or removed from the entity since
        // construction show up.
        setData(mappingEntity.getAllAttributes());
    }

    @Override
    @NotNull
    public Color getRowColor(@NotNull EntityAttribute rowData) {
        Color color;
        // The checks run in order, so an unmapped attribute that is also new and system is shown
        // red, not yellow.
        if (rowData.getAdditionalProperties().get("unmappedColumn") != null)
            color = CubaColor.RED;
        else if (rowData.isSystem() && DbMappingHelper.attributeIsNew(mappingEntity, rowData))
            color = CubaColor.YELLOW;
        else
            color = CubaColor.BLACK;
        return color;
    }

}
