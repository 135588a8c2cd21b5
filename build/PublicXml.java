/*
 * Collects the resources found under RES_DIR, then walks R_JAVA line by line, taking the inner
 * class it is in as the resource type. It writes one public entry per int constant whose resource
 * is still present, carrying that constant's number. Every id constant is also declared in
 * ids.xml, and styleable constants are skipped.
 */
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Build step: writes values/public.xml and values/ids.xml into a copy of res/ so that aapt gives
 * every resource present the number that the committed R.java holds.
 * Usage: java build/PublicXml.java RES_DIR R_JAVA
 */
public class PublicXml {
	public static void main(String[] args) throws Exception {
		File res = new File(args[0]);
		Set<String> present = new HashSet<String>();
		// Group 1 is the tag, group 2 the name, and group 3 an optional type attribute that
		// overrides the tag, e.g. an item with type id counts as id.
		Pattern value = Pattern.compile("<(string-array|integer-array|[a-z]+)\\s+name=\"([^\"]+)\"(?:\\s+type=\"([a-z]+)\")?");
		for (File dir : res.listFiles()) {
			// Qualifiers are dropped, so files in drawable-hdpi count as drawable.
			String type = dir.getName().split("-")[0];
			for (File f : dir.listFiles()) {
				if (!type.equals("values")) {
					// Everything from the first dot on is cut, so icon.9.png becomes
					// drawable/icon.
					present.add(type + "/" + f.getName().replaceAll("\\..*$", ""));
					continue;
				}
				Matcher m = value.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
				while (m.find()) {
					// A type attribute wins over the tag, and string-array and integer-array both
					// become array.
					String tag = m.group(3) != null ? m.group(3) : m.group(1).replaceAll(".*-array", "array");
					// The key holds the R field form and, after the equals sign, the name as
					// written, e.g. style/App_Theme=App.Theme.
					present.add(tag + "/" + m.group(2).replace('.', '_') + "=" + m.group(2));
				}
			}
		}
		StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
		StringBuilder ids = new StringBuilder(pub);
		String type = null;
		for (String line : Files.readAllLines(new File(args[1]).toPath(), StandardCharsets.UTF_8)) {
			Matcher c = Pattern.compile("class (\\w+) \\{").matcher(line);
			if (c.find()) {
				type = c.group(1);
			}
			Matcher m = Pattern.compile("int (\\w+) = (0x[0-9a-f]+);").matcher(line);
			if (!m.find() || type.equals("styleable")) {
				continue;
			}
			String name = nameOf(present, type, m.group(1));
			// Ids go to ids.xml whether present or not, and then on to public.xml.
			if (type.equals("id")) {
				ids.append("\t<item type=\"id\" name=\"" + name + "\"/>\n");
			} else if (name == null) {
				continue;
			}
			pub.append("\t<public type=\"" + type + "\" name=\"" + name + "\" id=\"" + m.group(2) + "\"/>\n");
		}
		Files.write(new File(res, "values/public.xml").toPath(), (pub + "</resources>\n").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(res, "values/ids.xml").toPath(), (ids + "</resources>\n").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Ids come back unchanged without a lookup. Files match the plain key, while values names
	 * match by prefix and give back the dotted name, e.g. style App_Theme returns App.Theme;
	 * anything absent gives null.
	 */
	static String nameOf(Set<String> present, String type, String field) {
		if (type.equals("id") || present.contains(type + "/" + field)) {
			return field;
		}
		for (String p : present) {
			if (p.startsWith(type + "/" + field + "=")) {
				return p.substring(p.indexOf('=') + 1);
			}
		}
		return null;
	}
}
