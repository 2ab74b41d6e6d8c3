/* Stands in for the view side of the vendor's map engine libngnative (MapRenderer's camera,
 * coordinate conversion, GL and map-object natives). Nothing is drawn: the camera is a centre,
 * zoom, angle and size, and the conversions are spherical mercator in metres plus that camera.
 * Custom POIs are kept for hit tests, and taps find the POIs of the added packages; other map
 * objects only get ids. */
#include "engine.h"
#include <math.h>
#include <stdlib.h>

#define EARTH 6378137.0
#define RAD (M_PI / 180)

struct camera cam = { 0, 0, 2, 0, 1, 0, 0 };

void to_mercator(double lon, double lat, double *x, double *y)
{
    *x = EARTH * lon * RAD;
    *y = -EARTH * log(tan(M_PI / 4 + lat * RAD / 2));
}

void to_gps(double x, double y, double *lon, double *lat)
{
    *lon = x / EARTH / RAD;
    *lat = (2 * atan(exp(-y / EARTH)) - M_PI / 2) / RAD;
}

/* Great-circle distance in metres. */
double distance(double lon1, double lat1, double lon2, double lat2)
{
    double a = pow(sin((lat2 - lat1) * RAD / 2), 2)
            + cos(lat1 * RAD) * cos(lat2 * RAD) * pow(sin((lon2 - lon1) * RAD / 2), 2);
    return 2 * 6371000.0 * asin(sqrt(a));
}

/* Screen pixels per mercator metre at the current zoom. */
static double pixels(void)
{
    return 256 * cam.density * pow(2, cam.zoom) / (2 * M_PI * EARTH);
}

static void to_screen(double x, double y, double *sx, double *sy)
{
    double a = cam.angle * RAD, dx = (x - cam.x) * pixels(), dy = (y - cam.y) * pixels();
    *sx = cam.width / 2.0 + dx * cos(a) - dy * sin(a);
    *sy = cam.height / 2.0 + dx * sin(a) + dy * cos(a);
}

static void from_screen(double sx, double sy, double *x, double *y)
{
    double a = cam.angle * RAD, dx = sx - cam.width / 2.0, dy = sy - cam.height / 2.0;
    *x = cam.x + (dx * cos(a) + dy * sin(a)) / pixels();
    *y = cam.y + (-dx * sin(a) + dy * cos(a)) / pixels();
}

static void zoom_to(double zoom)
{
    cam.zoom = zoom < 2 ? 2 : zoom > 19 ? 19 : zoom;
}

/* Centres the view on a mercator box and zooms so that it fits. */
void fit(double left, double top, double right, double bottom)
{
    cam.x = (left + right) / 2;
    cam.y = (top + bottom) / 2;
    double w = cam.width ? cam.width : 480, h = cam.height ? cam.height : 800;
    double span = fmax(fabs(right - left) / w, fabs(bottom - top) / h);
    zoom_to(span > 0 ? log2(2 * M_PI * EARTH / (256 * cam.density * span)) : cam.zoom);
}

NATIVE(jdoubleArray, gpstomercator, jdouble lon, jdouble lat)
{
    double x, y;
    to_mercator(lon, lat, &x, &y);
    return pair(env, x, y);
}

NATIVE(jdoubleArray, mercatortogps, jdouble x, jdouble y)
{
    double lon, lat;
    to_gps(x, y, &lon, &lat);
    return pair(env, lon, lat);
}

NATIVE(jdoubleArray, mercatortoscreen, jdouble x, jdouble y)
{
    double sx, sy;
    to_screen(x, y, &sx, &sy);
    return pair(env, sx, sy);
}

NATIVE(jdoubleArray, screentomercator, jdouble sx, jdouble sy)
{
    double x, y;
    from_screen(sx, sy, &x, &y);
    return pair(env, x, y);
}

NATIVE(jdoubleArray, gpstoscreen, jdouble lon, jdouble lat)
{
    double x, y;
    to_mercator(lon, lat, &x, &y);
    return Java_com_zentatec_ngx_MapRenderer_mercatortoscreen(env, self, x, y);
}

NATIVE(jdoubleArray, screentogps, jdouble sx, jdouble sy)
{
    double x, y;
    from_screen(sx, sy, &x, &y);
    return Java_com_zentatec_ngx_MapRenderer_mercatortogps(env, self, x, y);
}

