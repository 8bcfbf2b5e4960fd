/*
 * Defines validator kinds and the contexts they may be used in. Each validator lists its allowed
 * contexts in validatorsTypes. values(type) filters on those sets to offer the choices for one
 * context, and fromString maps a textual name back to a validator.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model

import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model.ValidatorModel.ValidatorsType.BASE_VALIDATOR_TYPE
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model.ValidatorModel.ValidatorsType.ENTITY_VALIDATOR_TYPE
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model.ValidatorModel.ValidatorsType.FIELD_VALIDATOR_TYPE
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model.ValidatorModel.ValidatorsType.FIELD_VALIDATOR_WITHOUT_MESSAGE_PROPERTY_TYPE
import java.util.Arrays
import java.util.function.Predicate

class ValidatorModel {
    enum class ValidatorsType {
        BASE_VALIDATOR_TYPE,
        ENTITY_VALIDATOR_TYPE,
        FIELD_VALIDATOR_TYPE,
        FIELD_VALIDATOR_WITHOUT_MESSAGE_PROPERTY_TYPE
    }

    enum class ValidatorTypes {
        CANNOT_BE_NULL,
        LENGTH,
        MIN_MAX,
        NOT_EMPTY,
        NOT_BLANK,
        REGEXP,
        PAST,
        PAST_OR_PRESENT,
        FUTURE,
        FUTURE_OR_PRESENT,
        CUSTOM_VALIDATOR;

        companion object {
            /**
             * Checks constants in declaration order and returns the first match, ignoring case:
             * "MINMAX" yields MIN_MAX. CUSTOM_VALIDATOR is last and accepts every string, so any
             * unrecognized name, such as "email", yields CUSTOM_VALIDATOR rather than null.
             */
            @JvmStatic
            fun fromString(value: String): ValidatorTypes? =
                    Arrays.stream(ValidatorTypes.values())
                            .filter(object : Predicate<ValidatorTypes> {
                                override fun test(type: ValidatorTypes): Boolean =
                                when(type) {
                                    CANNOT_BE_NULL -> value.equals("cannotBeNull", ignoreCase = true)
                                    LENGTH -> value.equals("length", ignoreCase = true)
                                    MIN_MAX -> value.equals("minMax", ignoreCase = true)
                                    NOT_EMPTY -> value.equals("notEmpty", ignoreCase = true)
                                    NOT_BLANK -> value.equals("notBlank", ignoreCase = true)
                                    REGEXP -> value.equals("regexp", ignoreCase = true)

                                    PAST -> value.equals("past", ignoreCase = true)
                                    PAST_OR_PRESENT -> value.equals("pastOrPresent", ignoreCase = true)
                                    FUTURE -> value.equals("future", ignoreCase = true)
                                    FUTURE_OR_PRESENT -> value.toLowerCase().equals("futureOrPresent".toLowerCase())

                                    CUSTOM_VALIDATOR -> true
                                }
                            })
                            .findFirst()
                            .orElse(null)


            /**
             * Overloads the built-in values(). It keeps declaration order and always includes
             * CUSTOM_VALIDATOR. No constant lists BASE_VALIDATOR_TYPE, so that clause matches
             * nothing. FIELD_VALIDATOR_TYPE returns all eleven constants;
             * FIELD_VALIDATOR_WITHOUT_MESSAGE_PROPERTY_TYPE returns only CANNOT_BE_NULL and
             * CUSTOM_VALIDATOR; BASE_VALIDATOR_TYPE returns only CUSTOM_VALIDATOR.
             */
            @JvmStatic
            fun values ( type: ValidatorsType): Array<ValidatorTypes> =
                    ValidatorTypes.values()
                            .filter { validatorTypes ->
                                validatorTypes == CUSTOM_VALIDATOR
                                        || validatorTypes.validatorsTypes.contains(type)
                                        || validatorTypes.validatorsTypes.contains(BASE_VALIDATOR_TYPE)
                            }
                            .toTypedArray()
        }

        /**
         * Computed on each read by an exhaustive when, so a new constant will not compile until it
         * is given a set here.
         */
        val validatorsTypes: Set<ValidatorsType>
            get() = when (this) {
                CANNOT_BE_NULL,
                CUSTOM_VALIDATOR -> {
                    setOf(ENTITY_VALIDATOR_TYPE, FIELD_VALIDATOR_TYPE, FIELD_VALIDATOR_WITHOUT_MESSAGE_PROPERTY_TYPE)
                }
                // These apply to entities and ordinary fields but not to fields without a message
                // property.
                LENGTH,
                NOT_EMPTY,
                NOT_BLANK,
                PAST,
                PAST_OR_PRESENT,
                FUTURE,
                FUTURE_OR_PRESENT -> {
                    setOf(ENTITY_VALIDATOR_TYPE, FIELD_VALIDATOR_TYPE)
                }
                // Only ordinary fields accept these, so they are absent from the entity and
                // message-less field lists.
                MIN_MAX,
                REGEXP -> {
                    setOf(FIELD_VALIDATOR_TYPE)
                }
            }
    }
}
