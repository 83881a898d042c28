/*
 * Stand-in for the native game engine (libmonsters): not the engine. Each JNI function logs its
 * call and arguments through android.util.Log with tag "engine" and returns a plain default.
 *
 * One function per native method declared under src/main/java. Messages look like
 * "MyLib.init(/path/app.apk, 800, 480, 533.333, 320.000)". Returns: MyLib.isJniInititalized is
 * true once MyLib.init has been called, getGameID gives "composer", getAuthDefine and other
 * Strings give "", other booleans false, void returns nothing.
 *
 * Build: gcc -shared -fPIC -O1 -Wall -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o libmonsters.so engine.c
 */
#include <jni.h>
#include <stdio.h>
#include <stdarg.h>
#include <string.h>

static volatile int inited; /* set by MyLib.init, read by MyLib.isJniInititalized */

typedef struct { char s[2048]; size_t n; } Buf;

/* Appends printf-style text. On overflow cuts back to the last whole (modified) UTF-8 char,
 * because NewStringUTF must not see a broken sequence. */
static void put(Buf *b, const char *fmt, ...)
{
	va_list ap;
	size_t room = sizeof b->s - b->n, i;
	int r;

	if (room <= 1)
		return;
	va_start(ap, fmt);
	r = vsnprintf(b->s + b->n, room, fmt, ap);
	va_end(ap);
	if (r < 0)
		return;
	if ((size_t)r < room) {
		b->n += r;
		return;
	}
	b->n = sizeof b->s - 1;
	for (i = b->n; i > 0 && ((unsigned char)b->s[i - 1] & 0xC0) == 0x80; i--)
		;
	if (i > 0) {
		unsigned char lead = (unsigned char)b->s[i - 1];
		size_t need = lead >= 0xE0 ? 3 : lead >= 0xC0 ? 2 : 1;
		if (b->n - (i - 1) < need)
			b->n = i - 1;
	}
	b->s[b->n] = '\0';
}

/* A String argument's chars (or "null"); the chars are released before returning. */
static void putstr(JNIEnv *env, Buf *b, jstring s)
{
	const char *c;

	if (!s) {
		put(b, "null");
		return;
	}
	c = (*env)->GetStringUTFChars(env, s, NULL);
	if (!c) {
		(*env)->ExceptionClear(env);
		put(b, "?");
		return;
	}
	put(b, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
}

/* Any other object: its class name from getClass().getName(), or "obj". */
static void putobj(JNIEnv *env, Buf *b, jobject o)
{
	jclass oc, cc;
	jmethodID mid;
	jstring name = NULL;

	if (!o) {
		put(b, "null");
		return;
	}
	oc = (*env)->GetObjectClass(env, o);
	cc = (*env)->FindClass(env, "java/lang/Class");
	mid = cc ? (*env)->GetMethodID(env, cc, "getName", "()Ljava/lang/String;") : NULL;
	if (mid)
		name = (jstring)(*env)->CallObjectMethod(env, oc, mid);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		name = NULL;
	}
	if (name)
		putstr(env, b, name);
	else
		put(b, "obj");
	(*env)->DeleteLocalRef(env, name);
	(*env)->DeleteLocalRef(env, cc);
	(*env)->DeleteLocalRef(env, oc);
}

static const char *elemname(char c)
{
	switch (c) {
	case 'Z': return "boolean";
	case 'B': return "byte";
	case 'C': return "char";
	case 'S': return "short";
	case 'I': return "int";
	case 'J': return "long";
	case 'F': return "float";
	case 'D': return "double";
	default: return "Object";
	}
}

/*
 * Logs "<name>(<args>)" with Log.i("engine", ...). sig has one letter per argument:
 * Z boolean, I int (also byte/char/short), J long, F/D float/double, T String, L other object,
 * '[' plus an element letter for an array (printed as its type and length; a float array
 * also with its values, e.g. "float[3]{100 -1 -1}").
 */
