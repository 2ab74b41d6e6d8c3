/* Stands in for the parts of the vendor's map engine libngnative behind the SDK managers the app
 * doesn't use: tracks, trail, traffic, RealReach, WikiTravel and tile access (MapRenderer's natives
 * of those groups). Track and trail points are kept and handed back; the online services answer
 * that they have nothing. */
#include "engine.h"
#include <stdlib.h>
#include <string.h>

/* Java arrays kept as given: a global reference replaces the earlier one. */
static void keep(JNIEnv *env, jobject *slot, jobject value)
{
    if (*slot) {
        (*env)->DeleteGlobalRef(env, *slot);
    }
    *slot = value ? (*env)->NewGlobalRef(env, value) : NULL;
}

static jobject trail_lons, trail_lats, trail_pauses, trail_color;
static int trail_dotted, trail_size;

NATIVE(void, settrailpoints, jdoubleArray lons, jdoubleArray lats, jintArray pauses)
{
    keep(env, &trail_lons, lons);
    keep(env, &trail_lats, lats);
    keep(env, &trail_pauses, pauses);
}

NATIVE(void, cleartrail)
{
    keep(env, &trail_lons, NULL);
    keep(env, &trail_lats, NULL);
    keep(env, &trail_pauses, NULL);
}

NATIVE(jobjectArray, gettrailpoints)
{
    int n = trail_lons ? (*env)->GetArrayLength(env, trail_lons) : 0;
    int pauses = trail_pauses ? (*env)->GetArrayLength(env, trail_pauses) : 0;
    jdouble lon[n + 1], lat[n + 1];
    jint pause[pauses + 1];
    if (n) {
        (*env)->GetDoubleArrayRegion(env, trail_lons, 0, n, lon);
        (*env)->GetDoubleArrayRegion(env, trail_lats, 0, n, lat);
    }
    if (pauses) {
        (*env)->GetIntArrayRegion(env, trail_pauses, 0, pauses, pause);
    }
    jclass cls = (*env)->FindClass(env, "com/zentatec/ngx/trail/SKTrailPosition");
    jobjectArray list = (*env)->NewObjectArray(env, n, cls, NULL);
    for (int i = 0; i < n; i++) {
        int paused = 0;
        for (int k = 0; k < pauses; k++) {
            paused |= pause[k] == i;
        }
        jobject point = make(env, "com/zentatec/ngx/trail/SKTrailPosition", "(DDZ)V", lat[i], lon[i], paused);
        (*env)->SetObjectArrayElement(env, list, i, point);
        (*env)->DeleteLocalRef(env, point);
    }
    return list;
}

NATIVE(void, settrailtype, jboolean dotted, jfloatArray color, jint size)
{
    trail_dotted = dotted;
    trail_size = size;
    keep(env, &trail_color, color);
}

NATIVE(jobject, gettrailtype)
{
    return make(env, "com/zentatec/ngx/trail/SKTrailType", "(Z[FI)V", trail_dotted, trail_color, trail_size);
}

NATIVE(jboolean, settrailpause) { return JNI_TRUE; }
NATIVE(void, setshowtrail, jboolean show) {}
NATIVE(void, setlogtrail, jboolean log) {}

/* Tracks: the points set for a type and name. */
static struct track { char *type, *name; jobject lons, lats; } *tracks;
static int track_count;

static int find_track(const char *type, const char *name)
{
    for (int i = 0; i < track_count; i++) {
        if (!strcmp(tracks[i].type, type) && !strcmp(tracks[i].name, name)) {
            return i;
        }
    }
    return -1;
}

NATIVE(void, settrackpoints, jdoubleArray lons, jdoubleArray lats, jstring type, jstring name, jint color)
{
    char *t = text(env, type), *n = text(env, name);
    int i = find_track(t, n);
    if (i < 0) {
        tracks = realloc(tracks, (track_count + 1) * sizeof *tracks);
        tracks[i = track_count++] = (struct track) { t, n, NULL, NULL };
    } else {
        free(t);
        free(n);
    }
    keep(env, &tracks[i].lons, lons);
    keep(env, &tracks[i].lats, lats);
}

NATIVE(jobjectArray, gettrackpoints, jstring type, jstring name)
{
    char *t = text(env, type), *nm = text(env, name);
    int i = find_track(t, nm), n = i < 0 ? 0 : (*env)->GetArrayLength(env, tracks[i].lons);
    free(t);
    free(nm);
    jdouble lon[n + 1], lat[n + 1];
    if (n) {
        (*env)->GetDoubleArrayRegion(env, tracks[i].lons, 0, n, lon);
        (*env)->GetDoubleArrayRegion(env, tracks[i].lats, 0, n, lat);
    }
    jclass cls = (*env)->FindClass(env, "com/zentatec/ngx/SKPosition");
    jobjectArray list = (*env)->NewObjectArray(env, n, cls, NULL);
    for (int k = 0; k < n; k++) {
        jobject point = make(env, "com/zentatec/ngx/SKPosition", "(DD)V", lat[k], lon[k]);
        (*env)->SetObjectArrayElement(env, list, k, point);
        (*env)->DeleteLocalRef(env, point);
    }
    return list;
}

