// Stand-in for the school office server, which can't be had: the pages, files and images it
// serves by plain GET (module, address book, banner, notice, BBS post and query row pages,
// query.xml, placeholder PNGs and stored BBS pictures).
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

class Pages {
	private final Store store;

	Pages(Store store) {
		this.store = store;
	}

	void get(HttpExchange ex, String base) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = params(ex.getRequestURI().getRawQuery());
		String id = q.getOrDefault("id", "");
		if (path.equals("/query.xml")) {
			File f = new File("src/main/assets/query.xml");
			if (f.isFile())
				StubServer.send(ex, 200, "text/xml; charset=utf-8", Files.readAllBytes(f.toPath()));
			else
				notFound(ex);
		} else if (path.startsWith("/images/") && path.endsWith(".png") && path.length() > 12) {
			StubServer.send(ex, 200, "image/png", store.png(path.substring(8, path.length() - 4)));
		} else if (path.equals("/bbs/pic")) {
			for (Store.Post p : store.posts)
				for (Store.Post x : allOf(p))
					for (Store.Pic pic : x.pics)
						if (pic.id.equals(id)) {
							StubServer.send(ex, 200, "image/png", pic.png);
							return;
						}
			notFound(ex);
		} else if (path.equals("/servlet/showpage")) {
			String event = q.getOrDefault("eventID", "");
			if (event.equals("62002"))
				module(ex, q.getOrDefault("code", ""));
			else if (event.equals("62005"))
				addressBook(ex, URLDecoder.decode(q.getOrDefault("para", ""), StandardCharsets.UTF_8));
			else if (event.equals("62006"))
				banner(ex, id, base);
			else
				notFound(ex);
		} else if (path.equals("/notice")) {
			for (Store.Notice n : store.notices)
				if (n.id.equals(id)) {
					html(ex, n.topic, "<p>" + store.name(n.publisher) + " " + n.time + "</p>"
							+ (n.img.isEmpty() ? "" : img(base + "images/" + n.img + ".png")) + "<p>" + h(n.content) + "</p>");
					return;
				}
			notFound(ex);
		} else if (path.equals("/bbs/post")) {
			Store.Post p = store.post(id);
			if (p == null) {
				notFound(ex);
				return;
			}
			p.clicks++;
			StringBuilder b = new StringBuilder(entry(p, base));
			b.append("<h2>回复（").append(p.replies.size()).append("）</h2>");
			for (Store.Post r : p.replies)
				b.append("<div class=\"reply\">").append(entry(r, base)).append("</div>");
			html(ex, p.title, b.toString());
		} else if (path.equals("/query/row") || path.equals("/query/audit")) {
			queryRow(ex, q.getOrDefault("code", ""), id, q, path.equals("/query/audit"), base);
		} else {
			notFound(ex);
		}
	}

	/** The query parameters; pieces are split on '&' (empty ones, as in "&&", ignored) and decoded once. */
	static Map<String, String> params(String raw) {
		Map<String, String> m = new HashMap<String, String>();
		if (raw != null)
			for (String piece : raw.split("&")) {
				if (piece.isEmpty())
					continue;
				int i = piece.indexOf('=');
				String k = i < 0 ? piece : piece.substring(0, i), v = i < 0 ? "" : piece.substring(i + 1);
				m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			}
		return m;
	}

	private static Store.Post[] allOf(Store.Post p) {
		Store.Post[] all = new Store.Post[p.replies.size() + 1];
		all[0] = p;
		for (int i = 0; i < p.replies.size(); i++)
			all[i + 1] = p.replies.get(i);
		return all;
	}

	private String entry(Store.Post p, String base) {
		StringBuilder b = new StringBuilder();
		b.append("<p>").append(h(store.name(p.publisher))).append(" ").append(p.time).append("</p><p>")
				.append(h(p.content)).append("</p>");
		for (Store.Pic pic : p.pics)
			b.append(img(base + "bbs/pic?id=" + pic.id));
		return b.toString();
	}

	private void module(HttpExchange ex, String code) throws IOException {
		String[] info = store.infoPages.get(code);
		if (info != null)
			html(ex, info[0], "<p>" + h(info[1]) + "</p>");
		else
			notFound(ex);
	}

	private void addressBook(HttpExchange ex, String para) throws IOException {
		StringBuilder b = new StringBuilder("<ul>");
		for (Store.Teacher t : store.teachers)
			if (para.isEmpty() || t.name.contains(para) || t.dept.contains(para))
				b.append("<li>").append(h(t.dept)).append(" ").append(h(t.name)).append(" <a href=\"phone.do&code=")
						.append(t.phone).append("\">").append(t.phone).append("</a></li>");
		html(ex, "通讯录", b.append("</ul>").toString());
	}

	private void banner(HttpExchange ex, String id, String base) throws IOException {
		for (Store.Banner b : store.banners)
			if (b.id.equals(id)) {
				html(ex, b.title, img(base + "images/" + b.image + ".png") + "<p>" + h(b.content) + "</p>");
				return;
			}
		notFound(ex);
	}

	/** A query row's page; an open approval row (zt "0") carries a form, which the approval page's onSubmitAudit() submits to /query/audit. */
	private void queryRow(HttpExchange ex, String code, String id, Map<String, String> q, boolean audit, String base) throws IOException {
		Store.Module m = store.modules.get(code);
		Map<String, String> row = null;
		if (m != null)
			for (Map<String, String> r : m.rows)
				if (r.get("id").equals(id) && r.containsKey("page"))
					row = r;
		if (row == null || audit && !"0".equals(row.get("zt"))) {
			notFound(ex);
			return;
		}
		if (audit) {
			row.put("zt", "1");
			row.put("spjg", q.getOrDefault("jg", ""));
			row.put("spyj", q.getOrDefault("yj", ""));
		}
		StringBuilder b = new StringBuilder();
		b.append("<p>").append(h(store.name(row.get("jsdaid")))).append(" ").append(row.get("fbrq")).append("</p><p>")
				.append(h(row.get("page"))).append("</p>");
		if (row.containsKey("img"))
			b.append(img(base + "images/" + row.get("img") + ".png"));
		if ("0".equals(row.get("zt")))
			b.append("<form id=\"audit\" method=\"get\" action=\"/query/audit\"><input type=\"hidden\" name=\"code\" value=\"")
					.append(h(code)).append("\"><input type=\"hidden\" name=\"id\" value=\"").append(h(id))
					.append("\"><select name=\"jg\"><option>同意</option><option>不同意</option></select>")
					.append("<textarea name=\"yj\"></textarea></form>");
		else if (row.containsKey("spjg"))
			b.append("<p>审批结果：").append(h(row.get("spjg"))).append(" ").append(h(row.get("spyj"))).append("</p>");
		if (code.equals("3330007"))
			b.append("<script>function onSubmitAudit() { var f = document.getElementById('audit');")
					.append(" if (f) f.submit(); else alert('该事项已审批'); }</script>");
		html(ex, row.get("title"), b.toString());
	}

	private static String img(String url) {
		return "<img src=\"" + h(url) + "\" style=\"max-width:100%\">";
	}

	private static String h(String s) {
		return StubServer.esc(s == null ? "" : s);
	}

	private static void html(HttpExchange ex, String title, String body) throws IOException {
		String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
				+ h(title) + "</title></head><body><h1>" + h(title) + "</h1>" + body + "</body></html>";
		StubServer.send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	private static void notFound(HttpExchange ex) throws IOException {
		StubServer.send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
	}
}
