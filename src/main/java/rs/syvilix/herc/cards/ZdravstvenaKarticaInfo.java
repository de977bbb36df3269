/*
 * Holds the decoded fields of a health insurance card as a map from Tag to text, and renders them
 * as padded text or as a JSON object. Each Tag carries a numeric code, a display label and the
 * charset its raw bytes are decoded with. The constructor keeps the caller's map by reference, so
 * later changes to that map show up in get, has, toString and getCardInfoJson. Output order in
 * both renderings is the map's own iteration order.
 */
package rs.syvilix.herc.cards;

import java.nio.charset.Charset;
import java.util.Map;

import org.json.JSONObject;

import rs.syvilix.herc.util.Utils;

public class ZdravstvenaKarticaInfo implements EInfo {
	
	/**
	 * Values per tag; a tag absent from the map reads as null through get.
	 */
	private final Map<Tag, String> fields;
	
	/**
	 * The constant name becomes the JSON key, the label is the human-readable text, and the
	 * charset tells a decoder how to turn the card bytes into a string.
	 */
	public static enum Tag {
		
		NULL					(0, "Ignored"), 
		
		INSURER_NAME			(101, "Izdavač", Utils.UTF_16LE),
		INSURER_ID				(102, "ID izdavača"),
		CARD_ID					(103, "ID kartice"),
		DATE_OF_ISSUE			(104, "Datum izdavanja"),
		DATE_OF_EXPIRY			(105, "Datum isteka"),
		CHIP_SERIAL_NUMBER		(106, "Serijski broj čipa"),
		PRINT_LANGUAGE			(107, "Jezik štampanja"),
		
		INSURANT_NUMBER			(201, "LBO"),
		LAST_NAME				(202, "Prezime", Utils.UTF_16LE),
		LAST_NAME_LATIN			(203, "Prezime latinica", Utils.UTF_16LE),
		FIRST_NAME				(204, "Ime", Utils.UTF_16LE),
		FIRST_NAME_LATIN		(205, "Ime latinica", Utils.UTF_16LE),
		DATE_OF_BIRTH			(206, "Datum rođenja"),
		
		CARD_ID2				(301, "Place of birth"),
		DATE_OF_ISSUE2			(302, "Datum overe ZK"),
		DATE_OF_EXPIRY2			(303, "ZK overena do"),
		PERMANENT				(304, "Trajna"),
		
		A_CARD_ID				(400, "ID kartice"),
		PARENT_NAME				(401, "Ime jednog roditelja", Utils.UTF_16LE),
		PARENT_NAME_LATIN		(402, "Ime jednog roditelja latinica", Utils.UTF_16LE),
		GENDER					(403, "Pol"),
		ID_NUMBER				(404, "JMBG"),
		STREET					(405, "Ulica i broj", Utils.UTF_16LE),
		POST_NUMBER				(406, "Poštanski broj"),
		MUNICIPALITY			(407, "Opština", Utils.UTF_16LE),
		PLACE					(408, "Mesto", Utils.UTF_16LE),
		STREET_CODE				(409, "Šifra ulice"),
		STREET_NUMBER			(410, "Broj", Utils.UTF_16LE),
		ENTRANCE				(411, "Ulaz", Utils.UTF_16LE),
		APARTMENT				(412, "Stan", Utils.UTF_16LE),
		RZZO_USER_REG_NUM		(413, "Registarski broj obveznika doprinosa"),
		INSURANCE_BASIS_RZZO_CODE(414,"Osnov osiguranja - oznaka"),
		INSURANCE_BASIS_RZZO	(415, "Osnov osiguranja", Utils.UTF_16LE),
		CARRIER_RELATIONSHIP	(416, "Srodstvo sa nosiocem osiguranja", Utils.UTF_16LE),
		CARRIER_FAMILY_MEMBER	(417, "Član porodice"),
		CARRIER_ID_NUMBER		(418, "JMBG nosioca osiguranja"),
		CARRIER_INSURANT_NUMBER	(419, "LBO nosioca osiguranja"),
		CARRIER_LAST_NAME		(420, "Prezime nosioca osiguranja", Utils.UTF_16LE),
		CARRIER_LAST_NAME_LATIN	(421, "Prezime osiguranja (latinica)", Utils.UTF_16LE),
		CARRIER_FIRST_NAME		(422, "Ime nosoca osiguranja", Utils.UTF_16LE),
		CARRIER_FIRST_NAME_LATIN(423, "Ime nosoca osiguranja (latinica)", Utils.UTF_16LE),
		INSURED_FROM			(424, "Datum sticanja svojstva osiguranika"),
		COUNTRY_CODE			(425, "Šifra države"),
		COUNTRY					(426, "Naziv države", Utils.UTF_16LE),
		BOOKLET_ISSUER_CODE		(427, "Šifra ustanove"),
		INSURER_BRANCH			(428, "Filijala", Utils.UTF_16LE),
		INSURER_OFFICE			(429, "Ispostava", Utils.UTF_16LE),
		TAXPAYER_NAME			(430, "Naziv obveznika", Utils.UTF_16LE),
		TAXPAYER_RESIDENCE		(431, "Sedište obveznika", Utils.UTF_16LE),
		TAXPAYER_NUMBER			(432, "PIB"),
		TAXPAYER_ID_NUMBER		(433, "JMBG obveznika doprinosa"),
		TAXPAYER_ACTIVITY_CODE	(434, "Šifra delatnosti"),
		PARTICIPATION_FREE_BECAUSE(435, "Osnov oslobađanja od participacije"),
		
