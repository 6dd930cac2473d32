package com.pelvaro.client.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;

public final class ReflectionUtilities
{
  private ReflectionUtilities()
  {
  }


  /**
   * Create method descriptor for given method arguments. notes:
   *  - ignore return type, as it is not used in getMethod
   *  - use Method class internal naming for primitive types and arrays
   * Mapping from Class object to Method descriptor encoding for
   * parameter types that the method accepts.
   */
  private static String getMethodDescriptorWithoutReturnDescriptor(Class[] methodParams) {
    // This builds the parameter part of a cache key. For example, {int.class, String[].class,
    // Object.class} gives "(I[Ljava.lang.String;Ljava.lang.Object;)", with dotted names as
    // returned by Class.getName. A null element throws NullPointerException at isPrimitive.
    int length;

    /* first, unified methodParams handling to avoid null problems */
    if (methodParams == null) {
      length = 0;
    } else {
      length = methodParams.length;
    }

    // A null array and an empty array produce the same key, so the caches treat them alike.
    if (length == 0) {
      return "()";

    } else {
      /* methodParams not null */
      StringBuffer sb = new StringBuffer("(");
      for(int i=0;i<length;i++) {
        Class c = methodParams[i];
        if (c.isPrimitive()) {
          if(c == boolean.class) {
            sb.append("Z");
          } else if(c == byte.class) {
            sb.append("B");
          } else if(c == short.class) {
            sb.append("S");
          } else if(c == int.class) {
            sb.append("I");
          } else if(c == long.class) {
            sb.append("J");
          } else if(c == char.class) {
            sb.append("C");
          } else if(c == float.class) {
            sb.append("F");
          } else if(c == double.class) {
            sb.append("D");
          } else {
            throw new IllegalStateException("Unknown primitive type: " + c);
          }
        } else if(c.isArray()) {
          sb.append(c.getName());
        } else {
          sb.append("L");
          sb.append(c.getName());
          sb.append(";");
        }
      }
      sb.append(")");
      return sb.toString();
    }
  }

  /**
   * Signature to class map. Fill in all precomputed primitive types. Rest will added
   * to this map lazily if requested.
   */
  private static HashMap classes = new HashMap();

  static {
    // Class.forName cannot load primitive types, so their descriptor letters are preloaded.
    // loadClass("I") therefore returns int.class.
    classes.put("Z", boolean.class);
    classes.put("B", byte.class);
    classes.put("S", short.class);
    classes.put("I", int.class);
    classes.put("J", long.class);
    classes.put("C", char.class);
    classes.put("F", float.class);
    classes.put("D", double.class);
  }

  public static Class loadClass(String name) throws ClassNotFoundException {
    Class c = null;
    // A failed load throws before put, so failures are not cached and a later call retries.
    if(!classes.containsKey(name)) {
      try {
        c = Class.forName(name);
      } catch (ClassNotFoundException ne) {
        throw ne;
      } catch (java.lang.ClassFormatError ce) {
        ClassNotFoundException cnfe = new ClassNotFoundException(ce.toString());
        initExceptionCause(cnfe, ce);
        throw cnfe;
      }
      classes.put(name, c);
    } else {
      c = (Class) classes.get(name);
    }
    if(c == null) {
      // this exception was handled earlier
      throw new ClassNotFoundException("Could not load class " + name + " earlier");
    }
    return c;
  }

  /**
   * Instead of throwing, this returns null when the class cannot be found or when any LinkageError
   * occurs.
   */
  public static Class getClass(String className) {
    Class c = null;

    try
    {
      c = loadClass(className);
    }
    catch (ClassNotFoundException ex1)
    {
    }
    catch (LinkageError ex2)
    {
    }

    return c;
  }


  /**
   * Method cache per class, keyed by method name and parameter descriptor.
   */
  private static HashMap classToMethods = new HashMap();

