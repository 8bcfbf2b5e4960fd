/*
 * Edits one validator entry of a ValidatorsValue property: the type setter picks which element
 * class holds the data, and the string and boolean delegates back the editable attributes.
 * ValidatorTypes maps each XML validator name to the categories it belongs to. Its fieldsName
 * lists the extra fields a validator uses, and values(type) filters the validators offered for a
 * category. The names in fieldsName are the companion constants, which match this model's property
 * names, so CLASS is "clazz" rather than the XML "class".
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model

import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorsValue
import java.util.Arrays

class ValidatorModel(override var valueModel: ValidatorsValue.ValidatorElement) : AbstractPropertyValueModel<ValidatorsValue.ValidatorElement>(valueModel) {

    enum class FieldChangeAttr {
        CHANGE_TYPE,
        INIT
    }

    // "class" is the XML attribute name behind the clazz property
    private val clazzDelegate = StringPropertyDelegate(this, "class")
    /**
     * Unlike clazzDelegate, these delegates get no explicit attribute name.
     */
    private val messageDelegate = StringPropertyDelegate(this)
    private val minDelegate = StringPropertyDelegate(this)
    private val maxDelegate = StringPropertyDelegate(this)
    private val valueDelegate = StringPropertyDelegate(this)
    private val fractionDelegate = StringPropertyDelegate(this)
    private val integerDelegate = StringPropertyDelegate(this)
    private val regexpDelegate = StringPropertyDelegate(this)
    private val inclusiveDelegate = BooleanPropertyDelegate(this)
    private val checkSecondsDelegate = BooleanPropertyDelegate(this)

    /**
     * Reads and writes the element's xmlName, which names the validator kind.
     */
    var type: String?
        get() {
            return valueModel.xmlName
        }
        set(value) {
            // Switching into or out of the custom validator replaces the whole element with one
            // built from only the new type name, so nothing else from the old element is passed
            // on; for example, notNull to validator yields a fresh CustomValidatorElement, while
            // notNull to email keeps the same element and only renames it.
            if (ValidatorTypes.CUSTOM_VALIDATOR.value == value) {
                if (valueModel !is ValidatorsValue.CustomValidatorElement) {
                    valueModel = ValidatorsValue.CustomValidatorElement(value)
                }
            } else {
                if (valueModel is ValidatorsValue.CustomValidatorElement) {
                    this.valueModel = ValidatorsValue.ValidatorElement(value)
                }
            }
            // Runs after any replacement, so the element now in valueModel is the one that gets
            // the name.
            this.valueModel.xmlName = value
        }

    var clazz: String? by clazzDelegate

    var message: String? by messageDelegate

    var min: String? by minDelegate

    var max: String? by maxDelegate

    var value: String? by valueDelegate

    var fraction: String? by fractionDelegate

    var integer: String? by integerDelegate

    var regexp: String? by regexpDelegate

    var inclusive: Boolean? by inclusiveDelegate

    var checkSeconds: Boolean? by checkSecondsDelegate

    enum class ValidatorsType {
        DATE_VALIDATORS_TYPE,
        CONSTRAINT_VALIDATOR_TYPE,
        BASE_VALIDATOR_TYPE,
        COLLECTION_VALIDATOR_TYPE
    }

    /**
     * Each constant holds its XML name and the categories it belongs to; CUSTOM_VALIDATOR belongs
     * to none.
     */
    enum class ValidatorTypes(val value: String, vararg types: ValidatorsType) {
        NOT_NULL("notNull", ValidatorsType.BASE_VALIDATOR_TYPE),
        NOT_EMPTY("notEmpty", ValidatorsType.COLLECTION_VALIDATOR_TYPE, ValidatorsType.CONSTRAINT_VALIDATOR_TYPE),
        NOT_BLANK("notBlank", ValidatorsType.COLLECTION_VALIDATOR_TYPE, ValidatorsType.CONSTRAINT_VALIDATOR_TYPE),
        REGEXP("regexp", ValidatorsType.CONSTRAINT_VALIDATOR_TYPE),
        SIZE("size", ValidatorsType.COLLECTION_VALIDATOR_TYPE, ValidatorsType.CONSTRAINT_VALIDATOR_TYPE),
        DIGITS("digits", ValidatorsType.CONSTRAINT_VALIDATOR_TYPE),
        DECIMAL_MIN("decimalMin", ValidatorsType.CONSTRAINT_VALIDATOR_TYPE),
        DECIMAL_MAX("decimalMax", ValidatorsType.CONSTRAINT_VALIDATOR_TYPE),
        DOUBLE_MIN("doubleMin", ValidatorsType.CONSTRAINT_VALIDATOR_TYPE),
        DOUBLE_MAX("doubleMax", ValidatorsType.CONSTRAINT_VALIDATOR_TYPE),
        NEGATIVE_OR_ZERO("negativeOrZero", ValidatorsType.CONSTRAINT_VALIDATOR_TYPE),
        NEGATIVE("negative", ValidatorsType.CONSTRAINT_VALIDATOR_TYPE),
        POSITIVE_OR_ZERO("positiveOrZero", ValidatorsType.CONSTRAINT_VALIDATOR_TYPE),
        POSITIVE("positive", ValidatorsType.CONSTRAINT_VALIDATOR_TYPE),
        MAX("max", ValidatorsType.CONSTRAINT_VALIDATOR_TYPE),
        MIN("min", ValidatorsType.CONSTRAINT_VALIDATOR_TYPE),
        EMAIL("email", ValidatorsType.CONSTRAINT_VALIDATOR_TYPE),
        FUTURE("future", ValidatorsType.DATE_VALIDATORS_TYPE),
        FUTURE_OR_PRESENT("futureOrPresent", ValidatorsType.DATE_VALIDATORS_TYPE),
        PAST("past", ValidatorsType.DATE_VALIDATORS_TYPE),
        PAST_OR_PRESENT("pastOrPresent", ValidatorsType.DATE_VALIDATORS_TYPE),
        CUSTOM_VALIDATOR("validator");

        /**
         * Kept as a set for the membership tests in fieldsName and values(type).
         */
        private val validatorsTypes: Set<ValidatorsType> = HashSet(Arrays.asList(*types))

        /**
         * Built anew on each read, and MESSAGE and TYPE are never added: SIZE gives {min, max},
         * DECIMAL_MIN gives {inclusive, value}, FUTURE gives {checkSeconds}, CUSTOM_VALIDATOR
         * gives {clazz}, NOT_NULL gives an empty set.
         */
        val fieldsName: Set<String>
            get() {
                val fieldsName = HashSet<String>()

                if (CUSTOM_VALIDATOR == this) {
                    fieldsName.add(CLASS)
                }

                if (SIZE == this) {
                    // Qualified because inside the enum a bare MIN or MAX means the enum constant,
                    // not the string field name.
                    fieldsName.add(ValidatorModel.MIN)
                    fieldsName.add(ValidatorModel.MAX)
                } else if (DECIMAL_MAX == this || DECIMAL_MIN == this || DOUBLE_MAX == this || DOUBLE_MIN == this) {
                    fieldsName.add(INCLUSIVE)
                } else if (DIGITS == this) {
                    fieldsName.add(INTEGER)
                    fieldsName.add(FRACTION)
                } else if (REGEXP == this) {
                    fieldsName.add(ValidatorModel.REGEXP)
                }

                // Checked apart from the chain above, so decimal and double bounds get value as
                // well as inclusive.
                if (MIN == this || MAX == this || DECIMAL_MAX == this || DECIMAL_MIN == this || DOUBLE_MAX == this || DOUBLE_MIN == this) {
                    fieldsName.add(VALUE)
                }

                // Only the four date validators carry this category.
                if (validatorsTypes.contains(ValidatorsType.DATE_VALIDATORS_TYPE)) {
                    fieldsName.add(CHECK_SECONDS)
                }

                return fieldsName
            }

        companion object {
            @JvmStatic
            fun fromString(value: String): ValidatorTypes? {
                // Case-sensitive match on the XML name: "decimalMin" gives DECIMAL_MIN, while
                // "DECIMAL_MIN" or an unknown name gives null.
                return Arrays.stream(ValidatorTypes.values()).filter { it.value == value }.findFirst().orElse(null)
            }

            @JvmStatic
            fun values(type: ValidatorsType): Array<ValidatorTypes> {
                val list = ArrayList<ValidatorTypes>()

                // Keeps declaration order; CUSTOM_VALIDATOR and the base-category NOT_NULL pass
                // for any category, so values(DATE_VALIDATORS_TYPE) yields NOT_NULL, FUTURE,
                // FUTURE_OR_PRESENT, PAST, PAST_OR_PRESENT, CUSTOM_VALIDATOR.
                values().forEach {
                    if (it == CUSTOM_VALIDATOR
                            || it.validatorsTypes.contains(type)
                            || it.validatorsTypes.contains(ValidatorsType.BASE_VALIDATOR_TYPE)) {
                        list.add(it)
                    }
                }

                return list.toTypedArray()
            }
        }

        /**
         * Shows the XML name, such as notEmpty, instead of the constant name NOT_EMPTY.
         */
        override fun toString(): String {
            return value
        }
    }

    companion object {
        /**
         * Field names match this model's Kotlin property names and are what fieldsName returns.
         */
        const val TYPE = "type"
        const val CLASS = "clazz"
        const val MESSAGE = "message"
        const val MIN = "min"
        const val MAX = "max"
        const val VALUE = "value"
        const val FRACTION = "fraction"
        const val INTEGER = "integer"
        const val REGEXP = "regexp"
        const val INCLUSIVE = "inclusive"

        const val EMPTY = ""
        const val CHECK_SECONDS = "checkSeconds"
    }
}
