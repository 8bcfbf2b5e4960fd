/*
 * A Constraint that also carries a regular expression, which it copies, prints and compares along
 * with the base constraint's data.
 */
package com.telsaria.studio.common.model;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class RegexpFilter extends Constraint {

    private String regexp;

    public RegexpFilter(String native_) {
        super(native_);
    }

    public RegexpFilter(String native_, boolean typescript) {
        super(native_, typescript);
    }

    public String getRegexp() {
        return regexp;
    }

    public void setRegexp(String regexp) {
        this.regexp = regexp;
    }

    /**
     * Base data is copied first. The regexp is taken only when care is also a RegexpFilter;
     * otherwise this filter keeps its own.
     */
    @Override
    public void copyFrom(Constraint care) {
        super.copyFrom(care);

        if (care instanceof RegexpFilter)
            regexp = ((RegexpFilter) care).regexp;
    }

    /**
     * Adds the regexp after the base parameters only when it is not blank, e.g. [a-z]+ appends ,
     * regexp = "[a-z]+".
     */
    @Override
    protected void appendParams(StringBuilder sb) {
        super.appendParams(sb);

        if (StringUtils.isNotBlank(regexp)) {
            sb.append(", regexp = \"");
            sb.append(regexp);
            sb.append("\"");
        }
    }

    /**
     * Needs the exact same class and an equal base constraint before comparing regexps, which may
     * both be null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        RegexpFilter that = (RegexpFilter) o;

        return Objects.equals(regexp, that.regexp);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), regexp);
    }
}
