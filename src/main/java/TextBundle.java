/*
 * Parses the resource once, in the constructor, into a static table that get reads by key. get
 * returns null for an unknown key or before any TextBundle exists. Lines with no '=' or with '='
 * first are skipped. Key and value are trimmed, so a carriage return before the newline is dropped
 * too.
 */
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The program's words, read from the UTF-8 resource /texts.txt: one key=value pair a line.
 */
public final class TextBundle {

	private static Hashtable texts = new Hashtable();

	public TextBundle() {
		StringBuffer line = new StringBuffer();
		try {
			InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream("/texts.txt"), "UTF-8");
			int c;
			do {
				c = reader.read();
				if (c == '\n' || c == -1) {
					String text = line.toString().trim();
					int equals = text.indexOf('=');
					if (equals > 0) {
						texts.put(text.substring(0, equals).trim(), text.substring(equals + 1).trim());
					}
					line.setLength(0);
				} else {
					line.append((char)c);
				}
			} while (c != -1);
			reader.close();
		} catch (Exception exception) {
		}
	}

	public static String get(String key) {
		return (String)texts.get(key);
	}
}