static void logcall(JNIEnv *env, const char *name, const char *sig, ...)
{
	Buf b;
	va_list ap;
	const char *p;
	jclass log;
	jmethodID mid;
	jstring tag, msg;

	b.n = 0;
	b.s[0] = '\0';
	put(&b, "%s(", name);
	va_start(ap, sig);
	for (p = sig; *p; p++) {
		if (p != sig)
			put(&b, ", ");
		switch (*p) {
		case 'Z': put(&b, "%s", va_arg(ap, int) ? "true" : "false"); break;
		case 'I': put(&b, "%d", va_arg(ap, int)); break;
		case 'J': put(&b, "%lld", (long long)va_arg(ap, jlong)); break;
		case 'F': case 'D': put(&b, "%.3f", va_arg(ap, double)); break;
		case 'T': putstr(env, &b, va_arg(ap, jstring)); break;
		case '[': {
			jarray a = va_arg(ap, jarray);
			const char *t = elemname(*++p);
			if (a)
				put(&b, "%s[%d]", t, (int)(*env)->GetArrayLength(env, a));
			else
				put(&b, "null");
			if (a && *p == 'F') { /* a float array also shows its values */
				jsize i, n = (*env)->GetArrayLength(env, a);
				jfloat v;
				put(&b, "{");
				for (i = 0; i < n; i++) {
					(*env)->GetFloatArrayRegion(env, a, i, 1, &v);
					put(&b, i ? " %g" : "%g", (double)v);
				}
				put(&b, "}");
			}
			break;
		}
		default: putobj(env, &b, va_arg(ap, jobject)); break;
		}
	}
	va_end(ap);
	put(&b, ")");

	log = (*env)->FindClass(env, "android/util/Log");
	if (!log) { /* not on Android (plain JVM): say it on stderr instead */
		(*env)->ExceptionClear(env);
		fprintf(stderr, "engine: %s\n", b.s);
		return;
	}
	mid = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	tag = mid ? (*env)->NewStringUTF(env, "engine") : NULL;
	msg = tag ? (*env)->NewStringUTF(env, b.s) : NULL;
	if (msg)
		(*env)->CallStaticIntMethod(env, log, mid, tag, msg);
	if ((*env)->ExceptionCheck(env)) /* e.g. android.jar stubs throwing "Stub!" */
		(*env)->ExceptionClear(env);
	(*env)->DeleteLocalRef(env, msg);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
}

/* com.dradavex.hydra.HydraGame */
JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraGame_sendMsgKeyDown(JNIEnv *env, jobject self, jint keyCode)
{ logcall(env, "HydraGame.sendMsgKeyDown", "I", keyCode); }
JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraGame_sendMsgKeyUp(JNIEnv *env, jobject self, jint keyCode)
{ logcall(env, "HydraGame.sendMsgKeyUp", "I", keyCode); }
JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraGame_init(JNIEnv *env, jobject self)
{ logcall(env, "HydraGame.init", ""); }
JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraGame_sendMsgKeyboardEntryResult(JNIEnv *env, jobject self, jstring text, jboolean canceled)
{ logcall(env, "HydraGame.sendMsgKeyboardEntryResult", "TZ", text, canceled); }
JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraGame_sendMsgMusicFinished(JNIEnv *env, jobject self)
{ logcall(env, "HydraGame.sendMsgMusicFinished", ""); }
JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraGame_sendMsgPopupTextResult(JNIEnv *env, jobject self, jboolean value)
{ logcall(env, "HydraGame.sendMsgPopupTextResult", "Z", value); }
JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraGame_sendMsgSoundFinished(JNIEnv *env, jobject self, jint streamID)
{ logcall(env, "HydraGame.sendMsgSoundFinished", "I", streamID); }

/* com.dradavex.hydra.HydraSocial */
JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraSocial_init(JNIEnv *env, jobject self)
{ logcall(env, "HydraSocial.init", ""); }
JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraSocial_kill(JNIEnv *env, jobject self)
{ logcall(env, "HydraSocial.kill", ""); }
JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraSocial_onFacebookDidLogin(JNIEnv *env, jobject self, jstring authInfo)
{ logcall(env, "HydraSocial.onFacebookDidLogin", "T", authInfo); }
JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraSocial_onFacebookDidLogout(JNIEnv *env, jobject self)
{ logcall(env, "HydraSocial.onFacebookDidLogout", ""); }
JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraSocial_onFacebookError(JNIEnv *env, jobject self, jstring json)
{ logcall(env, "HydraSocial.onFacebookError", "T", json); }
JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraSocial_onFacebookReadyToAuth(JNIEnv *env, jobject self, jstring userId, jstring accessToken, jstring metaData)
{ logcall(env, "HydraSocial.onFacebookReadyToAuth", "TTT", userId, accessToken, metaData); }
JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraSocial_onFacebookDidNotLogin(JNIEnv *env, jobject self)
{ logcall(env, "HydraSocial.onFacebookDidNotLogin", ""); }
JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraSocial_onFacebookPostComplete(JNIEnv *env, jobject self, jstring postId)
{ logcall(env, "HydraSocial.onFacebookPostComplete", "T", postId); }
JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraSocial_onFacebookFriendsReadyToSync(JNIEnv *env, jobject self, jstring userId, jstring facebookFriends)
{ logcall(env, "HydraSocial.onFacebookFriendsReadyToSync", "TT", userId, facebookFriends); }

