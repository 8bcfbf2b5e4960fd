/*
 * Adapts a CustomDdlGenerator to the DdlGeneratorDelegate interface by forwarding calls to the
 * generator held in a single field. Where the interface passes a loosely typed Object, the adapter
 * casts it to ClassDescriptor, AttributeDescriptor or DatabaseMetaData before forwarding, so a
 * wrong argument type fails with ClassCastException before the generator is reached.
 * setDdlGenerator must be called before any forwarding method is used, because each one reads the
 * generator through getDdlGenerator and would otherwise dereference null. getInvalidId is the one
 * member that never touches the generator.
 */
import com.telsaria.studio.backend.editor.ddl.CustomDdlGenerator;
import com.telsaria.studio.common.model.AttributeDescriptor;
import com.telsaria.studio.common.model.ClassDescriptor;

import java.sql.DatabaseMetaData;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

public class DdlGeneratorAdapter implements DdlGeneratorDelegate {

    /**
     * Stays null until setDdlGenerator is called. Each forwarding method reads it only through
     * getDdlGenerator, so calling any of them first throws NullPointerException.
     */
    private CustomDdlGenerator ddlGenerator;

    @Override
    public String getDatabaseName() {
        return getDdlGenerator().getMainDataStoreDatabaseName();
    }

    @Override
    public Object getConnection() {
        return getDdlGenerator().getConnection();
    }

    @Override
    public String getNamespace() {
        return getDdlGenerator().getProjectNamespace();
    }

    @Override
    public String quoteColumn(String columnName) {
        return getDdlGenerator().wrapColumnInQuotesIfNeeded(columnName);
    }

    @Override
    public String getDefaultSchema() {
        return getDdlGenerator().getDefaultSchema();
    }

    @Override
    public Collection<String> getColumnIndexNames(DatabaseMetaData databaseMetaData, String schemaName, String tableName, String column) {
        // Unlike getColumnConstraintNames, this method receives an already typed DatabaseMetaData,
        // so it needs no cast.
        return getDdlGenerator().defaultGetColumnIndexNames(databaseMetaData, schemaName, tableName, column);
    }

    @Override
    public Collection<String> getColumnConstraintNames(Object databaseMetaData, String schemaName, String tableName, String column) {
        // The interface passes the metadata as Object. It is cast here, so anything other than a
        // DatabaseMetaData (or null) throws ClassCastException before the generator runs.
        return getDdlGenerator().defaultGetColumnConstraintNames((DatabaseMetaData)databaseMetaData, schemaName, tableName, column);
    }

    @Override
    public List<String> getDropColumnConstraintStatements(String constraintName, String tableName) {
        return getDdlGenerator().defaultGetDropColumnConstraintStatements(constraintName, tableName);
    }

    @Override
    public String prepareColumnForAddScript(final String value) {
        return getDdlGenerator().defaultPrepareColumnForAddScript(value);
    }

    @Override
    public String getColumnType(String columnSqlType) {
        return getDdlGenerator().defaultGetColumnType(columnSqlType);
    }

    @Override
    public boolean isScaleDifferent(int precision, int scale, String tableName) {
        return getDdlGenerator().defaultIsScaleDifferent(precision, scale, tableName);
    }

    @Override
    public String getPrimaryKeyStatement(Object classDescriptor) {
        // A null descriptor passes the cast unchanged and reaches the generator as null. A
        // descriptor of any other type throws ClassCastException here.
        return getDdlGenerator().defaultGetPrimaryKeyStatement((ClassDescriptor)classDescriptor);
    }

    @Override
    public String getPrimaryKeyConstraintStatement(Object classDescriptor, boolean manyToManyTable) {
        // The manyToManyTable flag is forwarded untouched alongside the cast descriptor.
        return getDdlGenerator().defaultGetPrimaryKeyConstraintStatement((ClassDescriptor)classDescriptor, manyToManyTable);
    }

    @Override
    public boolean isTypeDifferent(Object attribute, String javaType, String columnSqlType, int scale) {
        // Only the attribute needs a cast. The Java type, SQL type and scale are forwarded as
        // given.
        return getDdlGenerator().defaultIsTypeDifferent((AttributeDescriptor)attribute, javaType, columnSqlType, scale);
    }

    @Override
    public String getPrimaryOrForeignKeyParams(Object attribute) {
        return getDdlGenerator().defaultGetPrimaryOrForeignKeyParams((AttributeDescriptor)attribute);
    }

