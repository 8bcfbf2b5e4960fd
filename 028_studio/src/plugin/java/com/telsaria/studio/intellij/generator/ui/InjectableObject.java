/*
 * Describes one candidate for injection: its path in the screen descriptor, the variable name for
 * the generated field, its full and short class names, and a category. Each category carries a
 * list icon and a gutter icon.
 */
package com.telsaria.studio.intellij.generator.ui;

import com.telsaria.studio.intellij.CubaIcons;
import com.intellij.icons.AllIcons;
import com.intellij.util.PlatformIcons;

import javax.swing.Icon;

public class InjectableObject {
    private String path;
    private String variableName;
    private String className;
    private String shortClassName;
    private Type type;

    /**
     * The path is what InjectInfo compares against injected component ids, while the variable name
     * becomes the field name. They differ for component actions, for example path
     * usersTable.create with variable usersTableCreate.
     */
    public InjectableObject(String path,
                            String variableName, String className,
                            String shortClassName,
                            Type type) {
        this.path = path;
        this.variableName = variableName;
        this.className = className;
        this.shortClassName = shortClassName;
        this.type = type;
    }
    /**
     * Used for objects whose path and variable name coincide, such as services, configs and
     * window-level actions.
     */
    public InjectableObject(String objectName, String className, String shortClassName, Type type) {
        this(objectName, objectName, className, shortClassName, type);
    }

    public String getVariableName() {
        return variableName;
    }

    public String getPath() {
        return path;
    }

    public String getClassName() {
        return className;
    }

    public Type getType() {
        return type;
    }

    public String getShortClassName() {
        return shortClassName;
    }

    /**
     * Only COMPONENT_FIELD and SCREEN_API have a gutter icon that differs from the list icon.
     */
    public enum Type {
        COMPONENT(AllIcons.Nodes.Tag,
                AllIcons.Nodes.Tag),
        COMPONENT_FIELD(AllIcons.Nodes.Field,
                AllIcons.Nodes.Tag),
        DATASOURCE(PlatformIcons.VARIABLE_RW_ACCESS,
                PlatformIcons.VARIABLE_RW_ACCESS),
        DATA_CONTAINER(PlatformIcons.VARIABLE_RW_ACCESS,
                PlatformIcons.VARIABLE_RW_ACCESS),
        DATA_LOADER(PlatformIcons.VARIABLE_RW_ACCESS,
                PlatformIcons.VARIABLE_RW_ACCESS),
        ACTION(AllIcons.Nodes.Tag, AllIcons.Nodes.Tag),
        SERVICE(CubaIcons.Beans.Service, CubaIcons.Beans.Service),
        PROJECT_BEANS(CubaIcons.Beans.Bean, CubaIcons.Beans.Bean),
        INFRASTRUCTURE(CubaIcons.Beans.Bean, CubaIcons.Beans.Bean),
        CONFIG(AllIcons.FileTypes.Config, AllIcons.FileTypes.Config),
        WINDOW_PARAM(AllIcons.Nodes.Parameter, AllIcons.Nodes.Parameter),
        SCREEN_API(CubaIcons.Tree.GenericUi, CubaIcons.Beans.Bean),
        FACET(AllIcons.Nodes.Tag, AllIcons.Nodes.Tag),
        TIMER(AllIcons.Nodes.Tag, AllIcons.Nodes.Tag);

        private Icon icon;
        private Icon gutterIcon;

        Type(Icon icon, Icon gutterIcon) {
            this.icon = icon;
            this.gutterIcon = gutterIcon;
        }

        public Icon getIcon() {
            return icon;
        }

        public Icon getGutterIcon() {
            return gutterIcon;
        }

        /**
         * A shared zero-length array for places that need an empty Type array.
         */
        public static final Type[] EMPTY_ARRAY = new Type[0];
    }
}