/* com.dradavex.hydra.HydraSocialGooglePlayServices */
JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraSocialGooglePlayServices_onGoogleDriveData(JNIEnv *env, jclass cls, jstring data, jint status)
{ logcall(env, "HydraSocialGooglePlayServices.onGoogleDriveData", "TI", data, status); }
JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraSocialGooglePlayServices_onGooglePlayAchievement(JNIEnv *env, jclass cls, jstring val)
{ logcall(env, "HydraSocialGooglePlayServices.onGooglePlayAchievement", "T", val); }
JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraSocialGooglePlayServices_onGooglePlayDidFail(JNIEnv *env, jclass cls)
{ logcall(env, "HydraSocialGooglePlayServices.onGooglePlayDidFail", ""); }
JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraSocialGooglePlayServices_onGooglePlayDidLogin(JNIEnv *env, jclass cls)
{ logcall(env, "HydraSocialGooglePlayServices.onGooglePlayDidLogin", ""); }
JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraSocialGooglePlayServices_onGooglePlayDidLogout(JNIEnv *env, jclass cls)
{ logcall(env, "HydraSocialGooglePlayServices.onGooglePlayDidLogout", ""); }
JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraSocialGooglePlayServices_onGooglePlayRefresh(JNIEnv *env, jclass cls)
{ logcall(env, "HydraSocialGooglePlayServices.onGooglePlayRefresh", ""); }
JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraSocialGooglePlayServices_onRefreshMenus(JNIEnv *env, jclass cls)
{ logcall(env, "HydraSocialGooglePlayServices.onRefreshMenus", ""); }

/* com.dradavex.hydra.HydraSocialGooglePushNotifications */
JNIEXPORT jstring JNICALL Java_com_dradavex_hydra_HydraSocialGooglePushNotifications_getAuthDefine(JNIEnv *env, jobject self)
{ logcall(env, "HydraSocialGooglePushNotifications.getAuthDefine", ""); return (*env)->NewStringUTF(env, ""); }
JNIEXPORT jstring JNICALL Java_com_dradavex_hydra_HydraSocialGooglePushNotifications_getGameID(JNIEnv *env, jobject self)
{ logcall(env, "HydraSocialGooglePushNotifications.getGameID", ""); return (*env)->NewStringUTF(env, "composer"); }

/* com.dradavex.hydra.controllers.HydraControllerListener */
JNIEXPORT void JNICALL Java_com_dradavex_hydra_controllers_HydraControllerListener_keyUp(JNIEnv *env, jobject self, jint keyCode)
{ logcall(env, "HydraControllerListener.keyUp", "I", keyCode); }
JNIEXPORT void JNICALL Java_com_dradavex_hydra_controllers_HydraControllerListener_keyDown(JNIEnv *env, jobject self, jint keyCode)
{ logcall(env, "HydraControllerListener.keyDown", "I", keyCode); }
JNIEXPORT void JNICALL Java_com_dradavex_hydra_controllers_HydraControllerListener_axisValue(JNIEnv *env, jobject self, jfloat lx, jfloat ly, jfloat rx, jfloat ry, jfloat leftTrigger, jfloat rightTrigger)
{ logcall(env, "HydraControllerListener.axisValue", "FFFFFF", lx, ly, rx, ry, leftTrigger, rightTrigger); }
JNIEXPORT void JNICALL Java_com_dradavex_hydra_controllers_HydraControllerListener_controllerType(JNIEnv *env, jobject self, jint type)
{ logcall(env, "HydraControllerListener.controllerType", "I", type); }
JNIEXPORT void JNICALL Java_com_dradavex_hydra_controllers_HydraControllerListener_controllerName(JNIEnv *env, jobject self, jstring name)
{ logcall(env, "HydraControllerListener.controllerName", "T", name); }

