package com.selleto.gtap.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Element;

/**
 * Turns an XML property list read with dom4j into plain objects: dict becomes HashMap, array
 * ArrayList, string, date and data String, integer Integer (Long when it does not fit), real
 * Double, and true and false Boolean.
 */
public class PList {

	/**
	 * element may be the plist root, whose first child must then be the dict, or a dict itself.
	 */
	public static HashMap<String, Object> toDictionary(Element element) {
		if (element.getName().equals("plist"))
			element = element.elements().get(0);
		HashMap<String, Object> dict = new HashMap<String, Object>();
		// Children alternate: a key, then its value.
		Iterator<Element> it = element.elementIterator();
		while (it.hasNext()) {
			String key = it.next().getText();
			dict.put(key, toObject(it.next()));
		}
		return dict;
	}

	private static Object toObject(Element e) {
		String name = e.getName();
		if (name.equals("dict"))
			return toDictionary(e);
		if (name.equals("array")) {
			ArrayList<Object> list = new ArrayList<Object>();
			for (Element child : e.elements())
				list.add(toObject(child));
			return list;
		}
		if (name.equals("integer")) {
			long value = Long.parseLong(e.getTextTrim());
			if (value == (int) value)
				return Integer.valueOf((int) value);
			return Long.valueOf(value);
		}
		if (name.equals("real"))
			return Double.valueOf(e.getTextTrim());
		if (name.equals("true") || name.equals("false"))
			return Boolean.valueOf(name);
		return e.getText();
	}

}
