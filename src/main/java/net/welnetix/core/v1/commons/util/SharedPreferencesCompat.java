/*
 * Saves a SharedPreferences.Editor through apply when that method exists and through commit
 * otherwise. The method is looked up once by reflection when the class loads. If the lookup failed
 * or invoking it throws, apply(edit) falls back to commit.
 */
package net.welnetix.core.v1.commons.util;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Utilidades para la compatibilidad de objetos SharedPreferences entre 
 * diferentes versiones
 */
public class SharedPreferencesCompat {
	
	private static final Method sApplyMethod = findApplyMethod();
	
	private static Method findApplyMethod() {
		try {
			Class<SharedPreferences.Editor> cls = SharedPreferences.Editor.class;
			return cls.getMethod("apply");
		} catch (NoSuchMethodException e) {
			
		}
		return null;
	}
	
	public static void apply(SharedPreferences.Editor edit) {
		if (sApplyMethod != null) {
			try {
				sApplyMethod.invoke(edit);
				return;
			} catch (InvocationTargetException e) {
			} catch (IllegalAccessException e) {
			}
		}
		
		edit.commit();
	}
}