/* com.dradavex.hydrastore.HydraStore */
JNIEXPORT void JNICALL Java_com_dradavex_hydrastore_HydraStore_init(JNIEnv *env, jobject self)
{ logcall(env, "HydraStore.init", ""); }
JNIEXPORT void JNICALL Java_com_dradavex_hydrastore_HydraStore_kill(JNIEnv *env, jobject self)
{ logcall(env, "HydraStore.kill", ""); }
JNIEXPORT jboolean JNICALL Java_com_dradavex_hydrastore_HydraStore_isConsumable(JNIEnv *env, jobject self, jstring productId)
{ logcall(env, "HydraStore.isConsumable", "T", productId); return JNI_FALSE; }
JNIEXPORT void JNICALL Java_com_dradavex_hydrastore_HydraStore_onValidationResponse(JNIEnv *env, jobject self, jstring productId, jstring message)
{ logcall(env, "HydraStore.onValidationResponse", "TT", productId, message); }
JNIEXPORT void JNICALL Java_com_dradavex_hydrastore_HydraStore_onPurchaseResponse(JNIEnv *env, jobject self, jstring productId, jboolean val, jstring details)
{ logcall(env, "HydraStore.onPurchaseResponse", "TZT", productId, val, details); }
JNIEXPORT void JNICALL Java_com_dradavex_hydrastore_HydraStore_onPurchaseCancelled(JNIEnv *env, jobject self, jstring productId)
{ logcall(env, "HydraStore.onPurchaseCancelled", "T", productId); }

/* com.dradavex.hydratwitter.BBBTwitterActivity */
JNIEXPORT void JNICALL Java_com_dradavex_hydratwitter_BBBTwitterActivity_twitterFollowFinish(JNIEnv *env, jclass cls, jboolean result)
{ logcall(env, "BBBTwitterActivity.twitterFollowFinish", "Z", result); }
JNIEXPORT void JNICALL Java_com_dradavex_hydratwitter_BBBTwitterActivity_twitterTweetFinish(JNIEnv *env, jclass cls, jboolean result)
{ logcall(env, "BBBTwitterActivity.twitterTweetFinish", "Z", result); }

