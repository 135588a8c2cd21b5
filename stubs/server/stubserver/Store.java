// Stand-in for the school office server, which can't be had: the records it keeps, in memory,
// seeded from stubs/server/seed.json (read from the class path as /seed.json).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Store {
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	static final DateTimeFormatter SECOND = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	static class Teacher { String id, login, name, md5, deptId, dept, phone; }
	static class Group { String id, creatorId, creator, name; List<String> members = new ArrayList<String>(); }
	static class Banner { String id, image, title, content; }
	static class Notice { String id, topic, time, publisher, img, content; boolean top; }
	static class Pic { String id, name; byte[] png; }
	static class Post {
		String id, title, publisher, time, content; int clicks;
		List<Pic> pics = new ArrayList<Pic>();
		List<Post> replies = new ArrayList<Post>();
	}
	static class Member { String id, state, reply = ""; }
	static class Trans {
		String id, name, desc, tag, begin, end, question, type, isPublic, alert, important, initiator, parent, state;
		List<Member> members = new ArrayList<Member>();
	}
	static class WorkLog { String id, teacher, day, dd, am, pm, rm; }
	static class Module { Map<String, String> filters = new HashMap<String, String>(); List<Map<String, String>> rows = new ArrayList<Map<String, String>>(); }

	final LocalDate start = LocalDate.now();
	final List<Teacher> teachers = new ArrayList<Teacher>();
	final List<Group> groups = new ArrayList<Group>();
	final List<String[]> intro = new ArrayList<String[]>();
	final List<Banner> banners = new ArrayList<Banner>();
	final Map<String, String[]> infoPages = new HashMap<String, String[]>();
	final List<Notice> notices = new ArrayList<Notice>();
	final List<Post> posts = new ArrayList<Post>();
	final Map<String, String> transTypes = new LinkedHashMap<String, String>();
	final List<Trans> trans = new ArrayList<Trans>();
	final List<WorkLog> workLogs = new ArrayList<WorkLog>();
	final Map<String, String> calendar = new HashMap<String, String>();
	final Map<String, Module> modules = new HashMap<String, Module>();
	final Map<String, String[]> pushBindings = new HashMap<String, String[]>();
	final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private int nextId = 1000;

	Store() {
		JsonObject seed = JsonParser.parseReader(new InputStreamReader(
				Store.class.getResourceAsStream("/seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
		Gson gson = new Gson();
		for (JsonElement e : seed.getAsJsonArray("teachers"))
			teachers.add(gson.fromJson(e, Teacher.class));
		for (JsonElement e : seed.getAsJsonArray("groups"))
			groups.add(gson.fromJson(e, Group.class));
		for (JsonElement e : seed.getAsJsonArray("intro"))
			intro.add(new String[] { s(e, "image"), s(e, "istop") });
		for (JsonElement e : seed.getAsJsonArray("banners"))
			banners.add(gson.fromJson(e, Banner.class));
		for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("infoPages").entrySet())
			infoPages.put(e.getKey(), new String[] { s(e.getValue(), "title"), s(e.getValue(), "content") });
		for (JsonElement e : seed.getAsJsonArray("notices")) {
			Notice n = gson.fromJson(e, Notice.class);
			n.time = at(n.time).format(SECOND);
			notices.add(n);
		}
		for (JsonElement e : seed.getAsJsonArray("posts")) {
			Post p = post(e);
			for (JsonElement r : e.getAsJsonObject().getAsJsonArray("replies"))
				p.replies.add(post(r));
			posts.add(p);
		}
		for (JsonElement e : seed.getAsJsonArray("transTypes"))
			transTypes.put(s(e, "id"), s(e, "name"));
		for (JsonElement e : seed.getAsJsonArray("trans")) {
			JsonObject o = e.getAsJsonObject();
			Trans t = new Trans();
			t.id = s(o, "id"); t.name = s(o, "name"); t.desc = s(o, "desc"); t.tag = s(o, "tag");
			t.begin = at(s(o, "begin")).format(MINUTE); t.end = at(s(o, "end")).format(MINUTE);
			t.question = s(o, "question"); t.type = s(o, "type"); t.isPublic = s(o, "public");
			t.alert = s(o, "alert"); t.important = s(o, "important"); t.initiator = s(o, "initiator");
			t.parent = s(o, "parent"); t.state = s(o, "state");
			List<String> done = new ArrayList<String>();
			if (o.has("done"))
				for (JsonElement d : o.getAsJsonArray("done"))
					done.add(d.getAsString());
			for (JsonElement m : o.getAsJsonArray("members")) {
				Member mb = new Member();
				mb.id = m.getAsString();
				mb.state = done.contains(mb.id) ? "2" : t.state;
				if (o.has("replies") && o.getAsJsonObject("replies").has(mb.id))
					mb.reply = s(o.getAsJsonObject("replies"), mb.id);
				t.members.add(mb);
			}
			trans.add(t);
		}
		for (JsonElement e : seed.getAsJsonArray("workLogs")) {
			WorkLog w = gson.fromJson(e, WorkLog.class);
			w.day = start.plusDays(e.getAsJsonObject().get("day").getAsInt()).format(DAY);
			workLogs.add(w);
		}
		for (JsonElement e : seed.getAsJsonArray("calendar")) {
			String day = start.plusDays(e.getAsJsonObject().get("day").getAsInt()).format(DAY);
			calendar.put(day, calendar.containsKey(day) ? calendar.get(day) + "；" + s(e, "sx") : s(e, "sx"));
		}
		for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("modules").entrySet()) {
			JsonObject o = e.getValue().getAsJsonObject();
			Module m = new Module();
			for (Map.Entry<String, JsonElement> f : o.getAsJsonObject("filters").entrySet())
				m.filters.put(f.getKey(), f.getValue().getAsString());
			for (JsonElement r : o.getAsJsonArray("rows")) {
				Map<String, String> row = new HashMap<String, String>();
				for (Map.Entry<String, JsonElement> f : r.getAsJsonObject().entrySet())
					row.put(f.getKey(), f.getValue().getAsString());
				row.put("fbrq", start.plusDays(Integer.parseInt(row.get("fbrq"))).format(DAY));
				m.rows.add(row);
			}
			modules.put(e.getKey(), m);
		}
	}

	private Post post(JsonElement e) {
		Post p = new Post();
		p.id = s(e, "id"); p.title = s(e, "title"); p.publisher = s(e, "publisher");
		p.time = at(s(e, "time")).format(SECOND); p.content = s(e, "content");
		p.clicks = e.getAsJsonObject().has("clicks") ? e.getAsJsonObject().get("clicks").getAsInt() : 0;
		for (JsonElement pic : e.getAsJsonObject().getAsJsonArray("pics"))
			addPic(p, pic.getAsString() + ".png", png(pic.getAsString()));
		return p;
	}

	/** "days HH:mm" (days from the start day) as a date and time. */
	LocalDateTime at(String rel) {
		String[] parts = rel.split(" ");
		return LocalDateTime.of(start.plusDays(Integer.parseInt(parts[0])), LocalTime.parse(parts[1]));
	}

	synchronized String newId() {
		return String.valueOf(++nextId);
	}

	void addPic(Post p, String name, byte[] png) {
		Pic pic = new Pic();
		pic.id = newId();
		pic.name = name;
		pic.png = png;
		p.pics.add(pic);
	}

	/** A placeholder PNG for an image name: one solid colour per name. */
	synchronized byte[] png(String name) {
		byte[] b = images.get(name);
		if (b == null) {
			int w = name.startsWith("intro") || name.startsWith("server_intro") ? 480 : 320;
			int h = w == 480 ? 800 : 180;
			java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
			int rgb = 0x404040 | (name.hashCode() & 0xBFBFBF);
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					img.setRGB(x, y, rgb);
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			try {
				javax.imageio.ImageIO.write(img, "png", out);
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
			b = out.toByteArray();
			images.put(name, b);
		}
		return b;
	}

	Teacher teacher(String id) {
		for (Teacher t : teachers)
			if (t.id.equals(id))
				return t;
		return null;
	}

	String name(String teacherId) {
		Teacher t = teacher(teacherId);
		return t == null ? "" : t.name;
	}

	Group group(String id) {
		for (Group g : groups)
			if (g.id.equals(id))
				return g;
		return null;
	}

	Post post(String id) {
		for (Post p : posts)
			if (p.id.equals(id))
				return p;
		return null;
	}

	Trans trans(String id) {
		for (Trans t : trans)
			if (t.id.equals(id))
				return t;
		return null;
	}

	// --- JSON helpers shared by the services ---

	/** The text of key in a JSON object, "" when it is missing or null. */
	static String s(JsonElement o, String key) {
		JsonElement e = o.getAsJsonObject().get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	/** A JSON object from key, value pairs (numbers stay numbers, anything else is text). */
	static JsonObject o(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			if (v instanceof Number)
				o.addProperty((String) kv[i], (Number) v);
			else
				o.addProperty((String) kv[i], v == null ? "" : v.toString());
		}
		return o;
	}

	static JsonObject json(String text) {
		return JsonParser.parseString(text).getAsJsonObject();
	}

	/** Page curPage (from 1) of pageSize rows (10 when empty); a curPage below 1 ("-1") is every row. */
	static JsonArray page(List<? extends JsonElement> all, String pageSize, String curPage) {
		JsonArray a = new JsonArray();
		int cur = curPage.isEmpty() ? 1 : Integer.parseInt(curPage);
		int size = pageSize.isEmpty() || Integer.parseInt(pageSize) <= 0 ? 10 : Integer.parseInt(pageSize);
		int from = cur < 1 ? 0 : (cur - 1) * size, to = cur < 1 ? all.size() : Math.min(all.size(), from + size);
		for (int i = from; i < to; i++)
			a.add(all.get(i));
		return a;
	}
}
