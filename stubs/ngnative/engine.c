/* Stands in for the start-up side of the vendor's map engine libngnative (MapRenderer's lifecycle,
 * settings and map-version natives): it registers the Java callbacks, keeps the settings and the
 * developer key, and answers the map-version and metadata requests. It knows one map version, that
 * of the .skm data it reads; the installed version is kept in the version file in the maps folder.
 * Also the JNI helpers the other files use. */
#define _GNU_SOURCE
#include "engine.h"
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define REVISION 1

pthread_mutex_t lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
static jmethodID callbacks[CALLBACKS];
static char *key, *version_file;
char *base_url, *style_file;
static int unit = 2, local_version, metadata_version = -1;

char *text(JNIEnv *env, jstring s)
{
    const char *chars = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    char *copy = strdup(chars ? chars : "");
    if (chars) {
        (*env)->ReleaseStringUTFChars(env, s, chars);
    }
    return copy;
}

jstring string(JNIEnv *env, const char *s)
{
    return s ? (*env)->NewStringUTF(env, s) : NULL;
}

jobjectArray strings(JNIEnv *env, int n)
{
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jobjectArray array = (*env)->NewObjectArray(env, n, cls, NULL);
    (*env)->DeleteLocalRef(env, cls);
    return array;
}

jdoubleArray pair(JNIEnv *env, double a, double b)
{
    jdouble values[] = { a, b };
    jdoubleArray array = (*env)->NewDoubleArray(env, 2);
    (*env)->SetDoubleArrayRegion(env, array, 0, 2, values);
    return array;
}

jobject make(JNIEnv *env, const char *name, const char *ctor, ...)
{
    va_list args;
    va_start(args, ctor);
    jclass cls = (*env)->FindClass(env, name);
    jobject obj = (*env)->NewObjectV(env, cls, (*env)->GetMethodID(env, cls, "<init>", ctor), args);
    (*env)->DeleteLocalRef(env, cls);
    va_end(args);
    return obj;
}

void set(JNIEnv *env, jobject obj, const char *setter, const char *sig, ...)
{
    va_list args;
    va_start(args, sig);
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->CallVoidMethodV(env, obj, (*env)->GetMethodID(env, cls, setter, sig), args);
    (*env)->DeleteLocalRef(env, cls);
    va_end(args);
}

/* Calls a registered MapRenderer callback on the renderer (all the natives are its methods). */
void callback(JNIEnv *env, jobject self, int which, ...)
{
    if (!callbacks[which] || (*env)->ExceptionCheck(env)) {
        return;
    }
    va_list args;
    va_start(args, which);
    if (which == ON_ADVICE) {
        (*env)->CallBooleanMethodV(env, self, callbacks[which], args);
    } else {
        (*env)->CallVoidMethodV(env, self, callbacks[which], args);
    }
    va_end(args);
}

static void bind(JNIEnv *env, jclass cls, int which, jstring name, const char *sig)
{
    char *method = text(env, name);
    callbacks[which] = (*env)->GetMethodID(env, cls, method, sig);
    free(method);
}

static jclass named_class(JNIEnv *env, jstring name)
{
    char *cls_name = text(env, name);
    jclass cls = (*env)->FindClass(env, cls_name);
    free(cls_name);
    return cls;
}

NATIVE(jint, setup, jstring cls_name, jstring refresh, jstring route, jstring hanging, jstring download,
        jstring search, jstring request, jstring version, jstring server_like, jstring all_routes, jstring metadata,
        jstring real_reach, jstring no_internet, jstring tile, jstring via, jstring animations, jstring traffic,
        jstring wiki)
{
    jclass cls = named_class(env, cls_name);
    bind(env, cls, ON_ROUTE, route, "(IIIIZ)V");
    bind(env, cls, ON_ALL_ROUTES, all_routes, "()V");
    bind(env, cls, ON_DOWNLOAD, download, "(ZZ)V");
    bind(env, cls, ON_SEARCH, search, "()V");
    bind(env, cls, ON_VERSION, version, "()V");
    bind(env, cls, ON_METADATA, metadata, "(I)V");
    return 0;
}

