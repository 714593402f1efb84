package ice.htmlbrowser;

import java.awt.Color;
import java.util.Hashtable;

/**
 * One parsed tag, from the text between its brackets: a name, an end mark and its parameters.
 * Names match in any case; values may be quoted with " or ' or bare.
 */
class Tag {

	private String name;
	private boolean end;
	private Hashtable params = new Hashtable();

	Tag(String text) {
		int len = text.length();
		int i = 0;
		while (i < len && Character.isWhitespace(text.charAt(i))) i++;
		if (i < len && text.charAt(i) == '/') {
			end = true;
			i++;
		}
		int s = i;
		while (i < len && !Character.isWhitespace(text.charAt(i))) i++;
		name = text.substring(s, i).toLowerCase();
		while (i < len) {
			while (i < len && (Character.isWhitespace(text.charAt(i)) || text.charAt(i) == '/')) i++;
			s = i;
			while (i < len && text.charAt(i) != '=' && !Character.isWhitespace(text.charAt(i))) i++;
			if (s == i) {
				i++;
				continue;
			}
			String key = text.substring(s, i).toLowerCase();
			while (i < len && Character.isWhitespace(text.charAt(i))) i++;
			String value = "";
			if (i < len && text.charAt(i) == '=') {
				i++;
				while (i < len && Character.isWhitespace(text.charAt(i))) i++;
				if (i < len && (text.charAt(i) == '"' || text.charAt(i) == '\'')) {
					char q = text.charAt(i++);
					s = i;
					while (i < len && text.charAt(i) != q) i++;
					value = text.substring(s, i);
					i++;
				} else {
					s = i;
					while (i < len && !Character.isWhitespace(text.charAt(i))) i++;
					value = text.substring(s, i);
				}
			}
			if (!params.containsKey(key))
				params.put(key, value);
		}
	}

	String getName() {
		return name;
	}

	boolean isEndTag() {
		return end;
	}

	/**
	 * The value, "" for a parameter without one, or null when it is missing.
	 */
	String getStringParam(String name) {
		return (String)params.get(name.toLowerCase());
	}

	/**
	 * The number at the start of the value, or def when there is none. A trailing % is ignored.
	 */
	int getIntParam(String name, int def) {
		String v = getStringParam(name);
		if (v == null) return def;
		v = v.trim();
		int i = (v.startsWith("+") || v.startsWith("-")) ? 1 : 0;
		while (i < v.length() && Character.isDigit(v.charAt(i))) i++;
		try {
			return Integer.parseInt(v.substring(v.startsWith("+") ? 1 : 0, i));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	Color getColorParam(String name) {
		return parseColor(getStringParam(name));
	}

	private static final String[] colorNames = {
		"black", "000000", "silver", "c0c0c0", "gray", "808080", "white", "ffffff",
		"maroon", "800000", "red", "ff0000", "purple", "800080", "fuchsia", "ff00ff",
		"green", "008000", "lime", "00ff00", "olive", "808000", "yellow", "ffff00",
		"navy", "000080", "blue", "0000ff", "teal", "008080", "aqua", "00ffff" };

	/**
	 * #rrggbb, rrggbb or one of the sixteen HTML colour names; null for anything else.
	 */
	static Color parseColor(String s) {
		if (s == null) return null;
		s = s.trim().toLowerCase();
		for (int i = 0; i < colorNames.length; i += 2)
			if (s.equals(colorNames[i])) s = colorNames[i + 1];
		if (s.startsWith("#")) s = s.substring(1);
		if (s.length() != 6) return null;
		try {
			return new Color(Integer.parseInt(s, 16));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * A decimal character code such as the 169 of &#169;; '*' when it is not a number.
	 */
	static int decStrToInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return '*';
		}
	}
}
