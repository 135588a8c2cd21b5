/*
 * SysbsJni: the app's web-service client. Each native method of com.brimenex.sysbs.SysbsWebService
 * makes one SOAP 1.1 call (HTTP/1.0 POST over plain POSIX sockets) to the URL it gets first:
 * operation = the Java method's name, <arg0>... = the other arguments (XML-escaped UTF-8, byte[] as
 * base64). The text of <OPReturn> inside <OPResponse> comes back as WebServiceStringResult(0, text),
 * or parsed as an int; any transport, HTTP or envelope error gives WebServiceStringResult(-1, "")
 * or -1.
 */
#define _POSIX_C_SOURCE 200112L
#include <jni.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <netdb.h>
#include <sys/socket.h>
#include <sys/time.h>

#define TIMEOUT_S 30

struct buf { char *p; size_t n, cap; int bad; };

static void addn(struct buf *b, const char *s, size_t n)
{
	if (b->bad)
		return;
	if (b->n + n + 1 > b->cap) {
		size_t cap = (b->n + n + 1) * 2;
		char *p = realloc(b->p, cap);
		if (!p) {
			b->bad = 1;
			return;
		}
		b->p = p;
		b->cap = cap;
	}
	memcpy(b->p + b->n, s, n);
	b->n += n;
	b->p[b->n] = 0;
}

static void add(struct buf *b, const char *s)
{
	addn(b, s, strlen(s));
}

static void add_xml(struct buf *b, const char *s, size_t n)
{
	for (size_t i = 0; i < n; i++) {
		switch (s[i]) {
		case '&': add(b, "&amp;"); break;
		case '<': add(b, "&lt;"); break;
		case '>': add(b, "&gt;"); break;
		case '"': add(b, "&quot;"); break;
		case '\'': add(b, "&apos;"); break;
		case '\r': add(b, "&#13;"); break;
		default: addn(b, s + i, 1);
		}
	}
}

static void add_base64(struct buf *b, const unsigned char *s, size_t n)
{
	static const char t[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	for (size_t i = 0; i < n; i += 3) {
		unsigned long v = (unsigned long)s[i] << 16 | (i + 1 < n ? s[i + 1] << 8 : 0)
			| (i + 2 < n ? s[i + 2] : 0);
		char q[4] = { t[v >> 18 & 63], t[v >> 12 & 63],
			i + 1 < n ? t[v >> 6 & 63] : '=', i + 2 < n ? t[v & 63] : '=' };
		addn(b, q, 4);
	}
}

static void add_utf8(struct buf *b, unsigned long c)
{
	char q[4];
	size_t n;
	if (c < 0x80) {
		q[0] = (char)c;
		n = 1;
	} else if (c < 0x800) {
		q[0] = (char)(0xC0 | c >> 6);
		q[1] = (char)(0x80 | (c & 63));
		n = 2;
	} else if (c < 0x10000) {
		q[0] = (char)(0xE0 | c >> 12);
		q[1] = (char)(0x80 | (c >> 6 & 63));
		q[2] = (char)(0x80 | (c & 63));
		n = 3;
	} else {
		q[0] = (char)(0xF0 | (c >> 18 & 7));
		q[1] = (char)(0x80 | (c >> 12 & 63));
		q[2] = (char)(0x80 | (c >> 6 & 63));
		q[3] = (char)(0x80 | (c & 63));
		n = 4;
	}
	addn(b, q, n);
}

/* Appends the text between s and e with the XML entities (named and numeric) resolved. */
static void add_unxml(struct buf *b, const char *s, const char *e)
{
	static const char *ent[] = { "lt;<", "gt;>", "amp;&", "quot;\"", "apos;'" };
	while (s < e) {
		if (*s == '&' && s[1] == '#') {
			char *end;
			unsigned long c = s[2] == 'x' || s[2] == 'X' ? strtoul(s + 3, &end, 16)
				: strtoul(s + 2, &end, 10);
			if (end < e && *end == ';' && c <= 0x10FFFF) {
				add_utf8(b, c);
				s = end + 1;
				continue;
			}
		} else if (*s == '&') {
			size_t i, l = 0;
			for (i = 0; i < sizeof ent / sizeof *ent; i++) {
				l = strlen(ent[i]) - 1;
				if ((size_t)(e - s - 1) >= l && !strncmp(s + 1, ent[i], l))
					break;
			}
			if (i < sizeof ent / sizeof *ent) {
				addn(b, ent[i] + l, 1);
				s += l + 1;
				continue;
			}
		}
		addn(b, s++, 1);
	}
}

/* Appends a Java String as real UTF-8 (XML-escaped if xml), or a byte[] as base64. */
static int add_java(JNIEnv *env, struct buf *b, jobject o, int xml)
{
	jclass sc = (*env)->FindClass(env, "java/lang/String");
	jbyteArray a = o;
	if (!o)
		return xml ? 0 : -1;
	if ((*env)->IsInstanceOf(env, o, sc)) {
		jmethodID m = (*env)->GetMethodID(env, sc, "getBytes", "(Ljava/lang/String;)[B");
		a = (*env)->CallObjectMethod(env, o, m, (*env)->NewStringUTF(env, "UTF-8"));
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionClear(env);
			return -1;
		}
	}
	jsize n = (*env)->GetArrayLength(env, a);
	jbyte *p = (*env)->GetByteArrayElements(env, a, NULL);
	if (!p)
		return -1;
	if (a != o)
		(xml ? add_xml : addn)(b, (const char *)p, n);
	else
		add_base64(b, (const unsigned char *)p, n);
	(*env)->ReleaseByteArrayElements(env, a, p, JNI_ABORT);
	return 0;
}

