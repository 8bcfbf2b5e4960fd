/*
 * Holds an editable, detached description of an enum: implemented interface names, kind, values
 * and qualified name, with package and short names both cut from the stored name and copyFrom
 * filling every field from any other Enum.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.util.NamingUtil;

import java.util.ArrayList;
import java.util.List;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;

public class EnumModel extends Enum {

    private List<String> myImplements = new ArrayList<>();
    private String fqn;
    private Type type;
    private List<Value> values = new ArrayList<>();

    public EnumModel(String fqn) {
        this.fqn = fqn;
    }

    public EnumModel(Enum myEnum) {
        // Field initialisers have already run here, so copyFrom replaces the empty lists they
        // created.
        copyFrom(myEnum);
    }

    @Override
    public List<String> getImplements() {
        return myImplements;
    }

    /**
     * Stores the given list itself, not a copy, so changes through either reference are seen by
     * both.
     */
    public void setImplements(List<String> aImplements) {
        myImplements = aImplements;
    }

    @Override
    public String getPackageName() {
        return NamingUtil.getPackageName(fqn);
    }

    @Override
    public String getClassName() {
        return NamingUtil.getShortClassName(fqn);
    }

    @Override
    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    @Override
    public List<Value> getValues() {
        return values;
    }

    public void setValues(List<Value> values) {
        this.values = values;
    }

    @Override
    public String getFqn() {
        // Re-joins the two halves, leaving out the dot when the package part is empty, so a class
        // with no package yields its short name alone.
        return StringUtils.isEmpty(getPackageName()) ? getClassName() : (getPackageName()+"."+getClassName());
    }

    @Override
    public Enum copyFrom(Enum otherEnum) {
        this.myImplements = new ArrayList<>(otherEnum.getImplements());
        this.fqn = otherEnum.getFqn();
        this.type = otherEnum.getType();
        // Each value is re-created from its name and value, so editing this copy's values leaves
        // the source's Value objects untouched.
        this.values = StreamEx.of(otherEnum.getValues()).map(value -> new Value(value.getName(), value.getValue())).toList();
        return this;
    }
}
