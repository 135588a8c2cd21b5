// Stand-in for the school office server, which can't be had: services/BaseData.jws (groups,
// members, and the query of modules, BBS posts and parent/sub to-dos).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

class BaseDataService implements StubServer.Service {
	private final Store store;

	BaseDataService(Store store) {
		this.store = store;
	}

	public String call(String op, List<String> a, String base) {
		if (op.equals("getGrouList")) {
			JsonArray r = new JsonArray();
			for (Store.Group g : store.groups)
				if (g.creatorId.equals(a.get(0)))
					r.add(Store.o("qzid", g.id, "creator", g.creator, "cjrid", g.creatorId, "qzmc", g.name));
			return r.toString();
		}
		if (op.equals("getGroupInfoById")) {
			JsonArray r = new JsonArray();
			Store.Group g = store.group(a.get(0));
			if (g != null)
				for (String id : g.members) {
					Store.Teacher t = store.teacher(id);
					r.add(Store.o("jsdaid", t.id, "jsxm", t.name, "sjhm", t.phone, "bmxid", t.deptId));
				}
			return r.toString();
		}
		if (op.equals("commitGroup")) {
			JsonObject j = Store.json(a.get(0));
			Store.Group g;
			if (Store.s(j, "qzid").isEmpty()) {
				g = new Store.Group();
				g.id = store.newId();
				store.groups.add(g);
			} else if ((g = store.group(Store.s(j, "qzid"))) == null) {
				return "1";
			}
			g.creatorId = Store.s(j, "cjrid");
			g.creator = Store.s(j, "cjr");
			g.name = Store.s(j, "qzmc");
			g.members.clear();
			for (String id : Store.s(j, "JsdaIDs").split(","))
				if (store.teacher(id) != null)
					g.members.add(id);
			return "0";
		}
		if (op.equals("deleteGroup"))
			return store.groups.remove(store.group(a.get(0))) ? "0" : "1";
		if (op.equals("getAllMembers")) {
			JsonArray r = new JsonArray();
			for (Store.Teacher t : store.teachers)
				r.add(Store.o("jsxm", t.name, "bm", t.dept, "sjhm", t.phone, "bmxid", t.deptId, "jsdaid", t.id));
			return r.toString();
		}
		if (op.equals("query")) {
			JsonObject b = Store.json(a.get(0));
			JsonObject f = a.get(1).trim().isEmpty() ? new JsonObject() : Store.json(a.get(1));
			String code = Store.s(b, "bdcode");
			if (code.equals("8300001"))
				return Store.page(bbs(base), Store.s(b, "PageSize"), Store.s(b, "CurPage")).toString();
			if (code.equals("8000005") || code.equals("8000004"))
				return Store.page(trans(code, Store.s(b, "JSDAID"), f), Store.s(b, "PageSize"), Store.s(b, "CurPage")).toString();
			Store.Module m = store.modules.get(code);
			if (m == null)
				throw new IllegalArgumentException("unknown bdcode " + code);
			return Store.page(rows(code, m, Store.s(b, "LikePara"), f, base), Store.s(b, "PageSize"), Store.s(b, "CurPage")).toString();
		}
		return null;
	}

	/** The BBS list, newest first. */
	private List<JsonObject> bbs(String base) {
		List<Store.Post> posts = new ArrayList<Store.Post>(store.posts);
		Collections.sort(posts, new Comparator<Store.Post>() {
			public int compare(Store.Post x, Store.Post y) {
				return y.time.compareTo(x.time);
			}
		});
		List<JsonObject> r = new ArrayList<JsonObject>();
		for (Store.Post p : posts)
			r.add(Store.o("postid", p.id, "title", p.title, "pubdate", p.time, "clickqty", p.clicks,
					"url", base + "bbs/post?id=" + p.id, "publisher", store.name(p.publisher), "content", p.content,
					"replyqty", p.replies.size()));
		return r;
	}

	/** 8000005: open to-dos without a parent that the user started or takes part in; 8000004: the sub to-dos of FDBSXID. */
	private List<JsonObject> trans(String code, String user, JsonObject f) {
		List<JsonObject> r = new ArrayList<JsonObject>();
		for (Store.Trans t : store.trans) {
			if (!t.parent.equals(Store.s(f, "FDBSXID")))
				continue;
			if (f.has("zt") && !Store.s(f, "zt").isEmpty() && !t.state.equals(Store.s(f, "zt")))
				continue;
			Store.Member mine = null;
			for (Store.Member m : t.members)
				if (m.id.equals(user))
					mine = m;
			if (code.equals("8000005") && mine == null && !t.initiator.equals(user))
				continue;
			r.add(RCService.row(store, t, mine));
		}
		return r;
	}

	/** A module's rows that match LikePara and every filter that is not empty, newest first. */
	private List<JsonObject> rows(String code, Store.Module m, String like, JsonObject f, String base) {
		List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
		for (Map<String, String> row : m.rows) {
			String name = store.name(row.get("jsdaid"));
			boolean ok = like.isEmpty() || row.get("title").contains(like) || name.contains(like);
			for (Map.Entry<String, JsonElement> e : f.entrySet()) {
				String key = e.getKey(), v = e.getValue().isJsonNull() ? "" : e.getValue().getAsString();
				if (!ok || v.isEmpty())
					continue;
				if (key.equals("QzID")) {
					Store.Group g = store.group(v);
					ok = g != null && g.members.contains(row.get("jsdaid"));
					continue;
				}
				String rule = m.filters.containsKey(key) ? m.filters.get(key) : key + "=";
				String op = rule.replaceAll("^[a-z_A-Z0-9]+", ""), field = rule.substring(0, rule.length() - op.length());
				String have = row.containsKey(field) ? row.get(field) : "";
				if (op.equals("~"))
					ok = have.contains(v);
				else if (op.equals(">="))
					ok = have.compareTo(v) >= 0;
				else if (op.equals("<="))
					ok = have.compareTo(v) <= 0;
				else
					ok = have.equals(v);
			}
			if (ok)
				hits.add(row);
		}
		Collections.sort(hits, new Comparator<Map<String, String>>() {
			public int compare(Map<String, String> x, Map<String, String> y) {
				int c = y.get("fbrq").compareTo(x.get("fbrq"));
				return c != 0 ? c : Integer.parseInt(x.get("id")) - Integer.parseInt(y.get("id"));
			}
		});
		List<JsonObject> r = new ArrayList<JsonObject>();
		for (Map<String, String> row : hits) {
			StringBuilder mobile = new StringBuilder();
			if (row.containsKey("mobile"))
				for (String id : row.get("mobile").split(",")) {
					Store.Teacher t = store.teacher(id);
					mobile.append(mobile.length() == 0 ? "" : ";").append(t.name).append(",").append(t.phone);
				}
			r.add(Store.o("id", row.get("id"), "title", row.get("title"), "jsxm", store.name(row.get("jsdaid")),
					"fbrq", row.get("fbrq"), "img", row.containsKey("img") ? base + "images/" + row.get("img") + ".png" : "",
					"url", row.containsKey("page") ? base + "query/row?code=" + code + "&id=" + row.get("id") : "",
					"mobile", mobile.toString()));
		}
		return r;
	}
}