NATIVE(jdoubleArray, getviewpositiongps)
{
    return Java_com_zentatec_ngx_MapRenderer_mercatortogps(env, self, cam.x, cam.y);
}

/* The visible box as mercator corners: top-left x, y, bottom-right x, y. */
NATIVE(jdoubleArray, getboundingbox)
{
    double box[4];
    from_screen(0, 0, &box[0], &box[1]);
    from_screen(cam.width, cam.height, &box[2], &box[3]);
    jdoubleArray result = (*env)->NewDoubleArray(env, 4);
    (*env)->SetDoubleArrayRegion(env, result, 0, 4, box);
    return result;
}

NATIVE(void, setboundingbox, jdouble left, jdouble top, jdouble right, jdouble bottom, jfloat angle)
{
    fit(left, top, right, bottom);
}

/* Pans by a finger movement in density-independent pixels, scales the zoom and turns the map. */
NATIVE(jboolean, transform, jfloat dx, jfloat dy, jfloat scale, jfloat course)
{
    double x, y;
    from_screen(cam.width / 2.0 - dx * cam.density, cam.height / 2.0 - dy * cam.density, &x, &y);
    cam.x = x;
    cam.y = y;
    zoom_to(cam.zoom + log2(scale));
    cam.angle = fmod(cam.angle + course, 360);
    return JNI_TRUE;
}

/* Zooms by a factor, keeping the given screen point in place. */
NATIVE(void, zoominat, jdouble sx, jdouble sy, jfloat factor, jboolean animate, jint ms)
{
    double x, y;
    from_screen(sx, sy, &x, &y);
    zoom_to(cam.zoom + log2(factor));
    double nx, ny;
    from_screen(sx, sy, &nx, &ny);
    cam.x += x - nx;
    cam.y += y - ny;
}

NATIVE(void, setviewposition, jdouble lon, jdouble lat, jboolean animate, jint ms)
{
    to_mercator(lon, lat, &cam.x, &cam.y);
}

NATIVE(void, centeronposition, jfloat zoom, jboolean animate, jint ms)
{
    to_mercator(pos.lon, pos.lat, &cam.x, &cam.y);
    zoom_to(zoom);
}

NATIVE(void, centeronpositiononly, jboolean animate, jint ms)
{
    to_mercator(pos.lon, pos.lat, &cam.x, &cam.y);
}

NATIVE(void, setzoom, jfloat zoom, jboolean animate, jint ms) { zoom_to(zoom); }
NATIVE(jfloat, getzoom) { return cam.zoom; }
NATIVE(jfloat, getscale) { return pow(2, cam.zoom); }
NATIVE(jfloat, scaletozoom, jfloat scale) { return log2(scale); }
NATIVE(void, setangle, jfloat angle, jboolean full, jint ms) { cam.angle = angle; }
NATIVE(jfloat, getangle) { return cam.angle; }
NATIVE(void, setheading, jfloat heading, jboolean animate) { pos.heading = heading; }
NATIVE(void, setdensity, jfloat density) { cam.density = density; }
/* The view's size, each frame: the map for a new size is loaded at once, as no tiles are fetched, so
 * the engine reports its download finished and successful. */
NATIVE(jint, setviewport, jint x, jint y, jint width, jint height)
{
    int resized = width != cam.width || height != cam.height;
    cam.width = width;
    cam.height = height;
    if (resized) {
        callback(env, self, ON_DOWNLOAD, JNI_FALSE, JNI_TRUE);
    }
    return 0;
}