NATIVE(void, cleartracks)
{
    while (track_count) {
        struct track *t = &tracks[--track_count];
        keep(env, &t->lons, NULL);
        keep(env, &t->lats, NULL);
        free(t->type);
        free(t->name);
    }
}

/* Track files are not read. */
NATIVE(jobjectArray, getcurrenttracktypesandnames, jint count)
{
    jclass cls = (*env)->FindClass(env, "com/zentatec/ngx/track/SKPointTypeName");
    return (*env)->NewObjectArray(env, 0, cls, NULL);
}
NATIVE(jboolean, loadtracksfromfile, jstring file, jint type) { return JNI_TRUE; }
NATIVE(jboolean, setmaintrack, jstring file, jstring path) { return JNI_TRUE; }
NATIVE(jboolean, showloadedtrack, jint time, jstring file, jstring points, jboolean matched, jboolean storage) { return JNI_TRUE; }
NATIVE(jboolean, showloadedtracks, jint time, jobjectArray files, jobjectArray points, jboolean matched,
        jboolean storage) { return JNI_TRUE; }
NATIVE(void, setdisplaymaintrackonly, jboolean main_only) {}
NATIVE(void, showtrackflags, jboolean show) {}
NATIVE(void, fittrackinview, jboolean animate) {}

/* Traffic (INRIX): no feed here. */
NATIVE(void, setinrixtrafficinfo, jbooleanArray accuracy, jintArray location, jintArray road, jintArray closure,
        jintArray cached, jintArray width, jintArray height, jintArray start, jintArray end, jintArray limit,
        jint nodes, jint validity, jint tiles, jint sequence) {}
NATIVE(void, clearinrixtrafficinfo) {}
NATIVE(void, usetraffic, jint storages) {}
NATIVE(jobject, gettrafficincidentpoi, jdouble lat, jdouble lon) { return NULL; }

/* RealReach: nothing computed. */
NATIVE(void, setrealreach, jbyte lat, jbyte lon, jbyte time, jfloat fuel, jint isochrone, jint type,
        jfloatArray vehicle, jint refuel, jboolean traffic, jboolean tunnel, jboolean waypoints) {}
NATIVE(void, realreachswitch, jboolean on) {}
NATIVE(void, fitrealreachinview, jint lat, jint lon, jint time, jint fuel, jboolean tanker, jint vehicle) {}
NATIVE(jintArray, getrealreachboundingbox) { return (*env)->NewIntArray(env, 4); }

/* WikiTravel: an online service that can't be reached here. */
NATIVE(void, setwikitravelurl, jstring url) {}
NATIVE(jboolean, downloadwikitravelindex, jstring language) { return JNI_TRUE; }
NATIVE(void, canceldownloadwikitravelindex, jstring language) {}
NATIVE(void, cancelarticleload, jstring scene, jlong id) {}
NATIVE(jobject, getwikitravelarticle, jstring scene, jlong id) { return NULL; }
NATIVE(jobjectArray, getwikitravelinstalledindexes) { return strings(env, 0); }
NATIVE(jint, getwikitravelpackagedownloadsize, jstring query, jlong language) { return 0; }
NATIVE(jboolean, wikitraveladdpackage, jstring package, jstring scene, jstring file) { return JNI_TRUE; }
NATIVE(jboolean, wikitraveldeletepackage, jstring path) { return JNI_TRUE; }
NATIVE(jobjectArray, wikitravelpackages, jstring scene)
{
    jclass cls = (*env)->FindClass(env, "com/zentatec/ngx/wikitravel/SKWikiTravelPackage");
    return (*env)->NewObjectArray(env, 0, cls, NULL);
}
NATIVE(jint, wikitravelsearch, jlong types, jstring text, jstring province, jint labels, jint categories, jint sources) { return 0; }

/* Tile access: no tiles are kept. */
NATIVE(jfloat, existingtilespercentage, jfloat x, jfloat y, jint z, jshort zip) { return 0; }
NATIVE(jobject, getspecifictile, jint x, jint y, jint z, jint detail, jboolean check) { return NULL; }
NATIVE(jobjectArray, gettilesinboundingbox, jint x1, jint y1, jint x2, jint y2, jint zoom, jint check, jint textures,
        jbyte zone) { return strings(env, 0); }
