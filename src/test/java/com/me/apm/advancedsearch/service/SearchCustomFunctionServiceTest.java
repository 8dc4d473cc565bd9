/*
 * Checks that SearchCustomFunctionService finds a method by the custom function name with the
 * signature in SIGNATURE, calls it and caches the lookup in METHOD_CACHE. The tests cover a real
 * monitorGroupFilter call, the messages for a blank name, an unknown method and a null result, and
 * the checks hasCustomFunction and validateCustomFunction make.
 */
package com.me.apm.advancedsearch.service;

import com.me.apm.advancedsearch.model.FilterComponentProperty;
import com.me.apm.advancedsearch.model.SearchCriteria;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.*;

import static com.me.apm.advancedsearch.service.SearchCustomFunctionService.*;
import static org.junit.jupiter.api.Assertions.*;

class SearchCustomFunctionServiceTest {

    /**
     * Suffix that every "method not found" message ends with.
     */
    static final String SIGNATURE = " with signature (FilterComponentProperty, SearchCriteria, String)";

    static FilterComponentProperty property(String function, String functionClass) {
        FilterComponentProperty property = new FilterComponentProperty();
        property.setCustomFunction(function);
        property.setCustomFunctionClass(functionClass);
        property.setColumnName("DISPLAYNAME");
        return property;
    }

    static SearchCriteria criteria(Object... values) {
        SearchCriteria criteria = new SearchCriteria();
        criteria.setKey("RESOURCEID");
        criteria.setOperator("=");
        // The list is mutable because the called function replaces the criteria values.
        criteria.setValue(new ArrayList<>(List.of(values)));
        return criteria;
    }

    static String message(FilterComponentProperty property, SearchCriteria criteria) {
        return assertThrows(Exception.class, () -> invokeCustomFunction(property, criteria, "AM_ManagedObject")).getMessage();
    }

    @Test
    void invokesFunctionByNameAndClearsItsCache() throws Exception {
        SearchCriteria criteria = criteria("no such group 920000");
        // The class name "ignored" does not stop the call. No group matches, so the condition has
        // one placeholder and the values become -1.
        assertEquals("AM_ManagedObject.RESOURCEID IN  (?) ", invokeCustomFunction(property("monitorGroupFilter", "ignored"), criteria, "AM_ManagedObject"));
        assertEquals(List.of(-1), criteria.getValue());
        // METHOD_CACHE is private, so reflection is used to see it filled by the call and emptied
        // by clearCache.
        Field cache = SearchCustomFunctionService.class.getDeclaredField("METHOD_CACHE");
        cache.setAccessible(true);
        assertFalse(((Map<?, ?>) cache.get(null)).isEmpty());
        clearCache();
        assertTrue(((Map<?, ?>) cache.get(null)).isEmpty());
    }

    @Test
    void missingNameMethodAndNullResultFailWithTheirMessages() {
        // A blank name fails with a plain message, while failures during the call are wrapped in
        // "Custom function execution failed: ".
        assertEquals("Custom function name is not specified", message(property(" ", null), criteria("g")));
        assertEquals("Custom function execution failed: Custom function method not found: nope" + SIGNATURE, message(property("nope", null), criteria("g")));
        // With no values the function returns null, which is reported as a failure.
        assertEquals("Custom function execution failed: Custom function returned null result", message(property("monitorGroupFilter", null), criteria()));
    }

    @Test
    void hasAndValidateCheckTheNamedClass() throws Exception {
        assertFalse(hasCustomFunction(property(" ", null)));
        // hasCustomFunction looks only at whether the name is blank.
        assertTrue(hasCustomFunction(property("f", null)));
        // Validation passes quietly when the name is blank or no class is given, and checks class
        // and method only when both are present.
        validateCustomFunction(property(" ", "no.Such"));
        validateCustomFunction(property("nope", null));
        validateCustomFunction(property("monitorGroupFilter", SearchCustomFunctions.class.getName()));
        assertEquals("Custom function validation failed for 'monitorGroupFilter': Custom function class not found: no.Such",
                assertThrows(Exception.class, () -> validateCustomFunction(property("monitorGroupFilter", "no.Such"))).getMessage());
        assertEquals("Custom function validation failed for 'nope': Custom function method not found: nope" + SIGNATURE,
                assertThrows(Exception.class, () -> validateCustomFunction(property("nope", SearchCustomFunctions.class.getName()))).getMessage());
    }
}
