/*
 * Contract for moving enum data between a model and a Java class: modelToPsi writes the model into
 * the class, and getValues reads constant values back.
 */
package com.telsaria.studio.backend.enumd;

import com.telsaria.studio.backend.model.Enum;
import com.telsaria.studio.backend.multilanguage.CubaLanguageService;
import com.intellij.psi.PsiClass;

import java.util.List;

public interface EnumParser extends CubaLanguageService {

    void modelToPsi(PsiClass psiClass, Enum model);

    List<Enum.Value> getValues(PsiClass psiClass);
}
