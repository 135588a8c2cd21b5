// Stand-in for the school office server, which can't be had: services/Login.jws (sign-in,
// introduction images, home page banners, push bind).
package stubserver;

import com.google.gson.JsonArray;

import java.util.List;

class LoginService implements StubServer.Service {
	private final Store store;

	LoginService(Store store) {
		this.store = store;
	}

	public String call(String op, List<String> a, String base) {
		if (op.equals("login")) {
			for (Store.Teacher t : store.teachers)
				if (t.login.equals(a.get(0)) && t.md5.equalsIgnoreCase(a.get(1)))
					return Store.o("state", "0", "userid", t.id, "username", t.name).toString();
			return Store.o("state", "1", "userid", "", "username", "").toString();
		}
		if (op.equals("checkIntroductionUpdate")) {
			JsonArray r = new JsonArray();
			for (String[] i : store.intro)
				r.add(Store.o("picpath", base + "images/" + i[0] + ".png", "istop", Integer.valueOf(i[1])));
			return r.toString();
		}
		if (op.equals("refreshMainImg")) {
			JsonArray r = new JsonArray();
			for (Store.Banner b : store.banners)
				r.add(Store.o("path", base + "images/" + b.image + ".png", "id", b.id));
			return r.toString();
		}
		if (op.equals("postBaiduInfoToServer")) {
			if (store.teacher(a.get(0)) == null)
				return "1";
			store.pushBindings.put(a.get(0), new String[] { a.get(1), a.get(2) });
			return "0";
		}
		return null;
	}
}
