/*
 * Looks up an Android resource id by reflection. It finds the nested class of a given R class by
 * simple name, then reads a static int field from it.
 */
package com.selleto.gtap.utils;

import android.util.Log;

import java.io.Serializable;

public class WidgetUtils implements Serializable {

	public static final String R_CLASS_COLOR = "color";
	public static final String R_CLASS_ATTR = "attr";
	public static final String R_CLASS_LAYOUT = "layout";
	public static final String R_CLASS_STYLE = "style";
	public static final String R_CLASS_ID = "id";
	public static final String R_CLASS_DRAWABLE = "drawable";
	public static final String R_CLASS_string = "string";

	private static final long serialVersionUID = 1L;

	public static int getResourceValueFromRClass(Class<?> Rclass, String idClassName, String idName) {

		Class<?> idClass = null;
		// Names match ignoring case, so "Drawable" also finds R.drawable; the first match wins.
		for (int idClassNumber = 0; idClassNumber < Rclass.getDeclaredClasses().length; idClassNumber++) {
			if (Rclass.getDeclaredClasses()[idClassNumber].getSimpleName().equalsIgnoreCase(idClassName)) {
				idClass = Rclass.getDeclaredClasses()[idClassNumber];
				break;
			}
		}

		int res_id = 0;
		try {
			// If no nested class matched, idClass is null and the NullPointerException is caught
			// like a missing field, so either case logs and returns 0.
			res_id = idClass.getField(idName).getInt(null);
		} catch (Exception e) {
			Log.e("WidgetUtils", "ERRORE, RISORSA [" + idName + "] NON TROVATA", e);
		}
		return res_id;
	}
	
}
