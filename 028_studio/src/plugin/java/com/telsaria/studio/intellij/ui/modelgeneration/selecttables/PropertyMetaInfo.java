/*
 * Describes one editable string setting. It holds a display name, a getter and a setter on
 * DbMappingSettings, and an optional validator with its error message. SettingsDialog reads the
 * initial value through the getter, checks typed text with validate, and stores it with setValue.
 */
package com.telsaria.studio.intellij.ui.modelgeneration.selecttables;

import com.telsaria.studio.backend.model.DbMappingSettings;

import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

class PropertyMetaInfo {
  private String name;
  private Function<DbMappingSettings, String> getter;
  private BiConsumer<DbMappingSettings, String> setter;
  private Predicate<String> validator;
  private String errorMessage;

  public PropertyMetaInfo(String name,
                          Function<DbMappingSettings, String> getter,
                          BiConsumer<DbMappingSettings, String> setter) {
    this.name = name;
    this.getter = getter;
    this.setter = setter;
    // With no validator every value passes, and the error message is left unset.
    validator = null;
  }

  public PropertyMetaInfo(String name,
                          Function<DbMappingSettings, String> getter,
                          BiConsumer<DbMappingSettings, String> setter,
                          Predicate<String> validator,
                          String errorMessage) {
    this.name = name;
    this.getter = getter;
    this.setter = setter;

    this.validator = validator;
    this.errorMessage = errorMessage;
  }

  public String getName() {
    return name;
  }

  public String getValue(DbMappingSettings settings) {
    return getter.apply(settings);
  }

  public void setValue(DbMappingSettings settings, String value) {
    setter.accept(settings, value);
  }

  @Nullable
  public String validate(String value) {
    if (validator != null) {
      // A null result means valid; for example, with StringUtil::isNotEmpty an empty field returns
      // the package-name-required message.
      return validator.test(value) ? null : errorMessage;
    } else {
      return null;
    }
  }
}