/* com.dradavex.msmcomposer.MyLib */
JNIEXPORT jboolean JNICALL Java_com_dradavex_msmcomposer_MyLib_isJniInititalized(JNIEnv *env, jobject self)
{ logcall(env, "MyLib.isJniInititalized", ""); return inited ? JNI_TRUE : JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_dradavex_msmcomposer_MyLib_itemAlreadyPurchased(JNIEnv *env, jclass cls, jstring productId, jint purchaseState)
{ logcall(env, "MyLib.itemAlreadyPurchased", "TI", productId, purchaseState); return JNI_FALSE; }
JNIEXPORT void JNICALL Java_com_dradavex_msmcomposer_MyLib_purchaseResponse(JNIEnv *env, jclass cls, jboolean success, jstring productId, jint quantity)
{ logcall(env, "MyLib.purchaseResponse", "ZTI", success, productId, quantity); }
JNIEXPORT void JNICALL Java_com_dradavex_msmcomposer_MyLib_accel(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z)
{ logcall(env, "MyLib.accel", "FFF", x, y, z); }
JNIEXPORT void JNICALL Java_com_dradavex_msmcomposer_MyLib_init(JNIEnv *env, jobject self, jstring apkPath, jint width, jint height, jfloat targetWidth, jfloat targetHeight)
{ logcall(env, "MyLib.init", "TIIFF", apkPath, width, height, targetWidth, targetHeight); inited = 1; }
JNIEXPORT void JNICALL Java_com_dradavex_msmcomposer_MyLib_initGL(JNIEnv *env, jobject self)
{ logcall(env, "MyLib.initGL", ""); }
JNIEXPORT void JNICALL Java_com_dradavex_msmcomposer_MyLib_kill(JNIEnv *env, jobject self)
{ logcall(env, "MyLib.kill", ""); }
JNIEXPORT void JNICALL Java_com_dradavex_msmcomposer_MyLib_pause(JNIEnv *env, jobject self, jboolean pause)
{ logcall(env, "MyLib.pause", "Z", pause); }
JNIEXPORT void JNICALL Java_com_dradavex_msmcomposer_MyLib_tick(JNIEnv *env, jobject self)
{ logcall(env, "MyLib.tick", ""); }
JNIEXPORT void JNICALL Java_com_dradavex_msmcomposer_MyLib_touchDown(JNIEnv *env, jobject self, jfloat x, jfloat y)
{ logcall(env, "MyLib.touchDown", "FF", x, y); }
JNIEXPORT void JNICALL Java_com_dradavex_msmcomposer_MyLib_touchMove(JNIEnv *env, jobject self, jfloat x, jfloat y)
{ logcall(env, "MyLib.touchMove", "FF", x, y); }
JNIEXPORT void JNICALL Java_com_dradavex_msmcomposer_MyLib_touchState(JNIEnv *env, jobject self, jfloatArray x, jfloatArray y)
{ logcall(env, "MyLib.touchState", "[F[F", x, y); }
JNIEXPORT void JNICALL Java_com_dradavex_msmcomposer_MyLib_touchUp(JNIEnv *env, jobject self, jfloat x, jfloat y)
{ logcall(env, "MyLib.touchUp", "FF", x, y); }
JNIEXPORT jboolean JNICALL Java_com_dradavex_msmcomposer_MyLib_checkImportedSong(JNIEnv *env, jobject self)
{ logcall(env, "MyLib.checkImportedSong", ""); return JNI_FALSE; }
JNIEXPORT void JNICALL Java_com_dradavex_msmcomposer_MyLib_setAndroidAdLoaded(JNIEnv *env, jclass cls, jboolean loaded)
{ logcall(env, "MyLib.setAndroidAdLoaded", "Z", loaded); }

/* com.dradavex.smartfox.ClientServices */
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnConnection(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnConnection", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnConnectionRetry(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnConnectionRetry", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnConnectionResume(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnConnectionResume", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnConnectionLost(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnConnectionLost", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnDebugMessage(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnDebugMessage", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnConfigLoadSuccess(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnConfigLoadSuccess", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnConfigLoadFailure(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnConfigLoadFailure", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnLogin(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnLogin", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnLoginError(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnLoginError", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnLogout(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnLogout", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnRoomAdd(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnRoomAdd", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnRoomRemove(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnRoomRemove", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnRoomCreationError(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnRoomCreationError", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnRoomJoin(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnRoomJoin", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnRoomJoinError(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnRoomJoinError", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnUserEnterRoom(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnUserEnterRoom", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnUserExitRoom(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnUserExitRoom", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnUserCountChange(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnUserCountChange", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnPublicMessage(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnPublicMessage", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnPrivateMessage(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnPrivateMessage", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnModeratorMessage(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnModeratorMessage", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnAdminMessage(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnAdminMessage", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnObjectMessage(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnObjectMessage", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnExtensionResponse(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnExtensionResponse", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnRoomVariablesUpdate(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnRoomVariablesUpdate", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnUserVariablesUpdate(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnUserVariablesUpdate", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnSubscribeRoomGroup(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnSubscribeRoomGroup", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnSubscribeRoomGroupError(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnSubscribeRoomGroupError", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnUnsubscribeRoomGroup(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnUnsubscribeRoomGroup", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnUnsubscribeRoomGroupError(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnUnsubscribeRoomGroupError", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnSpectatorToPlayer(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnSpectatorToPlayer", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnSpectatorToPlayerError(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnSpectatorToPlayerError", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnPlayerToSpectator(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnPlayerToSpectator", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnPlayerToSpectatorError(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnPlayerToSpectatorError", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnRoomNameChange(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnRoomNameChange", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnRoomNameChangeError(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnRoomNameChangeError", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnRoomPasswordStateChange(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnRoomPasswordStateChange", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnRoomPasswordStateChangeError(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnRoomPasswordStateChangeError", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnRoomCapacityChange(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnRoomCapacityChange", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnRoomCapacityChangeError(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnRoomCapacityChangeError", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnRoomFindResult(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnRoomFindResult", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnUserFindResult(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnUserFindResult", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnInvitation(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnInvitation", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnInvitationReply(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnInvitationReply", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnInvitationReplyError(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnInvitationReplyError", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnUdpInit(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnUdpInit", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnPingPong(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnPingPong", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnSocketError(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnSocketError", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnBuddyMessage(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnBuddyMessage", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnBuddyListInit(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnBuddyListInit", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnBuddyAdd(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnBuddyAdd", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnBuddyRemove(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnBuddyRemove", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnBuddyBlock(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnBuddyBlock", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnBuddyOnlineStateUpdate(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnBuddyOnlineStateUpdate", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnBuddyVariablesUpdate(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnBuddyVariablesUpdate", "L", evt); }
JNIEXPORT void JNICALL Java_com_dradavex_smartfox_ClientServices_OnBuddyError(JNIEnv *env, jobject self, jobject evt)
{ logcall(env, "ClientServices.OnBuddyError", "L", evt); }