  /**
   * The cache is keyed by class and then by name plus parameter descriptor. It is shared with
   * getMethod, so a null entry cached there makes this method throw NoSuchMethodException without
   * retrying. A NoSuchMethodException from Class.getMethod propagates before put and is not
   * cached.
   */
  public static final Method loadMethod(Class c, String methodName,
                                        Class[] methodParams)
                                            throws NoSuchMethodException {
    Method m = null;
    HashMap methods;
    SecurityException secEx = null;

    if(!classToMethods.containsKey(c)) {
      methods = new HashMap();
      classToMethods.put(c, methods);
    } else {
      methods = (HashMap) classToMethods.get(c);
    }

    // The return type is left out because Class.getMethod cannot select on it.
    String methodAndDescriptor = methodName + getMethodDescriptorWithoutReturnDescriptor(methodParams);

    if(!methods.containsKey(methodAndDescriptor)) {
      m = null;
      try {
        // Class.getMethod finds only public methods, including inherited ones.
        m = c.getMethod(methodName, methodParams);
      } catch (SecurityException se) {
        // we don't expect that this exception would be thrown
        secEx = se;
      }
      // After a SecurityException the null entry is still cached. The exception is thrown only on
      // this call, and later calls throw NoSuchMethodException instead.
      methods.put(methodAndDescriptor, m);
    } else {
      m = (Method) methods.get(methodAndDescriptor);
    }

    if(m != null) {
      return m;
    } else {
      if(secEx != null) {
        throw secEx;
      } else {
        throw new NoSuchMethodException("Could not load method " + methodAndDescriptor + " earlier");
      }
    }
  }

  /**
   * Looks up a public method, caching the result.
   *
   *
   * @param c
   * @param methodName
   * @param methodParams
   * @return Method or null if not found.
   */
  public static final Method getMethod(Class c, String methodName,
                                       Class[] methodParams) {
    // A null class yields null. A missing method is cached as null, so later lookups return null
    // without asking the class again.
    Method m = null;

    if (c == null) {
      return m;
    } else {
      HashMap methods;
      SecurityException secEx = null;

      if(!classToMethods.containsKey(c)) {
        methods = new HashMap();
        classToMethods.put(c, methods);
      } else {
        methods = (HashMap) classToMethods.get(c);
      }

      String methodAndDescriptor = methodName +
                                   getMethodDescriptorWithoutReturnDescriptor(methodParams);

      if(!methods.containsKey(methodAndDescriptor)) {
        m = null;
        try {
          m = c.getMethod(methodName, methodParams);
        } catch(NoSuchMethodException e) {
          // don't throw it; a null entry is cached
        } catch (SecurityException se) {
          // we don't expect that this exception would be thrown
          // store to the cache
          secEx = se;
        }
        methods.put(methodAndDescriptor, m);
      } else {
        m = (Method) methods.get(methodAndDescriptor);
      }

      // The SecurityException reaches only the first caller. Because null has been cached, later
      // calls return null.
      if(secEx != null) {
        throw secEx;
      }
    }

    return m;
  }

  public static Method getMethod(String className, String methodName,
                                 String[] methodParams) {
    // A class name that cannot be loaded becomes null here and in the parameter array.
    Class c = getClass(className);
    if(methodParams == null) methodParams = new String[0];
    int length = methodParams.length;
    Class[] methodParamsClasses = new Class[length];
    for(int i=0;i<length;i++) {
      methodParamsClasses[i] = getClass(methodParams[i]);
      if(methodParamsClasses[i] == null) return null;
    }

    return getMethod(c, methodName, methodParamsClasses);
  }

  private static HashMap classToConstructors = new HashMap();

