// Stand-in for the school office server, which can't be had: services/RC.jws (to-dos, their
// calendar, types and summary, and the school calendar).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class RCService implements StubServer.Service {
	private final Store store;

	RCService(Store store) {
		this.store = store;
	}

	/** A to-do as the app's Transaction reads it; member is the row's member, or null for the to-do itself. */
	static JsonObject row(Store store, Store.Trans t, Store.Member member) {
		StringBuilder names = new StringBuilder();
		for (Store.Member m : t.members)
			names.append(names.length() == 0 ? "" : ",").append(store.name(m.id));
		Store.Trans parent = store.trans(t.parent);
		String type = store.transTypes.get(t.type);
		return Store.o("dbsxid", t.id, "sxmc", t.name, "sxjj", t.desc, "bq", t.tag, "qssj", t.begin, "jzsj", t.end,
				"ydxx", t.question, "sxlb", type == null ? "" : type, "sfgk", t.isPublic, "txsjs", t.alert,
				"jsxms", names.toString(), "fsxmc", parent == null ? "" : parent.name, "fdbsxid", t.parent,
				"zt", member == null ? t.state : member.state, "isxm", t.important,
				"ydje", member == null ? "" : member.reply, "jsxm", member == null ? "" : store.name(member.id));
	}

	/** True when the to-do runs on some day from b to e (yyyy-MM-dd, "" = open). */
	private static boolean overlaps(Store.Trans t, String b, String e) {
		return (e.isEmpty() || t.begin.substring(0, 10).compareTo(e) <= 0)
				&& (b.isEmpty() || t.end.substring(0, 10).compareTo(b) >= 0);
	}

	private Store.Member member(Store.Trans t, String user) {
		for (Store.Member m : t.members)
			if (m.id.equals(user))
				return m;
		return null;
	}

	public String call(String op, List<String> a, String base) {
		if (op.equals("queryAllTrans")) {
			JsonObject j = Store.json(a.get(0));
			String user = Store.s(j, "JSDAID"), by = Store.s(j, "BZRID"), zt = Store.s(j, "zt");
			String b = Store.s(j, "Bdate"), e = Store.s(j, "Edate"), type = Store.s(j, "sjtype");
			LocalDate today = LocalDate.now(), from = null, to = null;
			if (type.equals("curDay")) {
				from = today;
				to = today;
			} else if (type.equals("curweek")) {
				from = today.with(DayOfWeek.MONDAY);
				to = from.plusDays(6);
			} else if (type.equals("curmonth")) {
				from = today.withDayOfMonth(1);
				to = today.withDayOfMonth(today.lengthOfMonth());
			}
			List<Store.Trans> list = new ArrayList<Store.Trans>(store.trans);
			Collections.sort(list, new Comparator<Store.Trans>() {
				public int compare(Store.Trans x, Store.Trans y) {
					return x.begin.compareTo(y.begin);
				}
			});
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (Store.Trans t : list) {
				if (!by.isEmpty() && !t.initiator.equals(by) || !overlaps(t, b, e))
					continue;
				if (from != null && !overlaps(t, from.format(Store.DAY), to.format(Store.DAY)))
					continue;
				for (Store.Member m : t.members)
					if ((user.isEmpty() || m.id.equals(user)) && (zt.isEmpty() || m.state.equals(zt)))
						rows.add(row(store, t, m));
			}
			return Store.page(rows, Store.s(j, "PageSize"), Store.s(j, "CurPage")).toString();
		}
		if (op.equals("getTransCalendar")) {
			JsonArray r = new JsonArray();
			YearMonth month = YearMonth.parse(a.get(1));
			for (int d = 1; d <= month.lengthOfMonth(); d++) {
				String day = month.atDay(d).format(Store.DAY);
				int ok = 0;
				for (Store.Trans t : store.trans)
					if (member(t, a.get(0)) != null && overlaps(t, day, day))
						ok = 1;
				r.add(Store.o("day", d, "isok", ok));
			}
			return r.toString();
		}
		if (op.equals("addTrans")) {
			JsonObject j = Store.json(a.get(0));
			Store.Trans t = new Store.Trans();
			t.id = store.newId();
			t.name = Store.s(j, "SXMC"); t.desc = Store.s(j, "SXJJ"); t.tag = Store.s(j, "BQ");
			t.begin = LocalDateTime.parse(Store.s(j, "QSSJ"), Store.MINUTE).format(Store.MINUTE);
			t.end = LocalDateTime.parse(Store.s(j, "JZSJ"), Store.MINUTE).format(Store.MINUTE);
			t.question = Store.s(j, "YDXX"); t.type = Store.s(j, "SXLBID"); t.isPublic = Store.s(j, "SFGK");
			t.alert = Store.s(j, "TX"); t.important = Store.s(j, "isXM"); t.initiator = Store.s(j, "BZRID");
			t.parent = Store.s(j, "FDBSXID"); t.state = Store.s(j, "ZT").isEmpty() ? "0" : Store.s(j, "ZT");
			String ids = Store.s(j, "JSDAIDs");
			for (String id : (ids.replace(",", "").isEmpty() ? t.initiator : ids).split(",")) {
				if (id.isEmpty())
					continue;
				if (store.teacher(id) == null)
					return "1";
				Store.Member m = new Store.Member();
				m.id = id;
				m.state = t.state;
				t.members.add(m);
			}
			store.trans.add(t);
			return "0";
		}
		if (op.equals("doTransCompleted") || op.equals("doTransQuestion")) {
			Store.Trans t = store.trans(a.get(1));
			Store.Member m = t == null ? null : member(t, a.get(0));
			if (m == null)
				return "1";
			if (op.equals("doTransCompleted"))
				m.state = "2";
			else
				m.reply = a.get(2);
			return "0";
		}
		if (op.equals("getTransType")) {
			JsonArray r = new JsonArray();
			for (String id : store.transTypes.keySet())
				r.add(Store.o("gvlistid", Integer.valueOf(id), "name", store.transTypes.get(id)));
			return r.toString();
		}
		if (op.equals("queryInfoTrans"))
			return info(a.get(0)).toString();
		if (op.equals("getSchollCalendarMonth")) {
			JsonArray r = new JsonArray();
			YearMonth month = YearMonth.parse(a.get(0));
			for (int d = 1; d <= month.lengthOfMonth(); d++) {
				String day = month.atDay(d).format(Store.DAY);
				String sx = store.calendar.get(day);
				r.add(Store.o("rq", day, "sx", sx == null ? "" : sx));
			}
			return r.toString();
		}
		return null;
	}

	/** The user's summary: today's open to-dos, overdue ones, questions waiting for an answer, and the answers to the user's own to-dos. */
	private JsonArray info(String user) {
		String today = LocalDate.now().format(Store.DAY), now = LocalDateTime.now().format(Store.MINUTE);
		List<String> day = new ArrayList<String>(), late = new ArrayList<String>(), ask = new ArrayList<String>(),
				mine = new ArrayList<String>();
		for (Store.Trans t : store.trans) {
			Store.Member m = member(t, user);
			if (m != null && m.state.equals("0")) {
				if (overlaps(t, today, today))
					day.add(t.begin.substring(11) + "-" + t.end.substring(11) + " " + t.name);
				if (t.end.compareTo(now) < 0)
					late.add(t.name + "（截止" + t.end + "）");
				if (!t.question.isEmpty() && m.reply.isEmpty())
					ask.add(t.name + "：" + t.question);
			}
			if (t.initiator.equals(user)) {
				int done = 0, answered = 0;
				for (Store.Member x : t.members) {
					done += x.state.equals("2") ? 1 : 0;
					answered += x.reply.isEmpty() ? 0 : 1;
				}
				mine.add(t.name + "：完成" + done + "/" + t.members.size() + (t.question.isEmpty() ? "" : "，回复" + answered + "人"));
			}
		}
		JsonArray r = new JsonArray();
		String[] titles = { "今日待办（" + day.size() + "项）", "逾期未完成（" + late.size() + "项）",
				"待回复的问题（" + ask.size() + "项）", "我发起的待办（" + mine.size() + "项）" };
		List<List<String>> lines = List.of(day, late, ask, mine);
		for (int i = 0; i < titles.length; i++) {
			r.add(Store.o("ctype", "0", "content", titles[i]));
			for (String line : lines.get(i))
				r.add(Store.o("ctype", "1", "content", line));
		}
		return r;
	}
}