NATIVE(jint, setupnavigation, jstring cls_name, jstring free_drive, jstring route_state, jstring rerouting,
        jstring destination, jstring speed, jstring advice)
{
    jclass cls = named_class(env, cls_name);
    bind(env, cls, ON_FREE_DRIVE, free_drive, "([Ljava/lang/String;[I[D)V");
    bind(env, cls, ON_ROUTE_STATE, route_state, "([Ljava/lang/String;[Ljava/lang/String;[I[D"
            "Lcom/zentatec/ngx/navigation/SKCrossingDescriptor;Lcom/zentatec/ngx/navigation/SKCrossingDescriptor;)V");
    bind(env, cls, ON_DESTINATION, destination, "()V");
    bind(env, cls, ON_REROUTING, rerouting, "()V");
    bind(env, cls, ON_ADVICE, advice, "([Ljava/lang/String;Z)Z");
    return 0;
}

/* Bound on the renderer's class, the one setup named. */
NATIVE(jint, setpoitrackercallbacks, jstring in_radius, jstring pois)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    bind(env, cls, ON_POIS_IN_RADIUS, in_radius, "(DDI)V");
    bind(env, cls, ON_POIS, pois, "([I[I[I)V");
    return 0;
}

NATIVE(void, init, jstring images, jstring style_folder, jstring style_file_path, jstring maps, jstring read_only,
        jstring remote, jfloat density, jint quality, jint online, jboolean online_search, jint strategy,
        jboolean esg, jint detail, jint device_detail, jint bundled, jint compressed, jint indirect,
        jstring version_name, jboolean route_line)
{
    char *folder = text(env, maps), *name = text(env, version_name), *url = text(env, remote);
    free(style_file);
    style_file = text(env, style_file_path);
    free(base_url);
    base_url = malloc(strlen(url) + 2);
    sprintf(base_url, "%s%s", url, *url && url[strlen(url) - 1] != '/' ? "/" : "");
    free(version_file);
    version_file = malloc(strlen(folder) + strlen(name) + 2);
    sprintf(version_file, "%s/%s", folder, name);
    FILE *in = fopen(version_file, "r");
    local_version = in && fscanf(in, "%d", &local_version) == 1 ? local_version : 0;
    if (in) {
        fclose(in);
    }
    cam.density = density;
    add_storage(folder);
    free(folder);
    free(name);
    free(url);
}

NATIVE(void, setdeveloperkey, jstring value) { free(key); key = text(env, value); }
NATIVE(jstring, getdeveloperkey) { return string(env, key); }
NATIVE(jstring, getmapbaseurl) { return string(env, base_url ? base_url : ""); }
NATIVE(void, setmeasurementunit, jint value) { unit = value; }
NATIVE(jint, getmeasurementunit) { return unit; }

/* Unit codes as SKMaps.setDistanceUnit sends them: 2 kilometres, 3 miles and yards, 4 miles and feet. */
NATIVE(jstring, formatdistancefordisplay, jint metres)
{
    char shown[32];
    if (unit == 3 || unit == 4) {
        double miles = metres / 1609.344;
        if (miles < 0.1) {
            snprintf(shown, sizeof shown, "%d %s", (int) (metres * (unit == 3 ? 1.0936 : 3.2808)), unit == 3 ? "yd" : "ft");
        } else {
            snprintf(shown, sizeof shown, "%.1f mi", miles);
        }
    } else if (metres < 1000) {
        snprintf(shown, sizeof shown, "%d m", metres);
    } else {
        snprintf(shown, sizeof shown, "%.1f km", metres / 1000.0);
    }
    return string(env, shown);
}

static JavaVM *vm;

/* The version server's answer: after its round trip, on the engine's own thread, as the engine's
 * network answers come; the caller registers its listener once the request has been sent. */
static void *answer_version(void *renderer)
{
    JNIEnv *env;
    usleep(300 * 1000);
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    callback(env, renderer, ON_VERSION);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
    }
    (*env)->DeleteGlobalRef(env, renderer);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* The version request: answered through newversioncallback, which reads the status. */
