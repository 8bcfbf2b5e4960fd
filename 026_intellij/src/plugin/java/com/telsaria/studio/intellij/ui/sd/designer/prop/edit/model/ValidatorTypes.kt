/*
 * Lists validator kinds, each with a wire name and zero or more validator categories, and derives
 * the attribute names each kind's editor needs. The category set drives both the category-filtered
 * lookup in the companion and the date check in fieldsName. The string value is what toString
 * prints and what fromString matches on for the reverse lookup.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model

import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model.ValidatorModel.ValidatorsType
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model.ValidatorModel.ValidatorsType.*

enum class ValidatorTypes(
    val value: String,
    vararg validatorsTypes: ValidatorsType
) {

    NOT_NULL("notNull", BASE_VALIDATOR_TYPE),
    NOT_EMPTY("notEmpty", COLLECTION_VALIDATOR_TYPE, CONSTRAINT_VALIDATOR_TYPE),
    NOT_BLANK("notBlank", COLLECTION_VALIDATOR_TYPE, CONSTRAINT_VALIDATOR_TYPE),
    REGEXP("regexp", CONSTRAINT_VALIDATOR_TYPE),
    SIZE("size", COLLECTION_VALIDATOR_TYPE, CONSTRAINT_VALIDATOR_TYPE),
    DIGITS("digits", CONSTRAINT_VALIDATOR_TYPE),
    DECIMAL_MIN("decimalMin", CONSTRAINT_VALIDATOR_TYPE),
    DECIMAL_MAX("decimalMax", CONSTRAINT_VALIDATOR_TYPE),
    DOUBLE_MIN("doubleMin", CONSTRAINT_VALIDATOR_TYPE),
    DOUBLE_MAX("doubleMax", CONSTRAINT_VALIDATOR_TYPE),
    NEGATIVE_OR_ZERO("negativeOrZero", CONSTRAINT_VALIDATOR_TYPE),
    NEGATIVE("negative", CONSTRAINT_VALIDATOR_TYPE),
    POSITIVE_OR_ZERO("positiveOrZero", CONSTRAINT_VALIDATOR_TYPE),
    POSITIVE("positive", CONSTRAINT_VALIDATOR_TYPE),
    MAX("max", CONSTRAINT_VALIDATOR_TYPE),
    MIN("min", CONSTRAINT_VALIDATOR_TYPE),
    EMAIL("email", CONSTRAINT_VALIDATOR_TYPE),
    FUTURE("future", DATE_VALIDATORS_TYPE),
    FUTURE_OR_PRESENT("futureOrPresent", DATE_VALIDATORS_TYPE),
    PAST("past", DATE_VALIDATORS_TYPE),
    PAST_OR_PRESENT("pastOrPresent", DATE_VALIDATORS_TYPE),

    /**
     * Custom validator given by its class
     */
    CUSTOM_VALIDATOR("validator");

    // Built as a hash set once per constant. CUSTOM_VALIDATOR passes no categories, so its set is
    // empty and values(type) never returns it.
    private val validatorsTypes: Set<ValidatorsType> = validatorsTypes.toHashSet()

    // Rebuilt into a fresh set on each read by several independent checks that can add to the same
    // set. Example: DECIMAL_MIN gets inclusive from the when and value from the later check,
    // giving {inclusive, value}. NOT_NULL matches none of them and yields an empty set.
    val fieldsName: Set<String>
        get() {
            val fields = HashSet<String>()

            if (this == CUSTOM_VALIDATOR) {
                fields.add("clazz")
            }

            when (this) {
                SIZE -> {
                    fields.add("min")
                    fields.add("max")
                }
                DECIMAL_MIN, DECIMAL_MAX, DOUBLE_MIN, DOUBLE_MAX -> {
                    fields.add("inclusive")
                }
                DIGITS -> {
                    fields.add("integer")
                    fields.add("fraction")
                }
                REGEXP -> {
                    fields.add("regexp")
                }
                else -> {
                }
            }

            if (this == MIN
                || this == MAX
                || this == DECIMAL_MAX
                || this == DECIMAL_MIN
                || this == DOUBLE_MAX
                || this == DOUBLE_MIN
            ) {
                fields.add("value")
            }

            // Only FUTURE, FUTURE_OR_PRESENT, PAST and PAST_OR_PRESENT carry the date category, so
            // only they get checkSeconds.
            if (validatorsTypes.contains(DATE_VALIDATORS_TYPE)) {
                fields.add("checkSeconds")
            }

            return fields
        }

    override fun toString(): String {
        return value
    }

    companion object {

        /**
         * Matches on the wire value, not the constant name, so "decimalMin" finds DECIMAL_MIN
         * while "DECIMAL_MIN" returns null.
         */
        @JvmStatic
        fun fromString(value: String): ValidatorTypes? =
            enumValues<ValidatorTypes>().firstOrNull { it.value == value }

        /**
         * All validators that belong to the given validators type
         */
        @JvmStatic
        fun values(type: ValidatorsType): Array<ValidatorTypes> =
            enumValues<ValidatorTypes>().filter { it.validatorsTypes.contains(type) }.toTypedArray()
    }
}
