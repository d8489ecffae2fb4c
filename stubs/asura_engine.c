/*
 * STAND-IN for the native engine libAsura_Android. The real engine (renderer, game, PDF reader)
 * is not part of this project; this plain stand-in defines every `native` method declared under
 * src/main/java so the Java layer can run. Each call prints one line through Java's
 * System.out.println: "[engine] name(args)". It keeps only the state that Java reads back
 * (surface size, PDF reader state) and answers everything else plainly.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(ret, cls, name) JNIEXPORT ret JNICALL Java_com_velsatia_asura_##cls##_##name

/* ---- One growing line of text ---------------------------------------------------------------- */

typedef struct { char *p; size_t n, cap; } Buf;

static void put(Buf *b, const char *fmt, ...)
{
	va_list ap;
	va_start(ap, fmt);
	int len = vsnprintf(NULL, 0, fmt, ap);
	va_end(ap);
	if (b->n + len + 1 > b->cap)
	{
		b->cap = (b->n + len + 1) * 2;
		b->p = realloc(b->p, b->cap);
	}
	va_start(ap, fmt);
	vsnprintf(b->p + b->n, len + 1, fmt, ap);
	va_end(ap);
	b->n += len;
}

static void println(JNIEnv *env, const char *text)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, sys, (*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;"));
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
	jstring s = (*env)->NewStringUTF(env, text);
	(*env)->CallVoidMethod(env, out, m, s);
	(*env)->DeleteLocalRef(env, s);
	(*env)->DeleteLocalRef(env, out);
	(*env)->DeleteLocalRef(env, sys);
}

/*
 * Prints "[engine] name(a, b, ...)". Each character of types names one argument:
 * s jstring, i jint, z jboolean, f jfloat, d jdouble, I jintArray, F jfloatArray,
 * B jbyteArray followed by a jint count (-1 for the whole array).
 */
static void say(JNIEnv *env, const char *name, const char *types, ...)
{
	Buf b = { 0 };
	va_list ap;
	va_start(ap, types);
	put(&b, "[engine] %s(", name);
	for (const char *t = types; *t; ++t)
	{
		if (t != types) put(&b, ", ");
		switch (*t)
		{
		case 's':
		{
			jstring s = va_arg(ap, jstring);
			if (s == NULL) { put(&b, "null"); break; }
			const char *c = (*env)->GetStringUTFChars(env, s, NULL);
			put(&b, "\"%s\"", c);
			(*env)->ReleaseStringUTFChars(env, s, c);
			break;
		}
		case 'i': put(&b, "%d", va_arg(ap, jint)); break;
		case 'z': put(&b, "%s", va_arg(ap, int) ? "true" : "false"); break;
		case 'f':
		case 'd': put(&b, "%g", va_arg(ap, double)); break;
		case 'I':
		case 'F':
		case 'B':
		{
			jarray a = va_arg(ap, jarray);
			jint count = (*t == 'B') ? va_arg(ap, jint) : -1;
			if (a == NULL) { put(&b, "null"); break; }
			jsize len = (*env)->GetArrayLength(env, a);
			if (count < 0 || count > len) count = len;
			void *e = (*env)->GetPrimitiveArrayCritical(env, a, NULL);
			Buf v = { 0 };
			put(&v, "[");
			for (jint i = 0; i < count; ++i)
			{
				if (*t == 'I') put(&v, i ? ", %d" : "%d", ((jint *)e)[i]);
				else if (*t == 'F') put(&v, i ? ", %g" : "%g", ((jfloat *)e)[i]);
				else put(&v, i ? ", %d" : "%d", ((jbyte *)e)[i]);
			}
			(*env)->ReleasePrimitiveArrayCritical(env, a, e, JNI_ABORT);
			put(&v, "]");
			put(&b, "%s", v.p);
			free(v.p);
			break;
		}
		}
	}
	va_end(ap);
	put(&b, ")");
	println(env, b.p);
	free(b.p);
}

/* ---- AsuraLib ------------------------------------------------------------------------------- */

static jint s_width, s_height;

#define VOID0(cls, name) FN(void, cls, name)(JNIEnv *env, jclass c) { say(env, #name, ""); }

