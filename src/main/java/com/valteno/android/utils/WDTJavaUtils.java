package com.valteno.android.utils;

import android.os.Parcel;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
* Numerous class methods to assist in handling of built-in Java classes, interfaces.
*/
public final class WDTJavaUtils
{
    /**
     * Names that do not start with "com." are treated as the name of a string resource holding the
     * class name. A fully qualified name in any other package, such as "java.lang.String", is
     * therefore looked up as a resource instead of being used directly.
     */
    public static String getFullyQualifiedClassName(String inClassName)
    {
        String className = inClassName;

        // If the class name doesn't look fully-qualified, assume that it's defined as
        // a resource string that specifies the class name
        if(!inClassName.startsWith("com."))
            className = WDTResourceUtils.getStringByName(className);

        return className;
    }

    /**
    Gets the class object corresponding to the given string class name. If the name doesn't detect as a
    fully-qualified name, the method looks up a string resource with that name holding the class name.
    Java then attempts to find the corresponding class.

    @param inClassName Fully-qualified class name or name of the string resource that can be looked up.
    @return A Class object matching the name or retrieved from the string resource that was looked up, otherwise null.
    */
    public static Class<?> classForName(String inClassName)
    {
        String realClassName = getFullyQualifiedClassName(inClassName);

        Class<?> classObj = null;
        try
        {
            // Class.forName also initializes the class, running its static initializers. A missing
            // class is swallowed and reported as null.
            classObj = Class.forName(realClassName);
        }
        catch(ClassNotFoundException e)
        {

        }

        return classObj;
    }

    /**
    Gets the class object of an object.

    @param inObj The object whose class will be retrieved.
    @return Class object of inObj, or null if inObj is null.
    */
    public static Class<?> classForObject(Object inObj)
    {
        return (inObj == null) ? null : inObj.getClass();
    }

    /**
    Gets the string name of the given object's class.

    @param inObj The object whose class will be queried.
    @return Class name of the object's class.
    */
    public static String classNameForObject(Object inObj)
    {
        return (inObj == null) ? null : inObj.getClass().getName();
    }
    
    /**
    Gets a Constructor reference for the class having the given name and constructor parameter types.
    An eg of a constructor signature might be Constructor(String,int,boolean).
    If any of the arguments are weird, you'll get null back.

    @param inClassName Name of the class for which a Constructor will be searched.
    @param inConstructorTypes Array... of parameter argument datatypes, ex: new Class<?>[]{String.class, int.class, boolean.class}.
    @return Constructor object matching the class name and constructor parameter types if successful, otherwise null.
    */
    public static Constructor<?> constructorForClass(String inClassName, Class<?>... inConstructorTypes)
    {
        Constructor<?> classConstructor = null;

        Class<?> clsObj = classForName(inClassName);
        if(clsObj != null)
        {
            try
            {
                // getConstructor finds only public constructors declared by the class, and
                // parameter types must match exactly: int.class and Integer.class are different
                // signatures.
                classConstructor = clsObj.getConstructor(inConstructorTypes);
            }
            catch(NoSuchMethodException e)
            {

            }
        }

        return classConstructor;
    }

    /**
    Gets a Constructor reference for a specific class object having the given constructor
    parameter types. An eg of a constructor signature might be Constructor(String,int,boolean).
    If any of the arguments are weird, you'll get null back.

    @param inClassObj Class object whose constructor will be looked up.
    @param inConstructorTypes Array... of parameter argument datatypes, ex: new Class<?>[]{String.class, int.class, boolean.class}.
    @return Constructor object matching the class and constructor parameter types if successful, otherwise null.
    */
    public static Constructor<?> constructorForClass(Class<?> inClassObj, Class<?>... inConstructorTypes)
    {
        Constructor<?> classConstructor = null;

        if(inClassObj != null)
        {
            try
            {
                classConstructor = inClassObj.getConstructor(inConstructorTypes);
            }
            catch(NoSuchMethodException e)
            {

            }
        }

        return classConstructor;
    }

    /**
    Gets a Constructor reference for the class having the given name and no constructor parameters,
    i.e. a default constructor.

    @param inClassName Name of the class whose default constructor is being requested.
    @return Constructor object matching the class name with a default constructor, otherwise returns null.
    */
    public static Constructor<?> defaultConstructorForClass(String inClassName)
    {
        Constructor<?> classConstructor = null;

        Class<?> clsObj = classForName(inClassName);
        if(clsObj != null)
        {
            try
            {
                // Only a public no-argument constructor qualifies.
                classConstructor = clsObj.getConstructor();
            }
            catch(NoSuchMethodException e)
            {

            }
        }

        return classConstructor;
    }