    @Override
    public String getTemporalType(String columnSqlType) {
        return getDdlGenerator().defaultGetTemporalType(columnSqlType);
    }

    @Override
    public String getPrimaryOrForeignKeyType(Object attribute) {
        return getDdlGenerator().defaultGetPrimaryOrForeignKeyType((AttributeDescriptor)attribute);
    }

    @Override
    public String replaceDelimiter(String value) {
        return getDdlGenerator().defaultReplaceDelimiter(value);
    }

    @Override
    public Collection<String> getDropTableConstraintNames(DatabaseMetaData databaseMetaData, String catalog, String tableName) {
        return getDdlGenerator().defaultGetDropTableConstraintNames(databaseMetaData, catalog, tableName);
    }

    @Override
    public Integer getInvalidId() {
        // Returns a fixed boxed -1 without consulting the generator, so it works even before
        // setDdlGenerator has been called.
        return -1;
    }

    @Override
    public void showNotification(String value, @Nullable String description) {
        // The description may be null, as the annotation allows, and is handed to the generator
        // unchanged.
        getDdlGenerator().showNotification(value, description);
    }

    @Override
    public String getColumnDefinition(Object classDescriptor, Object attribute, String value, boolean unique) {
        // Both casts happen before the call: the class descriptor first, then the attribute. A
        // mismatch in either one stops the call with ClassCastException.
        return getDdlGenerator().getColumnDefinition((ClassDescriptor)classDescriptor, (AttributeDescriptor)attribute, value, unique);
    }

    @Override
    public void addMandatoryColumnScript(StringBuilder builder, Object classDescriptor, Object attribute, String value) {
        // Passes the caller's own StringBuilder, so whatever the generator writes into it is
        // visible to the caller after this returns. Nothing is returned.
        getDdlGenerator().processScriptAddingMandatoryColumn(builder, (ClassDescriptor)classDescriptor, (AttributeDescriptor)attribute, value);
    }

    @Override
    public String getAddColumnsForEmbeddedAttrStatements(Object classDescriptor, Object attribute, Collection columns) {
        // The raw Collection of columns is passed through unchecked. Only the descriptor and the
        // attribute are cast.
        return getDdlGenerator().getAddColumnsForEmbeddedAttrStatements((ClassDescriptor)classDescriptor, (AttributeDescriptor)attribute, columns);
    }

    @Override
    public Integer getColumnLength(Object classDescriptor, Object attribute) {
        return getDdlGenerator().getColumnLength((ClassDescriptor)classDescriptor, (AttributeDescriptor)attribute);
    }

    @Override
    public String getColumnName(Object attribute, String value) {
        return getDdlGenerator().getColumnName((AttributeDescriptor)attribute, value);
    }

    @Override
    public String getDecimalParams(Object classDescriptor, Object attribute) {
        return getDdlGenerator().getDecimalParams((ClassDescriptor)classDescriptor, (AttributeDescriptor)attribute);
    }

    @Override
    public String getPrimaryKeyColumn(Object classDescriptor) {
        return getDdlGenerator().getPrimaryKeyColumn((ClassDescriptor)classDescriptor);
    }

    @Override
    public String getIdType(Object classDescriptor) {
        return getDdlGenerator().getIdType((ClassDescriptor)classDescriptor);
    }

    @Override
    public Object getIdAttribute(Object classDescriptor) {
        // The result is returned as Object to fit the interface, whatever type the generator
        // produces.
        return getDdlGenerator().getIdAttribute((ClassDescriptor)classDescriptor);
    }

    @Override
    public String getDefaultEnumColumnLength() {
        return getDdlGenerator().getDefaultEnumColumnLength();
    }

    @Override
    public void appendBigDecimalParams(Object attribute, StringBuilder builder) {
        // As with addMandatoryColumnScript, the builder is shared with the generator rather than
        // copied.
        getDdlGenerator().processBigDecimalParams((AttributeDescriptor)attribute, builder);
    }

    /**
     * Every forwarding method goes through this public, non-final getter rather than the field. A
     * subclass overriding it therefore redirects every forwarded call.
     */
    public CustomDdlGenerator getDdlGenerator() {
        return ddlGenerator;
    }

    /**
     * No null check is made, so passing null returns the adapter to its unusable initial state.
     */
    public void setDdlGenerator(CustomDdlGenerator ddlGenerator) {
        this.ddlGenerator = ddlGenerator;
    }
}