/* POSTs body to url (http://host[:port][/path][?query]); leaves the whole answer in resp. */
static int http_post(const char *url, struct buf *body, struct buf *resp)
{
	char host[256], port[16] = "80", len[32];
	struct addrinfo hints = { 0 }, *ai, *p;
	struct timeval tv = { TIMEOUT_S, 0 };
	struct buf req = { 0 };
	int fd = -1, rc = -1;
	if (strncmp(url, "http://", 7))
		return -1;
	const char *h = url + 7, *e = h + strcspn(h, "/?"), *c = memchr(h, ':', e - h);
	if (!c)
		c = e;
	else if (c + 1 < e && (size_t)(e - c - 1) < sizeof port)
		snprintf(port, sizeof port, "%.*s", (int)(e - c - 1), c + 1);
	else
		return -1;
	if (c == h || (size_t)(c - h) >= sizeof host)
		return -1;
	snprintf(host, sizeof host, "%.*s", (int)(c - h), h);
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	if (getaddrinfo(host, port, &hints, &ai))
		return -1;
	for (p = ai; p; p = p->ai_next) {
		fd = socket(p->ai_family, p->ai_socktype, p->ai_protocol);
		if (fd < 0)
			continue;
		/* On Linux the send timeout also bounds connect(). */
		setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
		setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
		if (!connect(fd, p->ai_addr, p->ai_addrlen))
			break;
		close(fd);
		fd = -1;
	}
	freeaddrinfo(ai);
	if (fd < 0)
		return -1;
	add(&req, "POST ");
	if (*e != '/')
		add(&req, "/");
	add(&req, e);
	add(&req, " HTTP/1.0\r\nHost: ");
	addn(&req, h, strcspn(h, "/?"));
	snprintf(len, sizeof len, "%zu", body->n);
	add(&req, "\r\nContent-Type: text/xml; charset=utf-8\r\nSOAPAction: \"\"\r\nContent-Length: ");
	add(&req, len);
	add(&req, "\r\n\r\n");
	addn(&req, body->p, body->n);
	if (req.bad)
		goto done;
	for (size_t off = 0; off < req.n;) {
		ssize_t r = send(fd, req.p + off, req.n - off, MSG_NOSIGNAL);
		if (r < 0 && errno == EINTR)
			continue;
		if (r <= 0)
			goto done;
		off += r;
	}
	for (;;) {
		char chunk[8192];
		ssize_t r = recv(fd, chunk, sizeof chunk, 0);
		if (r < 0 && errno == EINTR)
			continue;
		if (r < 0)
			goto done;
		if (r == 0)
			break;
		addn(resp, chunk, r);
	}
	rc = resp->bad || !resp->n ? -1 : 0;
done:
	close(fd);
	free(req.p);
	return rc;
}

/* Finds the start tag whose local name (any "prefix:" dropped) is name, attributes allowed;
 * gives the place after its '>' and tells in *empty whether it closes itself, or NULL. */
static const char *find_tag(const char *s, const char *name, int *empty)
{
	size_t n = strlen(name);
	for (; (s = strchr(s, '<')); s++) {
		const char *t = s + 1, *c = t + strcspn(t, ":/> \t\r\n");
		if (*c == ':')
			t = c + 1;
		if (strncmp(t, name, n) || !t[n] || !strchr("/> \t\r\n", t[n]))
			continue;
		const char *g = strchr(t + n, '>');
		if (!g)
			return NULL;
		*empty = g[-1] == '/';
		return g + 1;
	}
	return NULL;
}