NATIVE(jboolean, updatemapversion, jint which)
{
    pthread_t thread;
    (*env)->GetJavaVM(env, &vm);
    if (pthread_create(&thread, NULL, answer_version, (*env)->NewGlobalRef(env, self)) != 0) {
        return JNI_FALSE;
    }
    pthread_detach(thread);
    return JNI_TRUE;
}

/* 0: a version other than the installed one is offered; -1: nothing to update. */
NATIVE(jint, updatemapversionstatus) { return local_version == MAP_VERSION ? -1 : 0; }
NATIVE(jint, getlocalmapversion) { return local_version; }
NATIVE(jint, getrenderermapversion) { return local_version; }

NATIVE(jintArray, getlocalmapversionlist)
{
    jintArray list = (*env)->NewIntArray(env, 1);
    (*env)->SetIntArrayRegion(env, list, 0, 1, &local_version);
    return list;
}

NATIVE(jobjectArray, getremotemapversionlist)
{
    jclass cls = (*env)->FindClass(env, "com/zentatec/ngx/SKVersionInformation");
    jobjectArray list = (*env)->NewObjectArray(env, 1, cls, NULL);
    jobject version = make(env, "com/zentatec/ngx/SKVersionInformation", "(IILjava/lang/String;Ljava/lang/String;"
            "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", MAP_VERSION, REVISION,
            string(env, base_url ? base_url : ""), string(env, "straight-line"), string(env, "1"),
            string(env, "skm"), string(env, "1"));
    (*env)->SetObjectArrayElement(env, list, 0, version);
    return list;
}

NATIVE(jboolean, updatetoversion, jint version)
{
    local_version = version;
    FILE *out = version_file ? fopen(version_file, "w") : NULL;
    if (out) {
        fprintf(out, "%d\n", version);
        fclose(out);
    }
    return JNI_TRUE;
}

NATIVE(jboolean, downloadmetadata, jint version)
{
    metadata_version = version;
    callback(env, self, ON_METADATA, version);
    return JNI_TRUE;
}

/* 1 once the metadata of that version was fetched, else 0. */
NATIVE(jint, metadatastatus, jint version) { return version == metadata_version; }


/* Settings the engine has no use for, and what it answers to them. */
NATIVE(jint, revisionnumber) { return REVISION; }
NATIVE(jboolean, finalizelibrary) { return JNI_TRUE; }
NATIVE(void, testcrash) {}
NATIVE(void, registercoredump, jstring path) {}
NATIVE(void, initadvisor, jstring config, jstring media, jstring images, jint options, jstring locale) {}
NATIVE(void, setadvisorconfigpath, jstring path) {}
NATIVE(jboolean, setadvisorlanguage, jstring language) { return JNI_TRUE; }
NATIVE(void, enablelogcomponent, jint component, jint level, jboolean file, jboolean console) {}
NATIVE(void, setlogpath, jstring path) {}
NATIVE(jboolean, enableproxy, jint type, jboolean on) { return JNI_TRUE; }
NATIVE(jboolean, setproxy, jint type, jstring host, jint port) { return JNI_TRUE; }
NATIVE(void, setonline, jboolean on) {}
NATIVE(void, informaboutinternetstatus, jboolean on) {}
NATIVE(void, setneedonlineconnectiondelay, jint delay) {}
NATIVE(void, setrequestparameters, jobjectArray keys, jobjectArray values) {}
NATIVE(jboolean, setmaplanguage, jint language) { return JNI_TRUE; }
NATIVE(jboolean, setmapfallbacklanguage, jint language) { return JNI_TRUE; }
NATIVE(jboolean, setinternalization, jint first, jint second, jboolean both, jboolean translit) { return JNI_TRUE; }
NATIVE(jboolean, setcachelimit, jlong limit) { return JNI_TRUE; }
NATIVE(jlong, getcachesize) { return 0; }
NATIVE(void, deleteallcache) {}
NATIVE(void, deletecacheolderthan, jlong time) {}
NATIVE(jboolean, removerecursive, jstring path, jboolean self_too) { return JNI_TRUE; }
NATIVE(jint, getdefaultmaprepokey) { return 0; }