/* What the vendor's renderer draws or animates: nothing here. */
NATIVE(jboolean, render) { return JNI_TRUE; }
NATIVE(jint, reseteglcontext, jboolean cache) { return 0; }
NATIVE(void, initgl, jboolean depth, jboolean pois2d, jboolean labels) {}
NATIVE(void, allowrouterendering, jboolean render) {}
NATIVE(void, fastswitchstyle, jstring style) {}
NATIVE(void, heatmapswitch, jboolean on, jint buckets, jintArray thresholds) {}
NATIVE(void, loadfaststyle, jint style) {}
NATIVE(void, unloadfaststyle) {}
NATIVE(void, parsestyle, jstring source, jstring scene, jint detail, jint splits, jboolean redraw) {}
NATIVE(void, switchstyle, jstring folder, jstring file, jint detail) {}
NATIVE(void, switchview, jboolean view3d) {}
NATIVE(void, renderbicyclelanes, jboolean on) {}
NATIVE(void, renderonewayarrows, jboolean on) {}
NATIVE(void, renderosmhousenumbers, jboolean on) {}
NATIVE(void, setccpicon, jint icon) {}
NATIVE(void, setnorthindicator, jboolean on, jint x, jint y) {}
NATIVE(void, setpoiviewState, jboolean city, jboolean generated, jboolean important) {}
NATIVE(void, setviewterrain, jboolean on) {}
NATIVE(void, show3dbuildings, jboolean on) {}
NATIVE(void, showheadingtriangle, jboolean on) {}
NATIVE(void, showposition, jboolean on) {}
NATIVE(void, showstreetnamesaspopups, jboolean on) {}
NATIVE(void, updateworldtextures) {}
NATIVE(jboolean, followheading, jboolean on) { return JNI_TRUE; }
NATIVE(jboolean, followpositions, jboolean on) { return JNI_TRUE; }
NATIVE(void, inertiapan, jdouble lat, jdouble lon, jfloat speed) {}
NATIVE(void, inertiatarget, jint type, jfloat target, jfloat speed) {}
NATIVE(void, notifypositiontouch, jint x, jint y, jbyte phase) {}
NATIVE(void, notifytargettouch, jint type, jfloat target, jbyte phase) {}
NATIVE(void, setanimationeasing, jint type, jint easing) {}
NATIVE(void, setanimationspeedfactor, jint type, jfloat factor) {}
NATIVE(void, setautozoom, jboolean on) {}
NATIVE(void, setinertiadeceleration, jint type, jfloat value) {}
NATIVE(void, setinitialspeedfactor, jint type, jfloat value) {}
NATIVE(void, setnavigationpan, jfloat alignment) {}
NATIVE(void, stopanimation, jint type) {}

/* Custom POIs: id and mercator position, for the hit tests below. */
static struct poi { int id; double x, y; } *pois;
static int poi_count;

static void add_poi(int id, double x, double y)
{
    LOCK;
    int i = 0;
    while (i < poi_count && pois[i].id != id) {
        i++;
    }
    if (i == poi_count) {
        pois = realloc(pois, ++poi_count * sizeof *pois);
    }
    pois[i] = (struct poi) { id, x, y };
    UNLOCK;
}

static void delete_poi(int id)
{
    LOCK;
    for (int i = 0; i < poi_count; i++) {
        if (pois[i].id == id) {
            pois[i--] = pois[--poi_count];
        }
    }
    UNLOCK;
}

NATIVE(void, addcustompoi, jint id, jdouble x, jdouble y, jint rank, jint image, jint priority, jstring name,
        jint category, jint layer, jint min_zoom, jint max_zoom, jint radius)
{
    add_poi(id, x, y);
}

NATIVE(void, addcustompoiext, jint id, jdouble x, jdouble y, jint rank, jint image, jint priority, jstring name,
        jint category, jint layer, jint min_zoom, jint max_zoom, jint radius, jstring country)
{
    add_poi(id, x, y);
}

NATIVE(void, addcustompois, jintArray ids, jdoubleArray xs, jdoubleArray ys, jintArray ranks, jintArray images,
        jintArray priorities, jobjectArray names, jintArray categories, jintArray layers, jintArray min_zooms,
        jintArray max_zooms, jintArray radii)
{
    jint n = (*env)->GetArrayLength(env, ids), *id = (*env)->GetIntArrayElements(env, ids, NULL);
    jdouble *x = (*env)->GetDoubleArrayElements(env, xs, NULL), *y = (*env)->GetDoubleArrayElements(env, ys, NULL);
    for (int i = 0; i < n; i++) {
        add_poi(id[i], x[i], y[i]);
    }
    (*env)->ReleaseIntArrayElements(env, ids, id, JNI_ABORT);
    (*env)->ReleaseDoubleArrayElements(env, xs, x, JNI_ABORT);
    (*env)->ReleaseDoubleArrayElements(env, ys, y, JNI_ABORT);
}

NATIVE(void, deletecustompoi, jint id) { delete_poi(id); }

NATIVE(void, deletecustompois, jintArray ids)
{
    jint n = (*env)->GetArrayLength(env, ids), *id = (*env)->GetIntArrayElements(env, ids, NULL);
    for (int i = 0; i < n; i++) {
        delete_poi(id[i]);
    }
    (*env)->ReleaseIntArrayElements(env, ids, id, JNI_ABORT);
}

