// Stand-in for the school office server, which can't be had: services/BBS.jws (new posts,
// replies and their pictures).
package stubserver;

import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.List;

class BBSService implements StubServer.Service {
	private final Store store;

	BBSService(Store store) {
		this.store = store;
	}

	public String call(String op, List<String> a, String base) {
		if (op.equals("getBbsID"))
			return Store.o("state", 1, "PostID", store.newId()).toString();
		if (op.equals("newBbs")) {
			JsonObject j = Store.json(a.get(0));
			Store.Post p = new Store.Post();
			p.publisher = Store.s(j, "PublisherID");
			p.content = Store.s(j, "content");
			p.title = Store.s(j, "title");
			p.time = LocalDateTime.now().format(Store.SECOND);
			Store.Post parent = store.post(Store.s(j, "PostID"));
			if (Store.s(j, "Opr").equals("add") && parent == null && !Store.s(j, "PostID").isEmpty()) {
				p.id = Store.s(j, "PostID");
				store.posts.add(p);
			} else if (Store.s(j, "Opr").equals("reply") && parent != null && !Store.s(j, "id").isEmpty()) {
				p.id = Store.s(j, "id");
				parent.replies.add(p);
			} else {
				return Store.o("state", 0).toString();
			}
			return Store.o("state", 1).toString();
		}
		if (op.equals("bbsAddPic")) {
			JsonObject j = Store.json(a.get(0));
			String id = Store.s(j, "ID");
			Store.Post target = null;
			for (Store.Post p : store.posts) {
				if (p.id.equals(id) && Store.s(j, "Opr").equals("add"))
					target = p;
				for (Store.Post r : p.replies)
					if (r.id.equals(id) && Store.s(j, "Opr").equals("reply"))
						target = r;
			}
			if (target == null)
				return Store.o("state", 0).toString();
			store.addPic(target, Store.s(j, "filename") + Store.s(j, "prefix"), StubServer.base64(a.get(1)));
			return Store.o("state", 1).toString();
		}
		return null;
	}
}
