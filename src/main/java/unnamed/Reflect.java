/*
 * Calls methods and reads static fields by name, turning every failure into a logged error and a
 * null result. Both invoke methods look the method up with getDeclaredMethod on the given class
 * only, so inherited methods are not found, and access is not widened, so a non-public method
 * fails. Callers cast the result themselves, and primitive returns arrive boxed.
 */
package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class Reflect {

	public static Object invokeStaticMethod(Class retType, Class cls,
			String methodName, Class[] parameterTypes, Object[] args) {
		// The class is passed as receiver, which Method.invoke ignores for a static method.
		return invokeDeclaredMethod(cls, methodName, parameterTypes, cls, args,
				false);
	}

	public static Object invokeMethod(Class retType, Class cls,
			String methodName, Class[] parameterTypes, Object receiver,
			Object[] args) {
		return invokeDeclaredMethod(cls, methodName, parameterTypes, receiver,
				args, false);
	}

	/**
	 * Null parameterTypes and args stand for a method with no parameters.
	 */
	private static Object invokeDeclaredMethod(Class cls, String methodName,
			Class[] parameterTypes, Object receiver, Object[] args,
			boolean isPublic) {
		Object invoked = null;
		try {
			Method method = cls.getDeclaredMethod(methodName, parameterTypes);
			invoked = method.invoke(receiver, args);
		} catch (SecurityException e) {
			DebugLog.logError(e);
		} catch (NoSuchMethodException e) {
			DebugLog.logError(e);
		} catch (IllegalArgumentException e) {
			DebugLog.logError(e);
		} catch (IllegalAccessException e) {
			DebugLog.logError(e);
		} catch (InvocationTargetException e) {
			DebugLog.logError(e);
		} catch (Exception e) {
			DebugLog.logError(e);
		} catch (Throwable e) {
			DebugLog.logError(e);
		}
		return invoked;
	}

	public static Object getStaticField(Class cls, String fieldName,
			Object object, boolean access) {
		Object value = null;
		try {
			Field field = cls.getDeclaredField(fieldName);
			// With access false a non-public field throws IllegalAccessException; the null
			// receiver below means only static fields can be read, and an instance field also
			// yields null.
			field.setAccessible(access);
			value = field.get(null);
		} catch (SecurityException e) {
			DebugLog.logError(e);
		} catch (NoSuchFieldException e) {
			DebugLog.logError(e);
		} catch (IllegalArgumentException e) {
			DebugLog.logError(e);
		} catch (IllegalAccessException e) {
			DebugLog.logError(e);
		} catch (Throwable e) {
			DebugLog.logError(e);
		}
		return value;

	}

}