    /**
    Gets a Constructor reference for the given class object having no constructor parameters,
    i.e. a default constructor.
    
    @param inClassObj Class object whose default constructor is being requested.
    @return Constructor object of the class with a default constructor, otherwise returns null.
    */
    public static Constructor<?> defaultConstructorForClass(Class<?> inClassObj)
    {
        Constructor<?> classConstructor = null;

        if(inClassObj != null)
        {
            try
            {
                classConstructor = inClassObj.getConstructor();
            }
            catch(NoSuchMethodException e)
            {

            }
        }

        return classConstructor;
    }

    /**
    Constructs an object from a parameter-taking constructor, e.g. retrieved from
    WDTJavaUtils.constructorForClass.
    <p>
    Use Object types for the parameters such as Boolean for boolean values or Double for double values.

    @param inClassConstructor Constructor of a class to be initialized.
    @param inConstructorParams Array... of Object objects to be passed into the Constructor when initializing.
    @return An instance of the class corresponding to inClassConstructor, constructed with inConstructorParams as the user-defined parameters; returns null if the object could not be constructed (null Constructor, parameter mismatches, etc.).
    */
    public static Object constructObject(Constructor<?> inClassConstructor, Object... inConstructorParams)
    {
        Object constructedObject = null;

        if(inClassConstructor != null)
        {
            try
            {
                // Primitive parameters accept their wrapper objects, which are unboxed. Any
                // failure, including an exception thrown by the constructor itself (wrapped in
                // InvocationTargetException), is printed and yields null.
                constructedObject = inClassConstructor.newInstance(inConstructorParams);
            }
            catch(InstantiationException e)
            {
                e.printStackTrace();
            }
            catch(IllegalAccessException e)
            {
                e.printStackTrace();
            }
            catch(IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            catch(InvocationTargetException e)
            {
                e.printStackTrace();
            }
        }

        return constructedObject;
    }

    /**
    Constructs an object, given a class having no constructor parameters, i.e. default constructor.
    If the class could not be constructed using no parameters, null is returned.
    If parameters need to be given, use WDTJavaUtils.constructorForClass with the parameter types
    together with WDTJavaUtils.constructObject.

    @param inClassName Class name of the object to be instantiated.
    @return An instance of the class corresponding to inClassName, constructed with no user-defined parameters, otherwise null.
    */
    public static Object constructDefaultObject(String inClassName)
    {
        Object constructedObject = null;

        Constructor<?> defaultConstructor = defaultConstructorForClass(inClassName);
        if(defaultConstructor != null)
        {
            try
            {
                // A null argument array is accepted for a zero-parameter constructor and treated
                // as no arguments.
                constructedObject = defaultConstructor.newInstance((Object[])null);
            }
            catch(InstantiationException e)
            {
                e.printStackTrace();
                constructedObject = null;
            }
            catch(IllegalAccessException e)
            {
                e.printStackTrace();
                constructedObject = null;
            }
            catch(IllegalArgumentException e)
            {
                e.printStackTrace();
                constructedObject = null;
            }
            catch(InvocationTargetException e)
            {
                e.printStackTrace();
                constructedObject = null;
            }
        }

        return constructedObject;
    }

    public interface WDTEqualsCallback
    {
        boolean equalsObject(Object inOther);
    }
    
    /**
    Compares two objects for equality if both objects are instances of the given class and other
    criteria are satisfied (indicated by the WDTEqualsCallback). The following conditions are checked:
    <pre>
      1) The reference addresses inThis and inOther are the same (shallow copy).
      2) The reference addresses inThis and inOther are NOT the same, inOther is an instance of inClass,
         and the equality delegate indicates that inOther has the same content as inThis.
    </pre>
    
    @param inThis Original object, usually "this" when used in a custom equals: method.
    @param inOther Object to be compared.
    @param inClass Class in which inOther is tested to belong.
    @param inEqualsCallback Callback passed in, implemented by the class overriding equals:.
    @return Returns true if the objects are considered equivalent, otherwise false.
    */
    public static boolean genericEquals(Object inThis, Object inOther, Class<?> inClass, WDTEqualsCallback inEqualsCallback)
    {
        boolean areObjectsEqual = false;
        
        // Identical references are equal without consulting the callback, including when both are
        // null.
        if(inThis == inOther)
            areObjectsEqual = true;
        else
        {
            // A null inOther, an object that is not an inClass instance, or a missing callback all
            // give false. inClass must be non-null once this branch is reached.
            if(inOther != null && inClass.isInstance(inOther) && inEqualsCallback != null)
                areObjectsEqual = inEqualsCallback.equalsObject(inOther);
        }
        
        return areObjectsEqual;
    }

    /**
    Checks a class object for an existence of a method.

    @param inClassObj Class object under test.
    @param inMethodName Name of the method.
    @param inMethodParams Array... of Class arguments specifying parameters and types of the method.
    @return true if the method exists in the class, otherwise false.
    */
    public static boolean hasMethod(Class<?> inClassObj, String inMethodName, Class<?>... inMethodParams)
    {
        return getMethod(inClassObj, inMethodName, inMethodParams) != null;
    }

    /**
    Checks an object for an existence of a method.

    @param inObject Object whose class will be checked for the method.
    @param inMethodName Name of the method.
    @param inMethodParams Array... of Class arguments specifying parameters and types of the method.
    @return true if the object's class contains the method, otherwise false.
    */
    public static boolean hasMethod(Object inObject, String inMethodName, Class<?>... inMethodParams)
    {
        // inObject must be non-null.
        return hasMethod(inObject.getClass(), inMethodName, inMethodParams);
    }

    /**
    Creates a hook to a class' method.

    @param inClassObj Class declaring the method.
    @param inMethodName Name of the method to be hooked.
    @param inMethodParams Array... of Class arguments specifying parameters and types of the method.
    @return Method handle to be used with WDTJavaUtils.invokeMethod, or null if the method isn't declared.
    */
    public static Method getMethod(Class<?> inClassObj, String inMethodName, Class<?>... inMethodParams)
    {
        Method methodObj = null;

        try
        {
            // getDeclaredMethod sees only methods declared by this exact class, at any access
            // level, and not inherited ones. A method defined only in a superclass yields null
            // here, and hasMethod returns false.
            methodObj = inClassObj.getDeclaredMethod(inMethodName, inMethodParams);
        }
        catch(NoSuchMethodException e)
        {

        }

        return methodObj;
    }

    /**
    Creates a hook to an object's method.

    @param inObject Object whose class declares the method.
    @param inMethodName Name of the method to be hooked.
    @param inMethodParams Array... of Class arguments specifying parameters and types of the method.
    @return Method handle to be used with WDTJavaUtils.invokeMethod, or null if the method isn't declared.
    */
    public static Method getMethod(Object inObject, String inMethodName, Class<?>... inMethodParams)
    {
        // inObject must be non-null.
        return getMethod(inObject.getClass(), inMethodName, inMethodParams);
    }

    /**
    Attempts to perform a method hook with the given target.

    @param inMethod Method handle associated with the method to be invoked
    @param inReceiver Object having the method to be invoked.
    @param inMethodArgs Array... of Object arguments to be passed into the method.
    @return Returns the return value (as an Object), if any, of the invoked method otherwise null.
    */
    public static Object invokeMethod(Method inMethod, Object inReceiver, Object... inMethodArgs)
    {
        Object methodReturn = null;
        
        if(inMethod != null)
        {
            try
            {
                // For a static method the receiver is ignored and may be null. Every exception is
                // swallowed, including IllegalAccessException for a non-public method and anything
                // the method throws. A null return therefore cannot be told apart from a void
                // method or a method that returned null.
                methodReturn = inMethod.invoke(inReceiver, inMethodArgs);
            }
            catch(Exception e)
            {

            }
        }

        return methodReturn;
    }

    /**
    Writes a String to the contained output Parcel. When reading the string with readParcelString,
    the value is expected to be equal to the value written.

    @param out Parcel object that the method will write to.
    @param inString String value to be written to the parcel, can be null.
    */
    public static void writeParcelString(Parcel out, String inString)
    {
        // null is stored as the literal string "null", which readParcelString turns back into
        // null. A real "null" string also reads back as null.
        String stringValue = (inString == null) ? "null" : inString;
        out.writeString(stringValue);
    }

    /**
    Reads a String from the available input Parcel.

    @param in Parcel object containing String information to be parsed.
    @return A String object based on the contents of the Parcel being read.
    */
    public static String readParcelString(Parcel in)
    {
        String parcelString = in.readString();
        // The parcel must hold a value written by writeParcelString at this position. Reading in a
        // different order than writing misaligns every later value.
        return parcelString.equals("null") ? null : parcelString;
    }
}
