/*
 * Matches REST method entries from config XML against Java service methods and compares entries
 * with one another. Parsing a REST service looks up the project Service of the same name, wraps
 * each method element, and keeps only those that conform to some method of the service's
 * interface. Conformance compares the name, the parameter count, and each parameter's name and
 * type. Comparing two config entries treats a missing type on either side as a match.
 */
package com.telsaria.studio.backend.rest;

import com.telsaria.studio.backend.dom.restservice.RestMethodElement;
import com.telsaria.studio.backend.model.RestMethod;
import com.telsaria.studio.backend.model.RestMethodParam;
import com.telsaria.studio.backend.model.RestService;
import com.telsaria.studio.backend.model.Service;
import com.telsaria.studio.backend.model.StudioProject;
import com.intellij.lang.jvm.JvmParameter;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class RestServiceParser {
    private final StudioProject studioProject;

    public RestServiceParser(StudioProject studioProject) {
        this.studioProject = studioProject;
    }

    public static RestServiceParser getInstance(Project project){
        return project.getComponent(RestServiceParser.class);
    }

    public List<RestMethod> parseRestMethods(RestService restService) {
        Service service = studioProject.getService(restService.getName());

        // A HashSet collapses entries that are equal under RestMethod equality, and the returned
        // list does not keep config order.
        Set<RestMethod> methods = new HashSet<>();

        PsiMethod[] psiMethods = service.getInterfaceClass().getMethods();
        for (RestMethodElement element : restService.getElement().getMethods()) {
            RestMethod method = new RestMethod(element);
            if (checkMethod(method, psiMethods)) {
                methods.add(method);
            }
        }

        return new ArrayList<>(methods);
    }

    private boolean checkMethod(RestMethod method, PsiMethod[] psiMethods) {
        for (PsiMethod psiMethod : psiMethods) {
            if (isRestMethodConformsPsi(method, psiMethod)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A match needs the same name, the same parameter count, and every config parameter found by
     * name in the PSI parameters. A config parameter with no type matches any type. Otherwise its
     * type must equal the PsiType's canonical text.
     */
    public Boolean isRestMethodConformsPsi(RestMethod method, PsiMethod psiMethod) {
        if (!psiMethod.getName().equals(method.getName())) {
            return false;
        }
        // Needed because the loop below only checks that each config parameter exists: config
        // foo(a) against Java foo(a, b) passes that loop but fails here, 1 against 2.
        if (psiMethod.getParameters().length != method.getParams().size()) {
            return false;
        }
        for (RestMethodParam param : method.getParams()) {
            if (!hasParam(param, psiMethod.getParameters())) {
                return false;
            }
        }
        return true;
    }

    private boolean hasParam(RestMethodParam paramToCheck, JvmParameter[] psiMethodParams) {
        for (JvmParameter psiParam : psiMethodParams) {
            // Objects.equals lets a null name on either side compare without error; a name match
            // with a wrong type keeps scanning the remaining parameters.
            if (Objects.equals(paramToCheck.getName(), psiParam.getName())) {
                // Canonical text is fully qualified, so a config type java.lang.String matches a
                // String parameter but plain String does not; a JVM type that is not a PsiType
                // never matches a typed param.
                if (paramToCheck.getType() == null ||
                        (psiParam.getType() instanceof PsiType &&
                                paramToCheck.getType().equals(((PsiType) psiParam.getType()).getCanonicalText()))) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean areSameMethods(RestMethod methodToCheck, RestMethod method) {
        if (!method.getName().equals(methodToCheck.getName())) {
            return false;
        }
        if (paramsAreEqual(methodToCheck, method)) {
            return true;
        }
        return false;
    }

    private boolean paramsAreEqual(RestMethod methodToCheck, RestMethod method) {
        if (method.getParams().size() != methodToCheck.getParams().size()) {
            return false;
        }
        // Each param of methodToCheck needs a same-named param in method, and a null type on
        // either side matches any type; for example, (a:String, b) equals (b, a) when a is
        // untyped.
        outer: for (RestMethodParam paramToCheck : methodToCheck.getParams()) {
            for (RestMethodParam methodParam : method.getParams()) {
                if (methodParam.getName().equals(paramToCheck.getName()) &&
                        (paramToCheck.getType() == null || methodParam.getType() == null ||
                                paramToCheck.getType().equals(methodParam.getType()))) {
                    continue outer;
                }
            }
            return false;
        }
        return true;
    }
}