FN(jfloat, AsuraLib, getSurfaceWidth)(JNIEnv *env, jclass c) { say(env, "getSurfaceWidth", ""); return (jfloat)s_width; }
FN(jfloat, AsuraLib, getSurfaceHeight)(JNIEnv *env, jclass c) { say(env, "getSurfaceHeight", ""); return (jfloat)s_height; }
FN(void, AsuraLib, setPaths)(JNIEnv *env, jclass c, jstring a, jstring b, jstring t) { say(env, "setPaths", "sss", a, b, t); }
FN(void, AsuraLib, setPathsForExpansionAPK)(JNIEnv *env, jclass c, jstring a, jstring d) { say(env, "setPathsForExpansionAPK", "ss", a, d); }
FN(jboolean, AsuraLib, setKey)(JNIEnv *env, jclass c, jint k, jboolean down) { say(env, "setKey", "iz", k, down); return JNI_TRUE; }
FN(jboolean, AsuraLib, setJoyAxis)(JNIEnv *env, jclass c, jint j, jfloat v) { say(env, "setJoyAxis", "if", j, v); return JNI_TRUE; }
FN(jboolean, AsuraLib, setMouseAxis)(JNIEnv *env, jclass c, jint j, jfloat v) { say(env, "setMouseAxis", "if", j, v); return JNI_TRUE; }
FN(void, AsuraLib, setTouchInfo)(JNIEnv *env, jclass c, jintArray ids, jfloatArray x, jfloatArray y, jboolean press, jboolean move)
{
	say(env, "setTouchInfo", "IFFzz", ids, x, y, press, move);
}
FN(void, AsuraLib, setTextBuffer)(JNIEnv *env, jclass c, jstring s, jint cursor) { say(env, "setTextBuffer", "si", s, cursor); }
VOID0(AsuraLib, endTextInput)
FN(void, AsuraLib, setIsLandscapeOrientation)(JNIEnv *env, jclass c, jboolean l) { say(env, "setIsLandscapeOrientation", "z", l); }
FN(void, AsuraLib, setDeviceDownDirection)(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat z) { say(env, "setDeviceDownDirection", "fff", x, y, z); }
VOID0(AsuraLib, onApplicationCreate)
VOID0(AsuraLib, onCreate)
VOID0(AsuraLib, onStart)
VOID0(AsuraLib, onStop)
VOID0(AsuraLib, onLowMemory)
VOID0(AsuraLib, onLowBattery)
VOID0(AsuraLib, onRestart)
VOID0(AsuraLib, onResume)
VOID0(AsuraLib, onPause)
FN(jboolean, AsuraLib, onBackPressed)(JNIEnv *env, jclass c) { say(env, "onBackPressed", ""); return JNI_FALSE; }
VOID0(AsuraLib, onDestroy)
VOID0(AsuraLib, onSaveInstanceState)
VOID0(AsuraLib, onSurfaceCreated)
VOID0(AsuraLib, onSurfaceDestroyed)
VOID0(AsuraLib, onFocusGained)
VOID0(AsuraLib, onFocusLost)
FN(void, AsuraLib, init)(JNIEnv *env, jclass c, jint w, jint h) { say(env, "init", "ii", w, h); s_width = w; s_height = h; }
FN(jboolean, AsuraLib, step)(JNIEnv *env, jclass c) { say(env, "step", ""); return JNI_TRUE; }
FN(jstring, AsuraLib, getBuildVersion)(JNIEnv *env, jclass c) { say(env, "getBuildVersion", ""); return (*env)->NewStringUTF(env, "1.0.0 (engine stand-in)"); }
FN(jstring, AsuraLib, getProjectName)(JNIEnv *env, jclass c) { say(env, "getProjectName", ""); return (*env)->NewStringUTF(env, "AsuraStandIn"); }
FN(jint, AsuraLib, getSupportedRotation)(JNIEnv *env, jclass c) { say(env, "getSupportedRotation", ""); return -1; }
FN(jboolean, AsuraLib, isDebugOutputEnabled)(JNIEnv *env, jclass c) { return JNI_TRUE; }
FN(jboolean, AsuraLib, isSubmissionBuild)(JNIEnv *env, jclass c) { say(env, "isSubmissionBuild", ""); return JNI_FALSE; }
FN(jstring, AsuraLib, getLocalisedString)(JNIEnv *env, jclass c, jint table, jint id)
{
	char text[64];
	say(env, "getLocalisedString", "ii", table, id);
	snprintf(text, sizeof text, "Text %d.%d", table, id);
	return (*env)->NewStringUTF(env, text);
}
FN(void, AsuraLib, onURLLoaded)(JNIEnv *env, jclass c, jstring url) { say(env, "onURLLoaded", "s", url); }
VOID0(AsuraLib, onWebViewClosed)
FN(void, AsuraLib, processActivityResult)(JNIEnv *env, jclass c, jint req, jint res) { say(env, "processActivityResult", "ii", req, res); }

