/*
 * Holds the eID fields read from a card, keyed by Tag, and renders them as one JSON object. A
 * Builder collects values in a LinkedHashMap and passes that map to the private constructor, so
 * the JSON lists fields in the order they were first added.
 */
package rs.syvilix.herc.cards;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Podaci licne karte, po jedan Tag za svako polje.
 */
public class LicnaKartaInfo implements EInfo {

	private final Map<Tag, String> fields;

	public static enum Tag {

		NULL				(0, "Ignored"),
		DOC_REG_NO			(1, "Broj dokumenta"),
		ISSUING_DATE		(2, "Datum izdavanja"),
		EXPIRY_DATE			(3, "Datum isteka"),
		ISSUING_AUTHORITY	(4, "Izdao"),
		SURNAME				(5, "Prezime"),
		GIVEN_NAME			(6, "Ime"),
		PERSONAL_NUMBER		(7, "JMBG"),

		VRSTA				(1000, "Vrsta");

		private final int code;
		private final String label;

		private Tag(int code, String label) {
			this.code = code;
			this.label = label;
		}

		public int getCode() {
			return code;
		}

		public String getLabel() {
			return label;
		}
	}

	public static class Builder {

		private final Map<Tag, String> fields = new LinkedHashMap<Tag, String>();

		public Builder addValue(Tag tag, String value) {
			// Adding a tag a second time keeps its first position but stores the last value.
			fields.put(tag, value);
			return this;
		}

		public LicnaKartaInfo build() {
			return new LicnaKartaInfo(fields);
		}
	}

	private LicnaKartaInfo(Map<Tag, String> fields) {
		this.fields = fields;
	}

	public String get(Tag tag) {
		return fields.get(tag);
	}

	@Override
	public String getCardInfoJson() {
		StringBuilder sb = new StringBuilder();
		String sep = "";
		// Single quotes are turned into double quotes once, so each field comes out as, e.g.,
		// "SURNAME":{"label":"Prezime","value":"A","code":"5"}; the code is printed inside quotes,
		// so it is a JSON string, not a number.
		String jsonFormat = "'%s':{'label':'%s','value':%s,'code':'%d'}".replaceAll("'", "\"");
		for (Map.Entry<Tag, String> field : fields.entrySet()) {
			sb.append(sep);
			sb.append(String.format(jsonFormat, field.getKey().name(), field.getKey().getLabel(), JSONObject.quote(field.getValue()), field.getKey().getCode()));
			sep = ",";
		}
		return "{" + sb + "}";
	}
}
