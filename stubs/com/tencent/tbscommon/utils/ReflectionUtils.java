// Stand-in for the host browser core's reflection helper: calls a static method through a class loader.
package com.tencent.tbscommon.utils;

import java.lang.reflect.Method;

public class ReflectionUtils {
    public static Object invokeStaticMethod(boolean accessible, ClassLoader loader, String className,
                                            String methodName, Class[] argTypes, Object[] args) {
        try {
            Method method = Class.forName(className, true, loader).getDeclaredMethod(methodName, argTypes);
            method.setAccessible(accessible);
            return method.invoke(null, args);
        } catch (Throwable e) {
            return null;
        }
    }
}