  /**
   * A SecurityException is swallowed and cached as null, which surfaces as NoSuchMethodException.
   * A NoSuchMethodException from getConstructor propagates and is not cached.
   */
  public static final Constructor loadConstructor(Class c,
                                                  Class[] constructorParams)
                                                      throws NoSuchMethodException {
    Constructor cons = null;
    HashMap constructors;

    if(!classToConstructors.containsKey(c)) {
      constructors = new HashMap();
      classToConstructors.put(c, constructors);
    } else {
      constructors = (HashMap) classToConstructors.get(c);
    }

    /* use constant "<init>" for constructor method name */
    String constructorAndDescriptor = "<init>" +
                                      getMethodDescriptorWithoutReturnDescriptor(constructorParams);

    if(!constructors.containsKey(constructorAndDescriptor)) {
      cons = null;
      try {
        cons = c.getConstructor(constructorParams);
      } catch (SecurityException e) {
        // ignore it
      }

      constructors.put(constructorAndDescriptor, cons);
    } else {
      cons = (Constructor) constructors.get(constructorAndDescriptor);
    }

    if(cons != null) {
      return cons;
    } else {
      throw new NoSuchMethodException("Could not load constructor " + constructorAndDescriptor + " earlier");
    }
  }

    /**
   * Looks up a public constructor, caching the result.
   *
   *
   * @param c
   * @param constructorParams
   * @return Constructor or null if not found.
   */
  public static final Constructor getConstructor(Class c,
                                                 Class[] constructorParams) {
    // Both failure kinds are cached as null, so a missing constructor is looked up only once per
    // key.
    Constructor cons = null;

    if (c == null) {
      return cons;
    } else {
      HashMap constructors;

      if(!classToConstructors.containsKey(c)) {
        constructors = new HashMap();
        classToConstructors.put(c, constructors);
      } else {
        constructors = (HashMap) classToConstructors.get(c);
      }

      /* use constant "<init>" for constructor method name */
      String constructorAndDescriptor = "<init>" +
                                        getMethodDescriptorWithoutReturnDescriptor(constructorParams);

      if(!constructors.containsKey(constructorAndDescriptor)) {
        cons = null;
        try {
          cons = c.getConstructor(constructorParams);
        } catch(NoSuchMethodException e) {
          // ignore it
        } catch (SecurityException e) {
          // ignore it
        }

        constructors.put(constructorAndDescriptor, cons);
      } else {
        cons = (Constructor) constructors.get(constructorAndDescriptor);
      }
    }

    return cons;
  }

  public static Constructor getConstructor(String className,
                                           String[] constructorParams) {
    Class c = getClass(className);
    if(constructorParams == null) constructorParams = new String[0];
    int length = constructorParams.length;
    Class[] constructorParamsClasses = new Class[length];
    for(int i=0;i<length;i++) {
      constructorParamsClasses[i] = getClass(constructorParams[i]);
    }

    return getConstructor(c, constructorParamsClasses);
  }

  public static final boolean classSupported(String className)
  {
    // On success the class stays cached in the classes map.
    Class c = getClass(className);

    return (c != null);
  }

  public static final boolean methodSupported(Class c, String methodName, Class[] methodParams)
  {
    return getMethod(c, methodName, methodParams) != null;
  }

  public static final boolean methodSupported(String className, String methodName, Class[] methodParams)
  {
    Class c = ReflectionUtilities.getClass(className);

    return methodSupported(c, methodName, methodParams);
  }

  /**
   * Use constant method name for initialization of exception
   * chain. This is allways of type (Throwable t) and returning
   * void.
   */
  public final static void initExceptionCause(Throwable t, Throwable reason) {
    // initCause is looked up reflectively, so on a runtime without it the cause is simply not
    // attached.
    Class c = t.getClass();
    Class throwableClass = getClass("java.lang.Throwable");
    Method m = getMethod(c, "initCause", new Class[] {throwableClass});

    if(m != null) {
      try {
        // Any failure here is ignored, including a cause that was already set. The exception t is
        // still usable without a cause.
        m.invoke(t, reason);
      } catch (Exception e) {
        // the cause is optional
      }
    }
  }

}
