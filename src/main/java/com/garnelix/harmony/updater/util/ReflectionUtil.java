package com.garnelix.harmony.updater.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The ReflectionUtil class defines utility function for calling specific method by Java reflection.
 */

public class ReflectionUtil
{
  /**
   * This is the lazily created shared instance, but the constructor is public, so other instances
   * can still exist.
   */
  protected static ReflectionUtil m_Instance = null;
  
  /**
   * Public constructor.
   */
  
  public ReflectionUtil()
  {
    super();
  }
  
  /**
   * Get the singleton of ReflectionUtil class
   * @return ReflectionUtil instance.
   */
  
  public static ReflectionUtil getInstance()
  {
    if(null == m_Instance)
      m_Instance = new ReflectionUtil();
    return m_Instance;
  }
  
  /**
   * Call static method in specific class.
   * @param className - full class name, including package name.
   * @param methodName - method name.
   * @param types - types of parameters.
   * @param params - array of parameters.
   * @return object returned by specific class and method.
   */
  
  public Object callStaticMethod(String className, String methodName, Class types[], Object params[])
  {
    return callMethodByType(true, null, className, methodName, types, params);
  }
  
  /**
   * Call non-static method in specific class. This function constructs one instance
   * of the specific class first, using its default constructor.
   * @param className - full class name, including package name.
   * @param methodName - method name.
   * @param types - types of parameters.
   * @param params - array of parameters.
   * @return object returned by specific class and method.
   */

  public Object callMethod(String className, String methodName, Class types[], Object params[])
  {
    return callMethodByType(false, null, className, methodName, types, params);
  }

  /**
   * Call non-static method in specific class by specific class instance.
   * @param instance - class instance.
   * @param className - full class name, including package name.
   * @param methodName - method name.
   * @param types - types of parameters.
   * @param params - array of parameters.
   * @return object returned by specific class and method.
   */
  
  public Object callMethod(Object instance, String className, String methodName, Class types[], Object params[])
  {
    return callMethodByType(false, instance, className, methodName, types, params);
  }
  
  protected Object callMethodByType(boolean isStatic, Object instance, String className, String methodName, Class types[], Object params[])
  {
    Object ret = null;
    try
    {
      // Loading uses ReflectionUtil's own class loader, so className must be fully qualified and
      // visible to that loader.
      Class clazz = ReflectionUtil.class.getClassLoader().loadClass(className);
      // getDeclaredMethod finds only methods declared directly in that class, not inherited ones,
      // and types must match the parameter types exactly.
      Method method = clazz.getDeclaredMethod(methodName, types);
      if(isStatic)
        ret = method.invoke(clazz, params);
      else if(null == instance)
        ret = method.invoke(clazz.newInstance(), params);
      else
        ret = method.invoke(instance, params);
    }
    catch (ClassNotFoundException e)
    {
      logString("ClassNotFoundException for class: " + className + ", method: " + methodName);
    }
    catch (SecurityException e)
    {
      logString("SecurityException for class: " + className + ", method: " + methodName);
    }
    catch (NoSuchMethodException e)
    {
      logString("NoSuchMethodException for class: " + className + ", method: " + methodName);
    }
    catch (IllegalArgumentException e)
    {
      logString("IllegalArgumentException for class: " + className + ", method: " + methodName);
    }
    catch (IllegalAccessException e)
    {
      logString("IllegalAccessException for class: " + className + ", method: " + methodName);
    }
    catch (InvocationTargetException e)
    {
      // An exception thrown by the target method arrives wrapped here.
      logString("InvocationTargetException for class: " + className + ", method: " + methodName);
    }
    catch(Exception e)
    {
      // This branch also covers instantiation failures from newInstance.
      logString("Exception for class: " + className + ", method: " + methodName);
    }
    // Every failure is logged and returns null, so it cannot be told apart from a void method or
    // one returning null.
    return ret;
  }
  
  private void logString(String line)
  {
    LogUtil.logString(ReflectionUtil.class, line);
  }

}
