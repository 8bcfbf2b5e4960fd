/*
 * Edits one validator entry of a layout property by wrapping a ValidatorElement and exposing its
 * attributes as nullable properties through delegates. The type setter can swap the wrapped
 * element between a plain and a custom validator. The nested ValidatorTypes enum maps each
 * validator name to its categories, gives the attribute keys that validator needs from the
 * companion constants, and filters validators by category.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model

import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model.ValidatorModel.ValidatorsType.*
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorsValue.CustomValidatorElement
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorsValue.ValidatorElement
import java.util.HashSet

class ValidatorModel(valueModel: ValidatorElement) : AbstractPropertyValueModel(valueModel) {

    companion object {
        const val TYPE = "type";
        const val CLASS = "clazz";
        const val MESSAGE = "message";
        const val MIN = "min";
        const val MAX = "max";
        const val VALUE = "value";
        const val FRACTION = "fraction";
        const val INTEGER = "integer";
        const val REGEXP = "regexp";
        const val INCLUSIVE = "inclusive";
        const val EMPTY = "";
        const val CHECK_SECONDS = "checkSeconds";
    }

    enum class FieldChangeAttr {
        CHANGE_TYPE, INIT
    }

    enum class ValidatorsType {
        DATE_VALIDATORS_TYPE, CONSTRAINT_VALIDATOR_TYPE, BASE_VALIDATOR_TYPE, COLLECTION_VALIDATOR_TYPE
    }

    enum class ValidatorTypes(val value: String, vararg validatorsTypes: ValidatorsType){
        NOT_NULL("notNull",BASE_VALIDATOR_TYPE),
        NOT_EMPTY("notEmpty", COLLECTION_VALIDATOR_TYPE, CONSTRAINT_VALIDATOR_TYPE),
        NOT_BLANK("notBlank", COLLECTION_VALIDATOR_TYPE, CONSTRAINT_VALIDATOR_TYPE),
        REGEXP("regexp", CONSTRAINT_VALIDATOR_TYPE),
        SIZE("size", COLLECTION_VALIDATOR_TYPE, CONSTRAINT_VALIDATOR_TYPE),
        DIGITS("digits", CONSTRAINT_VALIDATOR_TYPE),
        DECIMAL_MIN("decimalMin", CONSTRAINT_VALIDATOR_TYPE),
        DECIMAL_MAX("decimalMax", CONSTRAINT_VALIDATOR_TYPE),
        NEGATIVE_OR_ZERO("negativeOrZero",CONSTRAINT_VALIDATOR_TYPE),
        NEGATIVE("negative", CONSTRAINT_VALIDATOR_TYPE),
        POSITIVE_OR_ZERO("positiveOrZero", CONSTRAINT_VALIDATOR_TYPE),
        POSITIVE("positive", CONSTRAINT_VALIDATOR_TYPE),
        MAX("max",CONSTRAINT_VALIDATOR_TYPE),
        MIN("min",CONSTRAINT_VALIDATOR_TYPE),
        EMAIL("email",CONSTRAINT_VALIDATOR_TYPE),
        FUTURE("future",DATE_VALIDATORS_TYPE),
        FUTURE_OR_PRESENT("futureOrPresent",DATE_VALIDATORS_TYPE),
        PAST("past",DATE_VALIDATORS_TYPE),
        PAST_OR_PRESENT("pastOrPresent", DATE_VALIDATORS_TYPE),
        CUSTOM_VALIDATOR("validator");

        private val validatorsTypes = HashSet<ValidatorsType>()

        /**
         * The bare name here is the vararg constructor parameter, which shadows the property, so
         * the categories are copied into the private set, while this.validatorsTypes is that set.
         */
        init {
            validatorsTypes.forEach { this.validatorsTypes.add(it) }
        }

        /**
         * The branches add keys independently, so a kind can collect keys from more than one
         * branch: DECIMAL_MIN gives inclusive and value, SIZE gives min and max, DIGITS gives
         * integer and fraction, FUTURE gives only checkSeconds, and NOT_NULL gives an empty set.
         * MESSAGE and TYPE are never added here.
         */
        fun getFieldsName():Set<String>{
            val set = hashSetOf<String>()
            if (this == CUSTOM_VALIDATOR)        set.add(CLASS)
            if (this == SIZE){
                set.add(ValidatorModel.MIN)
                set.add(ValidatorModel.MAX)
            }
            else if (this == DECIMAL_MAX || this == DECIMAL_MIN){
                set.add(INCLUSIVE)
            }
            else if (this == DIGITS){
                set.add(INTEGER)
                set.add(FRACTION)
            }
            else if (this == REGEXP)       set.add(ValidatorModel.REGEXP)
            if (this == MIN || this == MAX || this == DECIMAL_MAX || this == DECIMAL_MIN){
                set.add(VALUE)
            }
            if (validatorsTypes.contains(DATE_VALIDATORS_TYPE)){
                set.add(CHECK_SECONDS)
            }
            return set
        }

        override fun toString(): String {
            return value
        }

        companion object {
            @JvmStatic
            fun fromString(value: String) = values().find { it.value == value }

            @JvmStatic
            fun values(type:ValidatorsType):Array<ValidatorTypes> {
                val list  = mutableListOf<ValidatorTypes> ()
                ValidatorTypes.values().forEach {
                    if (it == CUSTOM_VALIDATOR || it.validatorsTypes.contains(type) || it.validatorsTypes.contains(BASE_VALIDATOR_TYPE)){
                        list.add(it)
                    }
                }
                return list.toTypedArray()
            }

        }
    }




    /**
     * Declared var so the type setter can replace the wrapped element when the validator kind
     * changes.
     */
    override var valueModel: ValidatorElement = valueModel;

    /**
     * The only delegate here that is given an explicit key string.
     */
    var clazz: String? by StringPropertyDelegate("class")

    var message: String? by StringPropertyDelegate()

    var min: String? by StringPropertyDelegate()

    var max: String? by StringPropertyDelegate()

    var value: String? by StringPropertyDelegate()

    var fraction: String? by StringPropertyDelegate()

    var integer: String? by StringPropertyDelegate()

    var regexp: String? by StringPropertyDelegate()

    var inclusive: Boolean? by BooleanPropertyDelegate()

    var checkSeconds: Boolean? by BooleanPropertyDelegate()

    /**
     * The validator type is the wrapped element's xmlName.
     */
    var type: String?
        get() {
            return valueModel.xmlName
        }
        set(newValue) {
            // The name "validator" requires a CustomValidatorElement, and any other name, null
            // included, requires a plain ValidatorElement. The element is replaced only when its
            // class does not match, and the replacement is built from the new name alone.
            if (ValidatorTypes.CUSTOM_VALIDATOR.value.equals(newValue)){
                if (valueModel !is CustomValidatorElement){
                    valueModel = CustomValidatorElement(newValue)
                }
            }
            else{
                if (valueModel is CustomValidatorElement){
                    valueModel = ValidatorElement(newValue)
                }
            }
            // Runs on every path, so an element that is kept unchanged still takes the new name.
            valueModel.xmlName = newValue
        }

}