/* Makes the call op(args) to url; on success gives 0 with the return text (UTF-8) in out. */
static int call(JNIEnv *env, const char *op, jstring url, int n, const jobject *args,
	struct buf *out)
{
	struct buf u = { 0 }, body = { 0 }, resp = { 0 };
	char name[128];
	const char *s, *e;
	int status, empty, rc = -1;
	if (add_java(env, &u, url, 0) || u.bad)
		goto done;
	add(&body, "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
		"<soapenv:Body><");
	add(&body, op);
	add(&body, ">");
	for (int i = 0; i < n; i++) {
		snprintf(name, sizeof name, "<arg%d>", i);
		add(&body, name);
		if (add_java(env, &body, args[i], 1))
			goto done;
		snprintf(name, sizeof name, "</arg%d>", i);
		add(&body, name);
	}
	add(&body, "</");
	add(&body, op);
	add(&body, "></soapenv:Body></soapenv:Envelope>");
	if (body.bad || http_post(u.p, &body, &resp))
		goto done;
	if (sscanf(resp.p, "HTTP/%*d.%*d %d", &status) != 1 || status != 200
		|| !(s = strstr(resp.p, "\r\n\r\n")))
		goto done;
	snprintf(name, sizeof name, "%sResponse", op);
	if (!(s = find_tag(s, name, &empty)) || empty)
		goto done;
	snprintf(name, sizeof name, "%sReturn", op);
	if (!(s = find_tag(s, name, &empty)))
		goto done;
	if (!empty) {
		if (!(e = strchr(s, '<')) || e[1] != '/')
			goto done;
		add_unxml(out, s, e);
	}
	rc = out->bad ? -1 : 0;
done:
	free(u.p);
	free(body.p);
	free(resp.p);
	return rc;
}

static jobject result(JNIEnv *env, int ret, const char *s, size_t n)
{
	jclass sc = (*env)->FindClass(env, "java/lang/String");
	jclass rc = (*env)->FindClass(env, "com/brimenex/common/WebServiceStringResult");
	jbyteArray a = (*env)->NewByteArray(env, n);
	if (!sc || !rc || !a)
		return NULL;
	(*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)s);
	jobject str = (*env)->NewObject(env, sc,
		(*env)->GetMethodID(env, sc, "<init>", "([BLjava/lang/String;)V"), a,
		(*env)->NewStringUTF(env, "UTF-8"));
	return (*env)->NewObject(env, rc,
		(*env)->GetMethodID(env, rc, "<init>", "(ILjava/lang/String;)V"), ret, str);
}

static jobject str_call(JNIEnv *env, const char *op, jstring url, int n, const jobject *args)
{
	struct buf t = { 0 };
	jobject r = call(env, op, url, n, args, &t) ? result(env, -1, "", 0)
		: result(env, 0, t.p ? t.p : "", t.n);
	free(t.p);
	return r;
}

static jint int_call(JNIEnv *env, const char *op, jstring url, int n, const jobject *args)
{
	struct buf t = { 0 };
	char *end;
	long v = -1;
	if (!call(env, op, url, n, args, &t) && t.n) {
		v = strtol(t.p, &end, 10);
		end += strspn(end, " \t\r\n");
		if (*end || end == t.p)
			v = -1;
	}
	free(t.p);
	return (jint)v;
}

#define A0
#define A1 , jobject a
#define A2 , jobject a, jobject b
#define A3 , jobject a, jobject b, jobject c
#define V0 NULL
#define V1 (jobject[]){ a }
#define V2 (jobject[]){ a, b }
#define V3 (jobject[]){ a, b, c }
#define WS(type, fn, op, n) \
	JNIEXPORT type JNICALL Java_com_brimenex_sysbs_SysbsWebService_##op(JNIEnv *env, \
		jobject self, jstring url A##n) { (void)self; return fn(env, #op, url, n, V##n); }

WS(jobject, str_call, login, 2)
WS(jobject, str_call, getTransCalendar, 2)
WS(jobject, str_call, queryAllTrans, 1)
WS(jint, int_call, addTrans, 1)
WS(jobject, str_call, query, 2)
WS(jobject, str_call, getTransType, 0)
WS(jobject, str_call, queryInfoTrans, 1)
WS(jobject, str_call, getNotices, 2)
WS(jobject, str_call, getGroupInfoById, 1)
WS(jobject, str_call, getAllMembers, 0)
WS(jint, int_call, commitGroup, 1)
WS(jobject, str_call, getGrouList, 1)
WS(jint, int_call, deleteGroup, 1)
WS(jobject, str_call, getWorkLogById, 1)
WS(jobject, str_call, getWorkLog, 2)
WS(jint, int_call, saveWorkLog, 1)
WS(jobject, str_call, getSchollCalendarMonth, 1)
WS(jint, int_call, postBaiduInfoToServer, 3)
WS(jint, int_call, doTransQuestion, 3)
WS(jint, int_call, doTransCompleted, 2)
WS(jobject, str_call, checkIntroductionUpdate, 0)
WS(jobject, str_call, newBbs, 1)
WS(jobject, str_call, bbsAddPic, 2)
WS(jobject, str_call, getBbsID, 0)
WS(jobject, str_call, refreshMainImg, 0)
