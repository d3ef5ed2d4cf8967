package components.common.templates;

/**
 * Reading side of a template file (CSV, Excel): the columns of the current line, by source name
 * or copied into an object.
 */
public interface FieldReader {

	/** True when the header read holds every column of the definition. */
	boolean matchesDefinition();

	/** The field of the current line with this source name (null when not defined). */
	FieldRenderer.Field getFieldBySourceName(String source);

	/** The value of the field with this name on the current line. */
	String get(String name);

	/** Copies the values of the current line into the object's fields of the same name. */
	void getFieldValues(Object obj, String prefix);
}
