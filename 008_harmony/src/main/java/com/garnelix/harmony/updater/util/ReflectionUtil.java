/*
 * Invokes a method named by strings through reflection and returns its result, or null when
 * anything fails. The three public entry points pick a static call, a call on a fresh instance, or
 * a call on a given instance, and all of them pass to callMethodByType. Each failure is logged
 * through LogUtil under ReflectionUtil and then swallowed, so a null return cannot tell a failure
 * apart from a method that returned null.
 */
package com.garnelix.harmony.updater.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionUtil {

    protected static ReflectionUtil m_Instance = null;

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static ReflectionUtil getInstance()
    {
        if (null == m_Instance) {
            m_Instance = new ReflectionUtil();
        }
        return m_Instance;
    }

    public Object callStaticMethod(String className, String methodName, Class[] types, Object[] params)
    {
        return callMethodByType(true, null, className, methodName, types, params);
    }

    public Object callMethod(String className, String methodName, Class[] types, Object[] params)
    {
        return callMethodByType(false, null, className, methodName, types, params);
    }

    public Object callMethod(Object instance, String className, String methodName, Class[] types, Object[] params)
    {
        return callMethodByType(false, instance, className, methodName, types, params);
    }

    protected Object callMethodByType(boolean isStatic, Object instance, String className, String methodName, Class[] types, Object[] params)
    {
        Object ret = null;

        try {
            // The class is resolved through ReflectionUtil's own class loader, and
            // getDeclaredMethod finds only methods declared directly on that class, not inherited
            // ones.
            Class clazz = ReflectionUtil.class.getClassLoader().loadClass(className);
            Method method = clazz.getDeclaredMethod(methodName, types);
            if (isStatic) {
                // For a static method Method.invoke ignores its target argument, so passing clazz
                // here has no effect.
                ret = method.invoke(clazz, params);
            }
            else {
                if (null == instance) {
                	// Each call builds a new object with the no-argument constructor, so no state
                	// carries over between calls; constructor failures reach the generic Exception
                	// handler.
                	Object object = clazz.newInstance();
                	ret = method.invoke(object, params);
                }
                else {
                	ret = method.invoke(instance, params);
                }
            }
        }
        catch (ClassNotFoundException e) {
            logString("ClassNotFoundException for class: " + className + ", method: " + methodName);
        }
        catch (SecurityException e) {
            logString("SecurityException for class: " + className + ", method: " + methodName);
        }
        catch (NoSuchMethodException e) {
            logString("NoSuchMethodException for class: " + className + ", method: " + methodName);
        }
        catch (IllegalArgumentException e) {
            logString("IllegalArgumentException for class: " + className + ", method: " + methodName);
        }
        catch (IllegalAccessException e) {
            logString("IllegalAccessException for class: " + className + ", method: " + methodName);
        }
        catch (InvocationTargetException e) {
            logString("InvocationTargetException for class: " + className + ", method: " + methodName);
        }
        catch (Exception e) {
            logString("Exception for class: " + className + ", method: " + methodName);
        }

        return ret;
    }

    /**
     * Logging under ReflectionUtil.class means DEBUGTARGET or DEBUGEXCLUDE entries such as
     * "ReflectionUtil" or "updater" control whether these messages are written.
     */
    private void logString(String line)
    {
        LogUtil.logString(ReflectionUtil.class, line);
    }
}