/* ---- Asura, receivers, alarms, hash IDs, PDF pages ----------------------------------------- */

VOID0(Asura, setWebviewActivityMinimised)
FN(void, AsuraConnectivityReceiver, onConnectivityChanged)(JNIEnv *env, jclass c, jint type) { say(env, "onConnectivityChanged", "i", type); }
FN(void, AsuraAlarmSystem, alarmCallback)(JNIEnv *env, jclass c, jint handle, jbyteArray data) { say(env, "alarmCallback", "iB", handle, data, -1); }
FN(jstring, AsuraAlarmSystem, getAlarmTitle)(JNIEnv *env, jclass c) { say(env, "getAlarmTitle", ""); return (*env)->NewStringUTF(env, "Asura alarms"); }
FN(void, AsuraPDFDocument, storeBitmapData)(JNIEnv *env, jclass c, jintArray pixels) { say(env, "storeBitmapData", "I", pixels); }

/* 32-bit FNV-1a of the string's UTF-8 bytes. */
FN(jint, AsuraHashID, getHashID)(JNIEnv *env, jclass c, jstring s)
{
	say(env, "getHashID", "s", s);
	if (s == NULL) return 0;
	jclass strClass = (*env)->GetObjectClass(env, s);
	jmethodID getBytes = (*env)->GetMethodID(env, strClass, "getBytes", "(Ljava/lang/String;)[B");
	jstring charset = (*env)->NewStringUTF(env, "UTF-8");
	jbyteArray bytes = (jbyteArray)(*env)->CallObjectMethod(env, s, getBytes, charset);
	jsize len = (*env)->GetArrayLength(env, bytes);
	jbyte *p = (*env)->GetByteArrayElements(env, bytes, NULL);
	unsigned int hash = 2166136261u;
	for (jsize i = 0; i < len; ++i)
	{
		hash ^= (unsigned char)p[i];
		hash *= 16777619u;
	}
	(*env)->ReleaseByteArrayElements(env, bytes, p, JNI_ABORT);
	return (jint)hash;
}

/* ---- AsuraHttp ------------------------------------------------------------------------------ */

FN(void, AsuraHttp, onTaskCompleted_1nv)(JNIEnv *env, jclass c, jint h) { say(env, "onTaskCompleted_nv", "i", h); }
FN(void, AsuraHttp, setHeaderData)(JNIEnv *env, jclass c, jint h, jstring d) { say(env, "setHeaderData", "is", h, d); }
FN(void, AsuraHttp, setResponseCode)(JNIEnv *env, jclass c, jint h, jint code, jstring msg) { say(env, "setResponseCode", "iis", h, code, msg); }
FN(void, AsuraHttp, bufferResponseData)(JNIEnv *env, jclass c, jint h, jbyteArray d, jint n) { say(env, "bufferResponseData", "iBi", h, d, n, n); }
FN(void, AsuraHttp, closeBuffer)(JNIEnv *env, jclass c, jint h) { say(env, "closeBuffer", "i", h); }

/* ---- AsuraIAPSystem ------------------------------------------------------------------------- */