		VRSTA					(1000, "Vrsta");
		
		
		private final int code;
		private final String label;
		private final Charset tagCharset;
		
		/**
		 * Tags without an explicit charset default to US-ASCII; only the name, address and similar
		 * free-text tags use UTF-16LE.
		 */
		private Tag(int code, String label) {
			this(code, label, Utils.US_ASCII);
		}
		
		private Tag(int code, String label, Charset tCharset) {
			this.code = code;
			this.label = label;
			this.tagCharset = tCharset;
		}
		
		public int getCode() {
			return code;
		}
		
		public String getLabel() {
			return label;
		}
		
		/**
		 * Returns the label rather than the constant name, so the map-based toString below prints
		 * labels such as "Prezime" and not LAST_NAME.
		 */
		public String toString() {
			return label;
		}
		
		public Charset getCharset() {
			return tagCharset;
		}
		
	}
	
	
	
	
	public ZdravstvenaKarticaInfo(Map<Tag, String> fields) {
		this.fields = fields;
	}
	
	
	
	public String get(Tag tag) {
		return fields.get(tag);
	}
	
	/**
	 * A value counts as present only if it is non-null and has a non-whitespace character, so "  "
	 * gives false while get would still return "  ".
	 */
	public boolean has(Tag tag) {
		String string = get(tag);
		if (string == null || "".equals(string.trim())) {
			return false;			
		} 
		return true;
	}
	
	
	public String toString() {
		StringBuilder out = new StringBuilder();
		for (Map.Entry<Tag, String> field: fields.entrySet()) {
			// %40s right-aligns each label in a 40-character column; longer labels are printed in
			// full, not cut.
			out.append(String.format("%40s: %s\n", field.getKey(), field.getValue()));
		}
		return out.toString();
	}




	@Override
	public String getCardInfoJson() {
		
		final StringBuilder sb = new StringBuilder();
		
		// The separator is empty before the first entry and a comma after it, so there is no
		// trailing comma and an empty map yields "{}".
		String sep = "";
		// Single quotes are swapped for double quotes, giving
		// "%s":{"label":"%s","value":%s,"code":"%d"}; value is left unquoted because
		// jsonSanitizedVal adds its own quotes, and code is emitted as a JSON string, e.g.
		// "code":"202".
		String jsonFormat = "'%s':{'label':'%s','value':%s,'code':'%d'}".replaceAll("'", "\"");
		
		for (Tag tag: fields.keySet()) {
			sb.append(sep);
			// Tag name and label go in without escaping; only the value passes through
			// jsonSanitizedVal.
			sb.append(String.format(jsonFormat, tag.name(), tag.getLabel(), jsonSanitizedVal(tag), tag.getCode()));
			sep = ",";
		}
		
		return new StringBuilder("{").append(sb.toString()).append("}").toString();
	}
	
	private String jsonSanitizedVal(Tag tag) {
		// A JSON string in its quotes, with quotes, backslashes and control characters escaped.
		return JSONObject.quote(get(tag));
	}
	
}
