/*
 * Copies between JSON and plain objects by reflection, matching each field name of a class to the
 * JSON key of the same name. Only boolean, double, int, long and String fields are mapped; fields
 * of other types are left at their defaults when reading and left out when writing. The
 * string-taking methods parse text and hand off to jsonObject2Object or jsonArray2List, and the
 * array reader repeats the per-field mapping inline rather than calling the single-object method.
 * Null or empty input gives null, except jsonArray2List, which returns an empty list.
 */
package com.quadatec.quickvod.util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	public Object jsonObject2Object(JSONObject jObject, Class<?> objClass)
			throws IllegalAccessException, InstantiationException {
		// getDeclaredFields lists only this class's own fields, so fields inherited from a
		// superclass are never filled.
		Field fields[] = objClass.getDeclaredFields();

		if (jObject != null && fields != null && fields.length > 0) {
			// newInstance needs an accessible no-argument constructor; otherwise
			// InstantiationException or IllegalAccessException goes to the caller.
			Object o = objClass.newInstance();
			String fName;
			Class<?> fTypeClass;
			for (Field f : fields) {
				fName = f.getName();
				fTypeClass = f.getType();

				f.setAccessible(true);

				// Missing keys take the opt defaults: false, NaN for double, 0 for int and long,
				// "" for String; e.g. {"id":5} into a class with int id and String name gives id=5
				// and name="".
				if (fTypeClass == boolean.class) {
					f.setBoolean(o, jObject.optBoolean(fName));

				} else if (fTypeClass == double.class) {
					f.setDouble(o, jObject.optDouble(fName));

				} else if (fTypeClass == int.class) {
					f.setInt(o, jObject.optInt(fName));

				} else if (fTypeClass == long.class) {
					f.setLong(o, jObject.optLong(fName));

				} else if (fTypeClass == String.class) {
					f.set(o, jObject.optString(fName));
				}
			}

			return o;
		}

		// Reached when jObject is null or the class declares no fields.
		return null;
	}

	public Object jsonStr2Object(String jsonStr, Class<?> objClass)
			throws JSONException, IllegalAccessException,
			InstantiationException {
		Object o = null;
		// Null or empty text returns null without parsing; malformed text throws JSONException.
		if (jsonStr != null && !jsonStr.equals("")) {
			JSONObject jsonObject = new JSONObject(jsonStr);
			o = this.jsonObject2Object(jsonObject, objClass);
		}
		return o;
	}

	public List<Object> jsonStr2List(String jsonStr, Class<?> objClass)
			throws JSONException, IllegalAccessException,
			InstantiationException {
		List<Object> list = null;
		if (jsonStr != null && !jsonStr.equals("")) {
			// Unlike jsonArray2List, empty input here yields null, not an empty list.
			JSONArray jsonArray = new JSONArray(jsonStr);
			list = this.jsonArray2List(jsonArray, objClass);
		}
		return list;
	}

	public List<Object> jsonArray2List(JSONArray jsonArray, Class<?> objClass)
			throws IllegalAccessException, InstantiationException {
		List<Object> objList = new ArrayList<Object>();

		if (jsonArray != null && jsonArray.length() > 0) {
			Field fields[] = objClass.getDeclaredFields();
			int len = jsonArray.length();
			if (fields != null && fields.length > 0) {
				String fName;
				Class<?> fTypeClass;

				for (int i = 0; i < len; i++) {
					// optJSONObject gives null for elements that are not objects, and those are
					// skipped, so [{"a":1},7] yields a one-item list.
					JSONObject jsonObject = jsonArray.optJSONObject(i);

					// An instance is built for every element, even for the skipped ones, so the
					// no-arg constructor must succeed each time.
					Object object = objClass.newInstance();

					if (jsonObject != null && object != null) {
						for (Field f : fields) {
							fName = f.getName();
							fTypeClass = f.getType();
							f.setAccessible(true);

							if (fTypeClass == boolean.class) {
								f.setBoolean(object,
										jsonObject.optBoolean(fName));

							} else if (fTypeClass == double.class) {
								f.setDouble(object,
										jsonObject.optDouble(fName));

							} else if (fTypeClass == int.class) {
								f.setInt(object, jsonObject.optInt(fName));

							} else if (fTypeClass == long.class) {
								f.setLong(object, jsonObject.optLong(fName));

							} else if (fTypeClass == String.class) {
								f.set(object, jsonObject.optString(fName));
							}
						}

						objList.add(object);
					}
				}

				return objList;
			}
		}

		return objList;
	}

	public String object2JsonStr(Object object)
			throws IllegalArgumentException, JSONException,
			IllegalAccessException {
		if (object == null) {
			return null;
		}
		Class<?> objClass = object.getClass();
		Field fields[] = objClass.getDeclaredFields();
		if (object != null && fields != null && fields.length > 0) {
			JSONObject jsonObject = new JSONObject();
			Class<?> fTypeClass;
			String fName;
			for (Field f : fields) {
				fName = f.getName();
				fTypeClass = f.getType();
				f.setAccessible(true);

				if (fTypeClass == boolean.class) {
					// Only the five mapped types are written, so a field of any other type is
					// missing from the output.
					jsonObject.put(fName, f.getBoolean(object));

				} else if (fTypeClass == double.class) {
					jsonObject.put(fName, f.getDouble(object));

				} else if (fTypeClass == int.class) {
					jsonObject.put(fName, f.getInt(object));

				} else if (fTypeClass == long.class) {
					jsonObject.put(fName, f.getLong(object));

				} else if (fTypeClass == String.class) {
					// A null String field ends up with no key, because put with a null value
					// removes the key.
					jsonObject.put(fName, f.get(object));
				}
			}

			return jsonObject.toString();
		}

		return null;
	}

	public String objectList2JsonStr(List<Object> list)
			throws IllegalArgumentException, JSONException,
			IllegalAccessException {
		if (list != null && list.size() > 0) {
			JSONArray jsonArray = new JSONArray();
			for (Object object : list) {
				// Null entries are skipped, and each entry is read with the fields of its own
				// class, so mixed classes are allowed.
				if (object != null) {
					Class<?> objClass = object.getClass();
					Field fields[] = objClass.getDeclaredFields();

					if (fields != null && fields.length > 0) {
						JSONObject jsonObject = new JSONObject();
						Class<?> fTypeClass;
						String fName;
						for (Field f : fields) {
							fName = f.getName();
							fTypeClass = f.getType();
							f.setAccessible(true);

							if (fTypeClass == boolean.class) {
								jsonObject.put(fName, f.getBoolean(object));

							} else if (fTypeClass == double.class) {
								jsonObject.put(fName, f.getDouble(object));

							} else if (fTypeClass == int.class) {
								jsonObject.put(fName, f.getInt(object));

							} else if (fTypeClass == long.class) {
								jsonObject.put(fName, f.getLong(object));

							} else if (fTypeClass == String.class) {
								jsonObject.put(fName, f.get(object));
							}
						}

						jsonArray.put(jsonObject);
					}

				}
			}
			return jsonArray.toString();
		}

		// A null or empty list gives null, not "[]".
		return null;
	}
}
