// Stand-in for the school office server, which can't be had: an HTTP server on loopback that
// answers the app's SOAP calls (services/*.jws) and serves its pages, query.xml and images.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StubServer {
	/** One web service: answers operation op with args, or null when it has no such operation. */
	public interface Service {
		String call(String op, List<String> args, String base) throws Exception;
	}

	private final HttpServer server;
	private final Store store = new Store();
	private final Map<String, Service> services = new ConcurrentHashMap<String, Service>();
	private final Pages pages = new Pages(store);

	static {
		System.setProperty("java.awt.headless", "true");
	}

	public StubServer(int port) throws IOException {
		services.put("Login.jws", new LoginService(store));
		services.put("BaseData.jws", new BaseDataService(store));
		services.put("RC.jws", new RCService(store));
		services.put("Note.jws", new NoteService(store));
		services.put("BBS.jws", new BBSService(store));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					if (ex.getRequestMethod().equals("POST") && ex.getRequestURI().getPath().startsWith("/services/"))
						soap(ex);
					else
						pages.get(ex, base(ex));
				} catch (Exception e) {
					send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
				} finally {
					ex.close();
				}
			}
		});
	}

	public void start() {
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Hands one web service's calls (e.g. "BaseData.jws") to another answerer, as a test needs. */
	public void setService(String name, Service service) {
		services.put(name, service);
	}

	/** The Baidu user id and channel id that postBaiduInfoToServer stored for a user, or null. */
	public String[] getPushBinding(String userId) {
		return store.pushBindings.get(userId);
	}

	public static void main(String[] args) throws IOException {
		StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		s.start();
		System.out.println("stand-in school server on http://127.0.0.1:" + s.getPort() + "/");
	}

	/** http://host:port/ as the request names this server. */
	private String base(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		return "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + getPort() : host) + "/";
	}

	private void soap(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		Service service = services.get(path.substring(path.lastIndexOf('/') + 1));
		byte[] body = ex.getRequestBody().readAllBytes();
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Element env = f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
		Element call = first(first(env));
		String op = call == null ? "" : call.getLocalName();
		List<String> args = new ArrayList<String>();
		for (Element a = first(call); a != null; a = next(a))
			args.add(a.getTextContent());
		String result = null;
		String fault = "no operation " + op;
		if (service != null) {
			try {
				result = service.call(op, args, base(ex));
			} catch (Exception e) {
				fault = op + ": " + e;
			}
		}
		String xml;
		int status = 200;
		if (result != null) {
			xml = "<soapenv:Body><" + op + "Response><" + op + "Return>" + esc(result) + "</" + op + "Return></"
					+ op + "Response></soapenv:Body>";
		} else {
			status = 500;
			xml = "<soapenv:Body><soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + esc(fault)
					+ "</faultstring></soapenv:Fault></soapenv:Body>";
		}
		xml = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ xml + "</soapenv:Envelope>";
		send(ex, status, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	private static Element first(Node n) {
		if (n == null)
			return null;
		Node c = n.getFirstChild();
		while (c != null && !(c instanceof Element))
			c = c.getNextSibling();
		return (Element) c;
	}

	private static Element next(Node n) {
		Node c = n.getNextSibling();
		while (c != null && !(c instanceof Element))
			c = c.getNextSibling();
		return (Element) c;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static byte[] base64(String s) {
		return Base64.getMimeDecoder().decode(s);
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
