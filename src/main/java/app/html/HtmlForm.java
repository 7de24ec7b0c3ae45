/*
 * Holds one HTML form: its name, action, lower-cased method and its named fields in the order
 * added, and marks it a password form once a password-type field is added.
 */
package app.html;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class HtmlForm {
	public String method;
	public String action;
	public String name;
	public List<FormField> fields;
	public boolean passwordForm;

	public HtmlForm(String name, String action, String method) {
		this.name = name;
		this.action = action;
		// Locale.US keeps lower-casing independent of the device language; a null method throws
		// here.
		this.method = method.toLowerCase(Locale.US);
		this.fields = new ArrayList<FormField>();
	}

	/**
	 * Fields with a null or blank name are dropped, so they never reach the lists below; names are
	 * kept untrimmed.
	 */
	public void addField(FormField field) {
		if (field.getName() != null && field.getName().trim().length() > 0) {
			this.fields.add(field);

			if ("password".equalsIgnoreCase(field.getType())) {
				this.passwordForm = true;
			}
		}
	}

	public String getAction() {
		return action;
	}

	public List<FormField> getFields() {
		return fields;
	}

	public List<String> getFieldNames() {
		List<String> out = new ArrayList<String>(fields.size());
		for (FormField field : fields) {
			out.add(field.getName());
		}
		return out;
	}

	public String getFieldNamesText() {
		return StringUtils.join(getFieldNames(), ", ");
	}

	/**
	 * Case-sensitive exact match; several fields can share a name, such as a radio group, so all
	 * are returned.
	 */
	public List<FormField> getFieldsNamed(String named) {
		List<FormField> out = new ArrayList<FormField>(5);
		for (FormField f : fields) {
			if (named.equals(f.getName())) {
				out.add(f);
			}
		}
		return out;
	}

	public String getMethod() {
		return method;
	}

	/**
	 * Returns the first field with that name; null means either no such field or a field without a
	 * value.
	 */
	public String getFieldValue(String name) {
		for (FormField field : fields) {
			if (name.equals(field.getName())) {
				return FormField.getStoredValue(field);
			}
		}
		return null;
	}

	public boolean hasPasswordField() {
		return passwordForm;
	}

	/**
	 * addField never clears the flag; this setter can.
	 */
	public void setPasswordForm(boolean passwordForm) {
		this.passwordForm = passwordForm;
	}


	public static class FormField {
		public String value;
		public String name;
		public String type;

		/**
		 * A null type stays null, which makes isButtonType and the password check in addField
		 * false.
		 */
		public FormField(String name, String type) {
			this.name = name;

			if (type != null) {
				this.type = type.toLowerCase(Locale.US);
			}
		}

		public static String getStoredValue(FormField field) {
			return field.value;
		}

		public String getName() {
			return name;
		}

		public String getType() {
			return type;
		}

		public String getValue() {
			return this.value;
		}

		public boolean isButtonType() {
			return "checkbox".equalsIgnoreCase(this.type)
				|| "radio".equalsIgnoreCase(this.type)
				|| "submit".equalsIgnoreCase(this.type)
				|| "button".equalsIgnoreCase(this.type)
				|| "reset".equalsIgnoreCase(this.type)
				|| "select".equalsIgnoreCase(this.type);
		}

		public void setValue(String value) {
			this.value = value;
		}
	}
}
