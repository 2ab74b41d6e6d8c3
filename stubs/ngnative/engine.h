/* Stands in for the vendor's map engine libngnative (the 264 natives of com.zentatec.ngx.MapRenderer):
 * what its files share. The engine draws nothing; it keeps what it is given, converts coordinates,
 * routes along straight lines and searches the places of the .skm packages added to it. */
#include <jni.h>
#include <pthread.h>
#if __has_include("com_zentatec_ngx_MapRenderer.h") /* javac -h writes it once MapRenderer is in the build */
#include "com_zentatec_ngx_MapRenderer.h"
#endif

/* Defines the C function of one MapRenderer native: NATIVE(jint, getzoom) { ... }. */
#define NATIVE(ret, name, ...) \
    JNIEXPORT ret JNICALL Java_com_zentatec_ngx_MapRenderer_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)

/* The MapRenderer methods the engine calls back (their names come from setup, setupnavigation and
 * setpoitrackercallbacks). */
enum { ON_ROUTE, ON_ALL_ROUTES, ON_DOWNLOAD, ON_SEARCH, ON_VERSION, ON_METADATA, ON_FREE_DRIVE, ON_ROUTE_STATE,
       ON_DESTINATION, ON_POIS_IN_RADIUS, ON_POIS, ON_REROUTING, ON_ADVICE, CALLBACKS };
void callback(JNIEnv *env, jobject self, int which, ...);

/* Packages, routes and positions are reached from several Java threads. */
extern pthread_mutex_t lock;
#define LOCK pthread_mutex_lock(&lock)
#define UNLOCK pthread_mutex_unlock(&lock)

#define MAP_VERSION 20140601 /* the one map version the engine knows, that of its .skm data */

/* The view: its centre in mercator metres (y grows southwards), zoom, angle and size. */
extern struct camera { double x, y; float zoom, angle, density; int width, height; } cam;

/* The last position reported or set. */
extern struct position { double lon, lat, heading, speed, accuracy; } pos;

/* One place of a .skm package: its tab-separated fields, as the header of server/data/places.tsv gives them. */
enum { NAME, CATEGORY, COUNTRY, STATE, CITY, STREET, HOUSE, POSTCODE, FIELDS = 10 };
struct place { char *f[FIELDS]; double lon, lat; int category, package, line; };
#define GEOCODE_RADIUS 2000 /* metres within which a place gives a position its address */
const struct place *nearest_place(double lon, double lat, double within);
void add_storage(const char *folder);
jbyteArray map_pois(JNIEnv *env, double x, double y, double within, int cluster);

/* A POI type of the map style the engine was started with (its "style" entries). */
struct poi_type { int type, category, priority, texture, zoom, names; char *category_name, **name; };
const struct poi_type *poi_types(int *count);
extern char *style_file;   /* the style the engine was started with */
extern char *base_url;     /* the engine's online base, as init gave it, ending in '/' */

double distance(double lon1, double lat1, double lon2, double lat2);
void to_mercator(double lon, double lat, double *x, double *y);
void to_gps(double x, double y, double *lon, double *lat);
void fit(double left, double top, double right, double bottom);
jdoubleArray pair(JNIEnv *env, double a, double b);
char *text(JNIEnv *env, jstring s);
jobject make(JNIEnv *env, const char *cls, const char *ctor, ...);
void set(JNIEnv *env, jobject obj, const char *setter, const char *sig, ...);
jstring string(JNIEnv *env, const char *s);
jobjectArray strings(JNIEnv *env, int n);
void notify_position(JNIEnv *env, jobject self);
