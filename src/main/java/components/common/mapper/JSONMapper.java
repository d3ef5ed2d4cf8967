/*
 * Converts objects to and from JSON text through one shared Jackson ObjectMapper, wrapping any
 * IOException in a JSONStreamException whose message names the type involved.
 */
package components.common.mapper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import components.common.backend.JSONResult;

import java.io.IOException;
import java.io.OutputStream;

/**
 * JSON reading and writing on Jackson.
 */
public class JSONMapper {
	/**
	 * Configured once here and only used afterwards, so threads can share it; unknown properties
	 * are skipped on reading, and classes without properties are written as {} instead of failing.
	 */
	private static final ObjectMapper mapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

	public static String toJSON(Object obj) throws JSONStreamException {
		try {
			return mapper.writeValueAsString(obj);
		} catch (IOException e) {
			throw new JSONStreamException("Unable to write " + typeName(obj) + " as JSON: " + e.getMessage(), e);
		}
	}

	public static void toJSONStream(Object obj, OutputStream out) throws JSONStreamException {
		try {
			mapper.writeValue(out, obj);
		} catch (IOException e) {
			throw new JSONStreamException("Unable to write " + typeName(obj) + " as JSON: " + e.getMessage(), e);
		}
	}

	public static <T> T fromJSON(String json, Class<T> type) throws JSONStreamException {
		try {
			return mapper.readValue(json, type);
		} catch (IOException e) {
			throw new JSONStreamException("Unable to read " + type.getSimpleName() + " from JSON: " + e.getMessage(), e);
		}
	}

	/**
	 * Reads a JSONResult whose data list holds objects of dataType.
	 */
	@SuppressWarnings("rawtypes")
	public static <T> JSONResult<T> fromJSON(String json, Class<? extends JSONResult> resultType, Class<T> dataType) throws JSONStreamException {
		try {
			// Builds the generic type, so for JSONResult.class and Item.class the data list is
			// read as Item objects rather than as maps.
			JavaType type = mapper.getTypeFactory().constructParametricType(resultType, dataType);
			return mapper.readValue(json, type);
		} catch (IOException e) {
			throw new JSONStreamException("Unable to read " + dataType.getSimpleName() + " from JSON: " + e.getMessage(), e);
		}
	}

	private static String typeName(Object obj) {
		// Lets the error message for a null value read "null" instead of failing.
		return (obj == null) ? "null" : obj.getClass().getSimpleName();
	}
}