NATIVE(void, deleteallcustompois) { LOCK; poi_count = 0; UNLOCK; }

/* The ids of the custom POIs drawn within a finger's width of a screen point. */
NATIVE(jintArray, getcustompois, jdouble sx, jdouble sy)
{
    LOCK;
    jint found[poi_count + 1], n = 0;
    for (int i = 0; i < poi_count; i++) {
        double x, y;
        to_screen(pois[i].x, pois[i].y, &x, &y);
        if (hypot(x - sx, y - sy) <= 24 * cam.density) {
            found[n++] = pois[i].id;
        }
    }
    UNLOCK;
    jintArray result = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, result, 0, n, found);
    return result;
}

NATIVE(jint, getcustompoi, jdouble sx, jdouble sy)
{
    jintArray ids = Java_com_zentatec_ngx_MapRenderer_getcustompois(env, self, sx, sy);
    jint id = -1;
    if ((*env)->GetArrayLength(env, ids) > 0) {
        (*env)->GetIntArrayRegion(env, ids, 0, 1, &id);
    }
    return id;
}

/* Map objects (circles, polygons) are not drawn; each gets an id. */
static int objects;
NATIVE(jint, addobjectcircle, jdouble lat, jdouble lon, jfloat width, jint lod, jfloatArray color, jfloatArray color2,
        jint points, jint dir1, jint dir2) { return ++objects; }
NATIVE(jint, addobjectmaskcircle, jdouble lat, jdouble lon, jfloat width, jint lod, jfloatArray color,
        jfloatArray color2, jint points, jfloat extra, jint dir1, jint dir2) { return ++objects; }
NATIVE(jint, addobjectmaskpolygon, jdoubleArray lats, jdoubleArray lons, jfloatArray width, jfloatArray color,
        jint lod, jfloat extra, jint dir1, jint dir2) { return ++objects; }
NATIVE(jint, addobjectpolygon, jdoubleArray lats, jdoubleArray lons, jfloatArray width, jfloatArray color, jint lod,
        jint dir1, jint dir2) { return ++objects; }
NATIVE(jboolean, removeobject, jint id) { return JNI_TRUE; }
NATIVE(void, removeallobjects) {}

/* The POIs of the added packages within a finger's width of a screen point: all of them when more
 * than one lies there, else the nearest (places.c). */
static jbyteArray tapped(JNIEnv *env, double sx, double sy, int cluster)
{
    double x, y;
    from_screen(sx, sy, &x, &y);
    return map_pois(env, x, y, 24 * cam.density / pixels(), cluster);
}

NATIVE(jbyteArray, getclustermappois, jdouble x, jdouble y) { return tapped(env, x, y, 1); }
NATIVE(jbyteArray, getpoi, jdouble x, jdouble y) { return tapped(env, x, y, 0); }

/* Other map POIs and clusters: the engine draws none, so taps find none. */
NATIVE(void, addcustomicon, jint id, jdouble lat, jdouble lon, jint type) {}
NATIVE(void, addgpsuserpoi, jint positioner, jstring name, jdouble lat, jdouble lon, jint category, jint ampm,
        jint color, jint size, jint up) {}
NATIVE(void, addscreenuserpoi, jint id, jstring name, jdouble lat, jdouble lon, jint category, jint size, jint color,
        jint x, jint y) {}
NATIVE(jboolean, setcustompoitype, jint id, jint type) { return JNI_TRUE; }
NATIVE(void, deselectclusterobjects) {}
NATIVE(void, setactiveclusteritem, jint x, jint y, jint priority, jboolean custom) {}
NATIVE(jintArray, getclustercenterindex, jdouble x, jdouble y) { return (*env)->NewIntArray(env, 0); }
NATIVE(jbyteArray, getclustercustompois, jdouble x, jdouble y) { return (*env)->NewByteArray(env, 0); }
NATIVE(jbyteArray, getmappoi, jdouble x, jdouble y) { return (*env)->NewByteArray(env, 0); }

/* Where the cluster holding an object is drawn: the engine draws no clusters, so it is in none (-1). */
NATIVE(jintArray, getobjectlocation, jint x, jint y, jint priority, jboolean custom)
{
    jint none[2] = { -1, -1 };
    jintArray result = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, result, 0, 2, none);
    return result;
}