FN(jboolean, AsuraIAPSystem, isConsumable)(JNIEnv *env, jclass c, jint sku) { say(env, "isConsumable", "i", sku); return JNI_FALSE; }
FN(jboolean, AsuraIAPSystem, isPurchaseConsumable)(JNIEnv *env, jclass c, jstring d) { say(env, "isPurchaseConsumable", "s", d); return JNI_FALSE; }
FN(jboolean, AsuraIAPSystem, isPurchaseInProgress)(JNIEnv *env, jclass c) { say(env, "isPurchaseInProgress", ""); return JNI_FALSE; }
FN(void, AsuraIAPSystem, onPurchaseRestored)(JNIEnv *env, jclass c, jint sku) { say(env, "onPurchaseRestored", "i", sku); }
FN(void, AsuraIAPSystem, onProductDataReceived)(JNIEnv *env, jclass c, jint sku, jstring t, jstring d, jstring p, jfloat v)
{
	say(env, "onProductDataReceived", "isssf", sku, t, d, p, v);
}
FN(void, AsuraIAPSystem, onConnected)(JNIEnv *env, jclass c, jboolean ok) { say(env, "onConnected", "z", ok); }
VOID0(AsuraIAPSystem, onPurchaseFlowFinished)
VOID0(AsuraIAPSystem, onRestorePurchasesFinished)
VOID0(AsuraIAPSystem, onRetrieveProductDataFinished)
FN(jboolean, AsuraIAPSystem, processItemPurchased)(JNIEnv *env, jclass c, jint id, jstring d) { say(env, "processItemPurchased", "is", id, d); return JNI_TRUE; }
FN(void, AsuraIAPSystem, processItemFailed)(JNIEnv *env, jclass c, jint id, jint why, jstring d) { say(env, "processItemFailed", "iis", id, why, d); }
FN(jboolean, AsuraIAPSystem, processItemRevoked)(JNIEnv *env, jclass c, jint id) { say(env, "processItemRevoked", "i", id); return JNI_TRUE; }

/* ---- PDFReader (r2k): the reader's state and its events back to Java ------------------------ */

#define MAX_DOCS 16
#define MAX_MARKS 64

static jboolean s_initialised, s_open;
static jint s_page, s_pageCount;
static jboolean s_screenTimeout, s_pageSlide, s_doublePage;
static jdouble s_brightness = 1.0;
static struct { char name[256]; jint count; jint pages[MAX_MARKS]; } s_docs[MAX_DOCS];

static int findDoc(JNIEnv *env, jstring name, int create)
{
	const char *c = (*env)->GetStringUTFChars(env, name, NULL);
	int found = -1;
	for (int i = 0; i < MAX_DOCS && found < 0; ++i)
	{
		if (s_docs[i].name[0] != 0 && strcmp(s_docs[i].name, c) == 0) found = i;
	}
	for (int i = 0; i < MAX_DOCS && found < 0 && create; ++i)
	{
		if (s_docs[i].name[0] == 0)
		{
			snprintf(s_docs[i].name, sizeof s_docs[i].name, "%s", c);
			found = i;
		}
	}
	(*env)->ReleaseStringUTFChars(env, name, c);
	return found;
}

/* Calls a static PDFReader event method with the event's name first. */
static void event(JNIEnv *env, jclass c, const char *method, const char *sig, const char *type, ...)
{
	jmethodID m = (*env)->GetStaticMethodID(env, c, method, sig);
	jvalue args[4];
	va_list ap;
	va_start(ap, type);
	args[0].l = (*env)->NewStringUTF(env, type);
	int i = 1;
	for (const char *k = strchr(sig, ';') + 1; *k != ')'; ++k)
	{
		if (*k == 'L') { args[i++].l = va_arg(ap, jobject); k = strchr(k, ';'); }
		else if (*k == 'I') args[i++].i = va_arg(ap, jint);
		else if (*k == 'Z') args[i++].z = (jboolean)va_arg(ap, int);
		else if (*k == 'F') args[i++].f = (jfloat)va_arg(ap, double);
	}
	va_end(ap);
	(*env)->CallStaticVoidMethodA(env, c, m, args);
}

/* Counts the page objects ("/Type /Page", not "/Type /Pages") in a PDF file. */
static jint countPages(const char *path)
{
	FILE *f = fopen(path, "rb");
	if (f == NULL) return 0;
	fseek(f, 0, SEEK_END);
	long size = ftell(f);
	fseek(f, 0, SEEK_SET);
	char *data = malloc(size + 1);
	size = (long)fread(data, 1, size, f);
	fclose(f);
	data[size] = 0;
	jint pages = 0;
	for (long i = 0; i + 5 < size; ++i)
	{
		if (memcmp(data + i, "/Type", 5) != 0) continue;
		long j = i + 5;
		while (j < size && (data[j] == ' ' || data[j] == '\r' || data[j] == '\n')) ++j;
		if (j + 5 <= size && memcmp(data + j, "/Page", 5) == 0 && (j + 5 == size || data[j + 5] != 's')) ++pages;
	}
	free(data);
	return pages;
}

