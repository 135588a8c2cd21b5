// Stand-in for the school office server, which can't be had: services/Note.jws (notices and
// work logs).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class NoteService implements StubServer.Service {
	private final Store store;

	NoteService(Store store) {
		this.store = store;
	}

	public String call(String op, List<String> a, String base) {
		if (op.equals("getNotices")) {
			List<Store.Notice> list = new ArrayList<Store.Notice>(store.notices);
			Collections.sort(list, new Comparator<Store.Notice>() {
				public int compare(Store.Notice x, Store.Notice y) {
					return y.time.compareTo(x.time);
				}
			});
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (Store.Notice n : list)
				rows.add(Store.o("noteid", n.id, "topic", n.topic, "publicdate", n.time, "url", base + "notice?id=" + n.id,
						"imgurl", n.img.isEmpty() ? "" : base + "images/" + n.img + ".png",
						"publicer", store.name(n.publisher), "istop", n.top ? "重要" : "普通"));
			return Store.page(rows, "10", a.get(1)).toString();
		}
		if (op.equals("getWorkLog")) {
			JsonArray r = new JsonArray();
			YearMonth month = YearMonth.parse(a.get(1));
			for (int d = 1; d <= month.lengthOfMonth(); d++) {
				LocalDate day = month.atDay(d);
				Store.WorkLog w = log(a.get(0), day.format(Store.DAY));
				boolean work = day.getDayOfWeek() != DayOfWeek.SATURDAY && day.getDayOfWeek() != DayOfWeek.SUNDAY;
				r.add(Store.o("noteid", w == null ? "0" : w.id, "cday", String.valueOf(d), "isgz", work ? "1" : "0"));
			}
			return r.toString();
		}
		if (op.equals("getWorkLogById")) {
			JsonArray r = new JsonArray();
			for (Store.WorkLog w : store.workLogs)
				if (w.id.equals(a.get(0)))
					r.add(Store.o("dd", w.dd, "am", w.am, "pm", w.pm, "rm", w.rm));
			return r.toString();
		}
		if (op.equals("saveWorkLog")) {
			JsonObject j = Store.json(a.get(0));
			String id = Store.s(j, "noteid"), day = LocalDate.parse(Store.s(j, "rq")).format(Store.DAY);
			Store.WorkLog w = null;
			if (id.equals("0") || id.isEmpty()) {
				w = log(Store.s(j, "jsdaid"), day);
				if (w == null) {
					w = new Store.WorkLog();
					w.id = store.newId();
					store.workLogs.add(w);
				}
			} else {
				for (Store.WorkLog x : store.workLogs)
					if (x.id.equals(id))
						w = x;
				if (w == null)
					return "1";
			}
			w.teacher = Store.s(j, "jsdaid");
			w.day = day;
			w.dd = Store.s(j, "dd");
			w.am = Store.s(j, "am");
			w.pm = Store.s(j, "pm");
			w.rm = Store.s(j, "rm");
			return "0";
		}
		return null;
	}

	private Store.WorkLog log(String teacher, String day) {
		for (Store.WorkLog w : store.workLogs)
			if (w.teacher.equals(teacher) && w.day.equals(day))
				return w;
		return null;
	}
}
