package com.me.apm.advancedsearch.service;

import com.adventnet.appmanager.logging.AMLog;
import com.me.apm.advancedsearch.model.FilterComponentProperty;
import com.me.apm.advancedsearch.model.SearchCriteria;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Service class to handle custom functions for advanced search exclusively.
 * This class provides a way to invoke custom functions with error handling,
 * methodSignature validation, and caching of the loaded classes and methods.
 */
public class SearchCustomFunctionService {

    /**
     * Cache for loaded custom function methods to improve performance
     */
    private static final ConcurrentMap<String, Method> METHOD_CACHE = new ConcurrentHashMap<>();

    /**
     * Cache for loaded custom function classes to improve performance
     */
    private static final ConcurrentMap<String, Class<?>> CLASS_CACHE = new ConcurrentHashMap<>();

    /**
     * Checks if a FilterComponentProperty has a custom function defined.
     * It is based on whether the customFunction field is non-null and not empty.
     *
     * @param property the FilterComponentProperty to check
     * @return true if a custom function is defined, false otherwise
     */
    public static boolean hasCustomFunction(FilterComponentProperty property) {
        // Whitespace-only names count as no function. A null property is not handled here and
        // fails on the first getter.
        return property.getCustomFunction() != null && !property.getCustomFunction().trim().isEmpty();
    }

    /**
     * Invokes the custom function named in the FilterComponentProperty from SearchCustomFunctions.
     * The custom function is expected to be a static method with the signature:
     * public static String methodName(FilterComponentProperty, SearchCriteria, String)
     * @param property the FilterComponentProperty containing the custom function name
     * @param criteria the SearchCriteria to be passed to the custom function
     * @param tableName the table name to be used in the custom function
     * @return the result of the custom function invocation as a String, which represent the filter condition
     * @throws Exception if any error occurs during the invocation
     */
    public static String invokeCustomFunction(FilterComponentProperty property, SearchCriteria criteria, String tableName) throws Exception {
        String customFunction = property.getCustomFunction();
        // This path always resolves against this fixed class, whatever customFunctionClass the
        // property carries. Only public static methods of SearchCustomFunctions can be reached.
        String customFunctionClass = "com.me.apm.advancedsearch.service.SearchCustomFunctions";

        // Checked before the try so this message reaches the caller without the "execution failed"
        // wrapper.
        if (customFunction == null || customFunction.trim().isEmpty()) {
            throw new Exception("Custom function name is not specified");
        }

        try {
            // Get or load the target method
            String cacheKey = customFunctionClass + "." + customFunction;
            // The get and put are not atomic. Concurrent first calls may each load the method, and
            // the later put stores an equivalent Method.
            Method method = METHOD_CACHE.get(cacheKey);

            if (method == null) {
                method = loadCustomFunctionMethod(customFunctionClass, customFunction);
                // Only successful loads are cached. A missing or non-static method throws before
                // the put, so it is looked up again on every call.
                METHOD_CACHE.put(cacheKey, method);
            }

            // Invoke the custom function (should be static method)
            Object result = method.invoke(null, property, criteria, tableName);

            // Rejecting null guarantees callers a non-null condition string. A custom function
            // that returns null on purpose therefore surfaces as a failure.
            if (result == null) {
                throw new Exception("Custom function returned null result");
            }

            String filterCondition = result.toString();

            AMLog.debug("SearchCustomFunctionService::invokeCustomFunction::Custom function '" + customFunction + "' executed successfully");
            AMLog.debug("SearchCustomFunctionService::invokeCustomFunction::Custom function result: " + filterCondition);

            return filterCondition;

        } catch (Exception e) {
            // Everything thrown above arrives here, including the null-result check. An exception
            // thrown inside the custom function comes wrapped by Method.invoke in
            // InvocationTargetException, with the original as its cause.
            AMLog.debug("SearchCustomFunctionService::invokeCustomFunction::Error invoking custom function '" + customFunction + "': " + e.getMessage(), e);
            AMLog.debug("SearchCustomFunctionService::invokeCustomFunction::Custom function invocation failed", e);
            throw new Exception("Custom function execution failed: " + e.getMessage(), e);
        }
    }

    /**
     * Loads a custom function method from a class with proper validation
     *
     * @param className  the class containing the custom function
     * @param methodName the method name
     * @return the Method object representing the custom function
     * @throws Exception if the class or method cannot be found or is not static
     */
    private static Method loadCustomFunctionMethod(String className, String methodName) throws Exception {
        try {
            // Classes are cached by name independently of methods, so validation and invocation
            // share loaded classes.
            Class<?> clazz = CLASS_CACHE.get(className);
            if (clazz == null) {
                clazz = Class.forName(className);
                CLASS_CACHE.put(className, clazz);
            }
            // Expected method signature: public static String methodName(FilterComponentProperty, SearchCriteria, String)
            Method method = clazz.getMethod(methodName,FilterComponentProperty.class,SearchCriteria.class, String.class);

            // Validate method is static
            int modifiers = method.getModifiers();
            // Invocation passes a null target, which works only for static methods.
            if (!Modifier.isStatic(modifiers)) {
                throw new Exception("Custom function method must be static: " + methodName);
            }

            return method;
        } catch (ClassNotFoundException e) {
            throw new Exception("Custom function class not found: " + className, e);
        } catch (NoSuchMethodException e) {
            throw new Exception("Custom function method not found: " + methodName + " with signature (FilterComponentProperty, SearchCriteria, String)", e);
        }
    }

    /**
     * Validates that a custom function definition is correct and accessible
     * Checks class existence and method signature validity when a custom function class is given.
     * @param property the FilterComponentProperty to validate
     * @throws Exception if the custom function definition is invalid or inaccessible
     */
    public static void validateCustomFunction(FilterComponentProperty property) throws Exception {
        // Properties without a custom function are valid by definition.
        if (!hasCustomFunction(property)) {
            return;
        }
        String customFunction = property.getCustomFunction();
        String  customFunctionClass = property.getCustomFunctionClass();
        // With no class named on the property there is nothing to check, and validation passes
        // silently.
        if (customFunctionClass == null || customFunctionClass.trim().isEmpty()) {
            return;
        }

        try {
            // This loads but does not populate METHOD_CACHE.
            loadCustomFunctionMethod(customFunctionClass, customFunction);
            AMLog.debug("SearchCustomFunctionService::validateCustomFunction::Custom function validation successful: " + customFunction);
        } catch (Exception e) {
            throw new Exception("Custom function validation failed for '" + customFunction + "': " + e.getMessage(), e);
        }
    }

    /**
     * Clears the custom function cache to free up memory.
     * So that if custom function are modified at runtime changes can be reflected.
     * without restarting the server.
     */
    public static void clearCache() {
        // After clearing, the next invocation repeats Class.forName and getMethod.
        METHOD_CACHE.clear();
        CLASS_CACHE.clear();
        AMLog.debug("SearchCustomFunctionService::clearCache::Custom function caches cleared");
    }
}