/* Counts the top-level entries of a JSON array. */
static jint countEntries(const char *json)
{
	int depth = 0, inString = 0, entries = 0, seen = 0;
	for (const char *p = json; *p; ++p)
	{
		if (inString)
		{
			if (*p == '\\' && p[1]) ++p;
			else if (*p == '"') inString = 0;
			continue;
		}
		if (*p == ' ' || *p == '\t' || *p == '\r' || *p == '\n') continue;
		if (depth == 1 && !seen && *p != ']') { seen = 1; entries = 1; }
		if (*p == '"') inString = 1;
		else if (*p == '[' || *p == '{') ++depth;
		else if (*p == ']' || *p == '}') --depth;
		else if (*p == ',' && depth == 1) ++entries;
	}
	return entries;
}

FN(jboolean, r2k_PDFReader, cordovaInitialise)(JNIEnv *env, jclass c)
{
	say(env, "cordovaInitialise", "");
	jboolean first = !s_initialised;
	s_initialised = JNI_TRUE;
	return first;
}

/* Opens the reader on data whose page count `count` works out, then reports the document loaded. */
static void openReader(JNIEnv *env, jclass c, jstring data, jint (*count)(const char *), jint start, jstring message)
{
	const char *p = (*env)->GetStringUTFChars(env, data, NULL);
	s_pageCount = count(p);
	(*env)->ReleaseStringUTFChars(env, data, p);
	s_open = JNI_TRUE;
	s_page = start;
	event(env, c, "onDocumentLoaded", "(Ljava/lang/String;Ljava/lang/String;)V", "Asura.pdf.documentLoaded", message);
}

FN(void, r2k_PDFReader, startPDFViewer)(JNIEnv *env, jclass c, jstring path, jstring title, jstring product, jint start)
{
	say(env, "startPDFViewer", "sssi", path, title, product, start);
	openReader(env, c, path, countPages, start, path);
}

FN(void, r2k_PDFReader, startPDFPreview)(JNIEnv *env, jclass c, jstring images, jstring title, jstring product, jint start)
{
	say(env, "startPDFPreview", "sssi", images, title, product, start);
	openReader(env, c, images, countEntries, start, title);
}

FN(void, r2k_PDFReader, close)(JNIEnv *env, jclass c)
{
	say(env, "close", "");
	s_open = JNI_FALSE;
	s_page = 0;
	s_pageCount = 0;
	event(env, c, "onDocumentClosed", "(Ljava/lang/String;)V", "Asura.pdf.documentClosed");
}

FN(void, r2k_PDFReader, gotoPage)(JNIEnv *env, jclass c, jint page)
{
	say(env, "gotoPage", "i", page);
	jint last = s_page;
	s_page = page;
	event(env, c, "onPageChanged", "(Ljava/lang/String;II)V", "Asura.pdf.pageChanged", last, page);
}

FN(jint, r2k_PDFReader, getCurrentPage)(JNIEnv *env, jclass c) { say(env, "getCurrentPage", ""); return s_page; }
FN(jint, r2k_PDFReader, getPageCount)(JNIEnv *env, jclass c) { say(env, "getPageCount", ""); return s_pageCount; }

FN(void, r2k_PDFReader, setBookmarks)(JNIEnv *env, jclass c, jstring doc, jintArray pages)
{
	say(env, "setBookmarks", "sI", doc, pages);
	int d = findDoc(env, doc, 1);
	if (d < 0) return;
	jint n = (*env)->GetArrayLength(env, pages);
	if (n > MAX_MARKS) n = MAX_MARKS;
	(*env)->GetIntArrayRegion(env, pages, 0, n, s_docs[d].pages);
	s_docs[d].count = n;
	for (jint i = 0; i < n; ++i)
	{
		event(env, c, "onBookmarkUpdated", "(Ljava/lang/String;IZ)V", "Asura.pdf.bookmarkUpdated", s_docs[d].pages[i], JNI_TRUE);
	}
}

FN(jint, r2k_PDFReader, getBookmark)(JNIEnv *env, jclass c, jstring doc, jint offset)
{
	say(env, "getBookmark", "si", doc, offset);
	int d = findDoc(env, doc, 0);
	return (d >= 0 && offset >= 0 && offset < s_docs[d].count) ? s_docs[d].pages[offset] : -1;
}

FN(jint, r2k_PDFReader, getBookmarkCount)(JNIEnv *env, jclass c, jstring doc)
{
	say(env, "getBookmarkCount", "s", doc);
	int d = findDoc(env, doc, 0);
	return (d >= 0) ? s_docs[d].count : 0;
}

