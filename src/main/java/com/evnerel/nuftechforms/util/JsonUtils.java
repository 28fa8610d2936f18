/*
 * Converts between bytes, strings and JSON objects. GenericJson values are written as JSON through
 * AndroidJsonFactory. convertFromBytes reads JSON text back through the same factory and otherwise
 * reads a Java serialization stream limited to the expected class. Lists travel as one index-keyed
 * GenericJson, reusing the single-object pair. The org.json getters at the end return null instead
 * of throwing.
 */
package com.evnerel.nuftechforms.util;

import android.util.Log;

import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.evnerel.nuftechforms.model.forms.interfaces.IForm;
import com.evnerel.nuftechforms.model.forms.interfaces.IMetadata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonUtils {

	public static byte[] convertToBytes(GenericJson forms) throws Exception {
		JsonFactory jsonFactory = new AndroidJsonFactory();
		byte[] data = null;
		if (forms instanceof GenericJson) {
			data = jsonFactory.toByteArray(forms);
		} else {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
		    ObjectOutputStream oos = new ObjectOutputStream(bos);
		    oos.writeObject(forms);
		    oos.close();
			data = bos.toByteArray();
		}
		return data;
	}

	public static <T> T convertFromBytes(Class<T> clazz, byte[] bytes) throws Exception {
		JsonFactory jsonFactory = new AndroidJsonFactory();
		// The first, second and last bytes are checked against fixed values to decide that the
		// buffer is JSON object text; any other content is read as a Java serialization stream. An
		// empty array throws at the first index.
		if (bytes[0] == 123 && (bytes[1]==34 || bytes[1]==125) && bytes[bytes.length-1] == 125) {
			String data = new String(bytes, StandardCharsets.UTF_8);
			return jsonFactory.fromString(data, clazz);
		} else {
			ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
			final Class<T> expectedClass = clazz;
		    // Every class the stream names, including classes of nested fields, must be assignable
		    // to clazz, or reading stops with InvalidClassException.
		    ObjectInputStream ois = new ObjectInputStream(bis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					Class<?> resolved = super.resolveClass(desc);
					if (!expectedClass.isAssignableFrom(resolved))
						throw new InvalidClassException(desc.getName(), "Unexpected class in stream");
					return resolved;
				}
			};
		    Object o = ois.readObject();
		    ois.close();
		    return clazz.cast(o);
		}
	}

	/**
	 * Returns null, after logging, when parsing fails for any reason.
	 */
	public static <T> T convertFromString(Class<T> clazz, String string) {
		JsonFactory jsonFactory = new AndroidJsonFactory();
		try {
			return jsonFactory.fromString(string, clazz);
		} catch (Exception e) {
			String TAG = "JsonUtils";
			Log.e(TAG, "Error converting from String, returning null");
			return null;
		}
	}
	
	public static String convertToString(IForm form) {
		return form.toString();
	}
	
	public static String convertToString(IMetadata metadata) {
		return metadata.toString();
	}

	/**
	 * Each element is encoded separately and stored as UTF-8 JSON text under its index as a string
	 * key ("0", "1", ...), which convertToListFromBytes reads back in order.
	 */
	public static byte[] convertToBytes(List<GenericJson> listOfJson) throws Exception {
		GenericJson allJson = new GenericJson();
		Integer i = 0;
		for (GenericJson json: listOfJson) {
			allJson.put(Integer.toString(i), new String(convertToBytes(json), StandardCharsets.UTF_8));
			i++;
		}
		return convertToBytes(allJson);
	}

	public static <T> List<T> convertToListFromBytes(Class<T> clazz, byte[] bytes) throws Exception {
		// Reads back the object made by convertToBytes(List), decoding values for keys "0" through
		// size-1 in order. Each value goes through convertFromBytes again, so each element's text
		// must pass the same JSON check.
		GenericJson allJson = convertFromBytes(GenericJson.class, bytes);
		List<T> listOfT = new ArrayList<>();
		for (Integer i = 0; i < allJson.size(); i++) {
			T json = convertFromBytes(clazz, ((String)allJson.get(Integer.toString(i))).getBytes(StandardCharsets.UTF_8));
			listOfT.add(json);
		}
		return listOfT;
	}

	/**
	 * Create JSONObject from string
	 * @param input JSON data as a string
	 * @return JSONObject
	 * @throws JSONException if json data is invalid
	 */
	public static JSONObject fromString(String input) throws JSONException {
		JSONTokener tokener = new JSONTokener(input);
		return new JSONObject(tokener);
	}

	/**
	 * These getters return null when the key is absent, the value has the wrong type, or json
	 * itself is null.
	 */
	public static JSONObject getJsonFromJson(JSONObject json, String key) {
		try {
			return json.getJSONObject(key);
		}
		catch (Exception e) {
			return null;
		}
	}

	public static String getStringFromJson(JSONObject json, String key) {
		try {
			return json.getString(key);
		}
		catch (Exception ex) {
			return null;
		}
	}

	public static Long getLongFromJson(JSONObject json, String key) {
		try {
			return json.getLong(key);
		}
		catch (Exception ex) {
			return null;
		}
	}
}