FN(jboolean, r2k_PDFReader, isScreenTimeoutEnabled)(JNIEnv *env, jclass c) { say(env, "isScreenTimeoutEnabled", ""); return s_screenTimeout; }
FN(jboolean, r2k_PDFReader, isPageSlideAnimationEnabled)(JNIEnv *env, jclass c) { say(env, "isPageSlideAnimationEnabled", ""); return s_pageSlide; }
FN(jboolean, r2k_PDFReader, isDoublePageViewEnabled)(JNIEnv *env, jclass c) { say(env, "isDoublePageViewEnabled", ""); return s_doublePage; }
FN(jstring, r2k_PDFReader, getMigratedData)(JNIEnv *env, jclass c) { say(env, "getMigratedData", ""); return (*env)->NewStringUTF(env, ""); }

FN(void, r2k_PDFReader, updateBoolSetting)(JNIEnv *env, jclass c, jstring name, jboolean value)
{
	say(env, "updateBoolSetting", "sz", name, value);
	const char *n = (*env)->GetStringUTFChars(env, name, NULL);
	jboolean *setting = strcmp(n, "ScreenTimeout") == 0 ? &s_screenTimeout
		: strcmp(n, "PageSlideAnimation") == 0 ? &s_pageSlide
		: strcmp(n, "DoublePageView") == 0 ? &s_doublePage : NULL;
	(*env)->ReleaseStringUTFChars(env, name, n);
	if (setting == NULL) return;
	jboolean old = *setting;
	*setting = value;
	event(env, c, "onSettingChanged", "(Ljava/lang/String;Ljava/lang/String;ZZ)V", "Asura.pdf.settingChanged", name, old, value);
}

FN(void, r2k_PDFReader, updateDoubleSetting)(JNIEnv *env, jclass c, jstring name, jdouble value)
{
	say(env, "updateDoubleSetting", "sd", name, value);
	jdouble old = s_brightness;
	s_brightness = value;
	event(env, c, "onSettingChanged", "(Ljava/lang/String;Ljava/lang/String;FF)V", "Asura.pdf.settingChanged", name, old, value);
}

FN(jboolean, r2k_PDFReader, removeOldAppData)(JNIEnv *env, jclass c) { say(env, "removeOldAppData", ""); return JNI_FALSE; }
FN(jboolean, r2k_PDFReader, isDocumentOpen)(JNIEnv *env, jclass c) { say(env, "isDocumentOpen", ""); return s_open; }

/* ---- AsuraJNIUnitTest: real string round trips --------------------------------------------- */

static jboolean callCheck(JNIEnv *env, jclass c, const char *method, jstring s)
{
	return (*env)->CallStaticBooleanMethod(env, c, (*env)->GetStaticMethodID(env, c, method, "(Ljava/lang/String;)Z"), s);
}

FN(jboolean, unittests_AsuraJNIUnitTest, testJavaUTF8StringNative)(JNIEnv *env, jclass c, jstring s)
{
	say(env, "testJavaUTF8StringNative", "s", s);
	const char *utf8 = (*env)->GetStringUTFChars(env, s, NULL);
	jstring copy = (*env)->NewStringUTF(env, utf8);
	(*env)->ReleaseStringUTFChars(env, s, utf8);
	return callCheck(env, c, "testUTF8String", copy);
}

static jstring copyUnicode(JNIEnv *env, jstring s)
{
	jsize len = (*env)->GetStringLength(env, s);
	const jchar *chars = (*env)->GetStringChars(env, s, NULL);
	jstring copy = (*env)->NewString(env, chars, len);
	(*env)->ReleaseStringChars(env, s, chars);
	return copy;
}

FN(jboolean, unittests_AsuraJNIUnitTest, testJavaUnicodeStringNative)(JNIEnv *env, jclass c, jstring s)
{
	say(env, "testJavaUnicodeStringNative", "s", s);
	return callCheck(env, c, "testUnicodeCharString", copyUnicode(env, s));
}

FN(jstring, unittests_AsuraJNIUnitTest, testReturnedJavaStringNative)(JNIEnv *env, jclass c)
{
	say(env, "testReturnedJavaStringNative", "");
	jstring s = (jstring)(*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "getTestUnicodeJavaString", "()Ljava/lang/String;"));
	return copyUnicode(env, s);
}
