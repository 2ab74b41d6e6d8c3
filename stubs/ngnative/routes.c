/* Stands in for the routing, navigation, positioning and POI-tracker side of the vendor's map engine
 * libngnative (MapRenderer's natives of those groups). A route is the straight line through its
 * start, via points and destination, its time that length at a speed for the mode, answered from
 * a thread of the engine's own; asked for more than one, a route from a start to a destination
 * comes with alternatives that bend beside the line. Reported positions advance the navigation state
 * along the current route (or the free-drive state without one) and feed the POI tracker; a position
 * off the route's line gets a new route from there, and the arrival its voice advice. A route
 * simulation drives along the current route on a thread of the engine's own, its positions fed on as
 * reported ones are. Replay and logging are accepted and do nothing. */
#include "engine.h"
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define ROUTE_SUCCESS 600
#define SAME_START_AND_DESTINATION 680
#define CANNOT_BE_CALCULATED 683
#define ARRIVED 20     /* metres from the destination */
#define CORRIDOR 100   /* metres from the route line for POIs on the route */
#define OFF_ROUTE 50   /* metres from the route line at which a new route is calculated */

struct position pos;

static struct route { int id, mode, n, length, eta; double *lon, *lat; } *routes;
static int route_count, current = -1, next_id = 1, last_status = ROUTE_SUCCESS;
static int navigating, arrived, rerouting, positioner;
/* SKCrossingDescriptor, looked up on a Java thread: on a thread the engine attaches, FindClass finds
 * the system's classes alone. */
static jclass crossing;

/* Metres per second for a route mode (SKRoute: 3 pedestrian, 4 to 6 bicycle, else car). */
static double speed_of(int mode)
{
    return mode == 3 ? 5 / 3.6 : mode >= 4 && mode <= 6 ? 15 / 3.6 : 50 / 3.6;
}

static int find(int id)
{
    for (int i = 0; i < route_count; i++) {
        if (routes[i].id == id) {
            return i;
        }
    }
    return -1;
}

static void drop(int i)
{
    free(routes[i].lon);
    free(routes[i].lat);
    memmove(&routes[i], &routes[i + 1], (--route_count - i) * sizeof *routes);
    current = current == i ? -1 : current > i ? current - 1 : current;
}

static double path_length(const double *lon, const double *lat, int n)
{
    double length = 0;
    for (int i = 1; i < n; i++) {
        length += distance(lon[i - 1], lat[i - 1], lon[i], lat[i]);
    }
    return length;
}

static void add_route(int mode, const double *lon, const double *lat, int n)
{
    double length = path_length(lon, lat, n);
    struct route r = { next_id++, mode, n, (int) length, (int) (length / speed_of(mode)),
                       malloc(n * sizeof(double)), malloc(n * sizeof(double)) };
    memcpy(r.lon, lon, n * sizeof(double));
    memcpy(r.lat, lat, n * sizeof(double));
    routes = realloc(routes, (route_count + 1) * sizeof *routes);
    routes[route_count++] = r;
}

/* Stores one straight route per mode through the n points, and for a route from a start to a
 * destination alone the alternatives asked for: each bends through a point beside the middle of
 * the line, on either side in turn and farther out each pair (a fifth of the length, two fifths,
 * ...). Reports each route, then all. replace: the new routes take the place of the old ones. */
static void calculate(JNIEnv *env, jobject self, double *lon, double *lat, int n, const jbyte *modes, int count,
        int alternatives, int replace)
{
    double length = path_length(lon, lat, n);
    LOCK;
    last_status = length < 1 ? SAME_START_AND_DESTINATION : ROUTE_SUCCESS;
    if (replace && last_status == ROUTE_SUCCESS) {
        while (route_count) {
            drop(route_count - 1);
        }
    }
    int first = route_count;
    for (int m = 0; last_status == ROUTE_SUCCESS && m < count; m++) {
        add_route(modes[m], lon, lat, n);
        for (int k = 1; k < alternatives && n == 2; k++) {
            /* metres east and north of the line, turned a quarter to its side */
            double k_lon = 111320 * cos((lat[0] + lat[1]) / 2 * M_PI / 180), k_lat = 111320;
            double east = (lon[1] - lon[0]) * k_lon, north = (lat[1] - lat[0]) * k_lat;
            double side = (k % 2 ? 1 : -1) * (k + 1) / 2 / 5.0;
            double via_lon[3] = { lon[0], (lon[0] + lon[1]) / 2 - north * side / k_lon, lon[1] };
            double via_lat[3] = { lat[0], (lat[0] + lat[1]) / 2 + east * side / k_lat, lat[1] };
            add_route(modes[m], via_lon, via_lat, 3);
        }
    }
    if ((current < 0 || replace) && route_count > first) {
        current = first;
    }
    rerouting &= !replace;
    struct route made[route_count - first + 1];
    memcpy(made, &routes[first], (route_count - first) * sizeof *routes);
    int made_count = route_count - first;
    UNLOCK;
    if (!made_count) {
        callback(env, self, ON_ROUTE, last_status, -1, 0, 0, JNI_TRUE);
    }
    for (int i = 0; i < made_count; i++) {
        callback(env, self, ON_ROUTE, ROUTE_SUCCESS, made[i].id, made[i].length, made[i].eta, JNI_TRUE);
    }
    callback(env, self, ON_ALL_ROUTES);
}

/* A route request, answered on the engine's own thread as the engine calculates routes: the caller
 * goes on, and the callbacks come once the request has returned. */
static JavaVM *vm;
static pthread_mutex_t routing = PTHREAD_MUTEX_INITIALIZER;
struct request { jobject renderer; double *lon, *lat; int n, count, alternatives, replace; jbyte *modes; };

static void *answer_route(void *arg)
{
    struct request *r = arg;
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    pthread_mutex_lock(&routing);
    calculate(env, r->renderer, r->lon, r->lat, r->n, r->modes, r->count, r->alternatives, r->replace);
    pthread_mutex_unlock(&routing);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
    }
    (*env)->DeleteGlobalRef(env, r->renderer);
    (*vm)->DetachCurrentThread(vm);
    free(r->lon);
    free(r->lat);
    free(r->modes);
    free(r);
    return NULL;
}

static void request(JNIEnv *env, jobject self, struct request *r)
{
    (*env)->GetJavaVM(env, &vm);
    pthread_t thread;
    if (pthread_create(&thread, NULL, answer_route, r) == 0) {
        pthread_detach(thread);
    }
}

/* The route's points: start, the via points (arrays may be null), destination. */
static void route_through(JNIEnv *env, jobject self, double start_lon, double start_lat, double dest_lon,
        double dest_lat, jdoubleArray via_lons, jdoubleArray via_lats, const jbyte *modes, int count, int alternatives)
{
    int vias = via_lons && via_lats ? (*env)->GetArrayLength(env, via_lons) : 0;
    struct request *r = malloc(sizeof *r);
    *r = (struct request) { (*env)->NewGlobalRef(env, self), malloc((vias + 2) * sizeof(double)),
                            malloc((vias + 2) * sizeof(double)), vias + 2, count, alternatives, 0, malloc(count) };
    if (vias) {
        (*env)->GetDoubleArrayRegion(env, via_lons, 0, vias, r->lon + 1);
        (*env)->GetDoubleArrayRegion(env, via_lats, 0, vias, r->lat + 1);
    }
    r->lon[0] = start_lon;
    r->lat[0] = start_lat;
    r->lon[vias + 1] = dest_lon;
    r->lat[vias + 1] = dest_lat;
    memcpy(r->modes, modes, count);
    request(env, self, r);
}

NATIVE(void, setroute, jdouble start_lon, jdouble start_lat, jdouble dest_lon, jdouble dest_lat, jint connection,
        jint mode, jboolean flag, jint corridor, jboolean download, jboolean wait, jboolean point, jboolean toll,
        jboolean highways, jboolean ferries, jboolean slopes, jint count, jboolean countries, jboolean extended,
        jbyte vias, jdoubleArray via_lons, jdoubleArray via_lats)
{
    jbyte modes[] = { (jbyte) mode };
    route_through(env, self, start_lon, start_lat, dest_lon, dest_lat, via_lons, via_lats, modes, 1, count);
}

/* One route for the main mode, then one for each alternative mode. */
NATIVE(void, setroutewithdifferentmodes, jdouble start_lon, jdouble start_lat, jdouble dest_lon, jdouble dest_lat,
        jint connection, jboolean flag, jint corridor, jboolean download, jboolean wait, jboolean point,
        jboolean toll, jboolean highways, jboolean ferries, jbyte mode, jbyteArray alternatives,
        jboolean countries, jboolean extended, jbyte vias, jdoubleArray via_lons, jdoubleArray via_lats)
{
    int n = alternatives ? (*env)->GetArrayLength(env, alternatives) : 0;
    jbyte modes[n + 1];
    modes[0] = mode;
    if (n) {
        (*env)->GetByteArrayRegion(env, alternatives, 0, n, modes + 1);
    }
    route_through(env, self, start_lon, start_lat, dest_lon, dest_lat, via_lons, via_lats, modes, n + 1, 1);
}

/* GPX files and tracks and on-board JSON requests are not read: they can't be routed. */
static void cannot_route(JNIEnv *env, jobject self)
{
    last_status = CANNOT_BE_CALCULATED;
    callback(env, self, ON_ROUTE, CANNOT_BE_CALCULATED, -1, 0, 0, JNI_TRUE);
    callback(env, self, ON_ALL_ROUTES);
}

NATIVE(void, setroutebyonboardrequest, jstring json) { cannot_route(env, self); }
NATIVE(void, setroutefromgpxfile, jstring file, jint detail, jboolean traffic, jboolean rerouting, jboolean reach)
{
    cannot_route(env, self);
}
NATIVE(void, setroutefromgpxtrack, jstring type, jstring name, jint id, jboolean traffic, jboolean rerouting,
        jboolean reach) { cannot_route(env, self); }
NATIVE(jobject, getonboardjsonanswer) { return NULL; }

/* keep_current: drop the alternatives only; else every route. */
NATIVE(void, clearroutes, jboolean keep_current)
{
    LOCK;
    for (int i = route_count - 1; i >= 0; i--) {
        if (!keep_current || i != current) {
            drop(i);
        }
    }
    UNLOCK;
}

NATIVE(jint, getnumberofroutes) { return route_count; }
NATIVE(jint, getstatusoflastroutecomputation) { return last_status; }
NATIVE(jint, getrouteidfromindex, jint i) { return i >= 0 && i < route_count ? routes[i].id : -1; }

NATIVE(jboolean, setcurrentroutebyuniqueid, jint id)
{
    LOCK;
    int i = find(id);
    current = i >= 0 ? i : current;
    UNLOCK;
    return i >= 0;
}

NATIVE(jobject, getrouteinfo, jint id)
{
    LOCK;
    int i = find(id);
    jobject info = i < 0 ? NULL : make(env, "com/zentatec/ngx/routing/SKRouteInfo", "(IIIZZZ)V", routes[i].mode,
            routes[i].eta, routes[i].length, JNI_FALSE, JNI_FALSE, JNI_FALSE);
    UNLOCK;
    return info;
}

/* A route's points as the little-endian packet SKDataProcessingUtils reads: the number of values,
 * then x and y (longitude and latitude, or mercator) of each point. */
static jbyteArray packet(JNIEnv *env, int i, int mercator)
{
    LOCK;
    int n = i >= 0 && i < route_count ? routes[i].n : 0;
    char data[4 + 16 * n + 1];
    int values = 2 * n;
    memcpy(data, &values, 4);
    for (int k = 0; k < n; k++) {
        double xy[2] = { routes[i].lon[k], routes[i].lat[k] };
        if (mercator) {
            to_mercator(xy[0], xy[1], &xy[0], &xy[1]);
        }
        memcpy(data + 4 + 16 * k, xy, 16);
    }
    UNLOCK;
    jbyteArray result = (*env)->NewByteArray(env, 4 + 16 * n);
    (*env)->SetByteArrayRegion(env, result, 0, 4 + 16 * n, (jbyte *) data);
    return result;
}

NATIVE(jbyteArray, getroutebyuniqueidasgpspoints, jint id) { LOCK; int i = find(id); UNLOCK; return packet(env, i, 0); }
NATIVE(jbyteArray, getrouteasgpspoints) { return packet(env, current, 0); }
NATIVE(jbyteArray, getrouteasmercatorpoints__) { return packet(env, current, 1); }
NATIVE(jbyteArray, getrouteasmercatorpoints__I, jint i) { return packet(env, i, 1); }

static jobjectArray extended_points(JNIEnv *env, int i)
{
    LOCK;
    int n = i >= 0 && i < route_count ? routes[i].n : 0;
    jclass cls = (*env)->FindClass(env, "com/zentatec/ngx/routing/SKExtendedRoutePosition");
    jobjectArray list = (*env)->NewObjectArray(env, n, cls, NULL);
    for (int k = 0; k < n; k++) {
        jobject point = make(env, "com/zentatec/ngx/routing/SKExtendedRoutePosition", "(DDIIZ)V", routes[i].lat[k],
                routes[i].lon[k], 0, 0, JNI_FALSE);
        (*env)->SetObjectArrayElement(env, list, k, point);
        (*env)->DeleteLocalRef(env, point);
    }
    UNLOCK;
    return list;
}

NATIVE(jobjectArray, getroutebyuniqueidasextendedpoints, jint id) { LOCK; int i = find(id); UNLOCK; return extended_points(env, i); }
NATIVE(jobjectArray, getrouteasextendedpointsbyrouteindex, jint i) { return extended_points(env, i); }

/* The countries of the places nearest to the route's points. */
static jobjectArray countries(JNIEnv *env, int i)
{
    LOCK;
    int n = i >= 0 && i < route_count ? routes[i].n : 0, found = 0;
    const char *codes[n + 1];
    for (int k = 0; k < n; k++) {
        const struct place *p = nearest_place(routes[i].lon[k], routes[i].lat[k], GEOCODE_RADIUS);
        int seen = !p || !*p->f[COUNTRY];
        for (int j = 0; !seen && j < found; j++) {
            seen = !strcmp(codes[j], p->f[COUNTRY]);
        }
        if (!seen) {
            codes[found++] = p->f[COUNTRY];
        }
    }
    jobjectArray list = strings(env, found);
    for (int k = 0; k < found; k++) {
        jstring code = string(env, codes[k]);
        (*env)->SetObjectArrayElement(env, list, k, code);
        (*env)->DeleteLocalRef(env, code);
    }
    UNLOCK;
    return list;
}

NATIVE(jobjectArray, getroutebyuniqueidastraversedcountries, jint id) { LOCK; int i = find(id); UNLOCK; return countries(env, i); }
NATIVE(jobjectArray, getcountriestraversedbyroute, jint i) { return countries(env, i); }

NATIVE(void, zoomtoroute, jfloat a, jfloat b, jint top, jint right, jint bottom, jint left)
{
    LOCK;
    if (current >= 0) {
        double box[4] = { INFINITY, INFINITY, -INFINITY, -INFINITY }, x, y;
        for (int k = 0; k < routes[current].n; k++) {
            to_mercator(routes[current].lon[k], routes[current].lat[k], &x, &y);
            box[0] = fmin(box[0], x);
            box[1] = fmin(box[1], y);
            box[2] = fmax(box[2], x);
            box[3] = fmax(box[3], y);
        }
        fit(box[0], box[1], box[2], box[3]);
    }
    UNLOCK;
}

/* The route has only one advice, the arrival, which carries no instruction: an empty list. */
NATIVE(jbyteArray, getadvicelist, jboolean geo) { return (*env)->NewByteArray(env, 4); }

NATIVE(void, setsplitroute, jboolean split) {}
NATIVE(void, blockroads, jdouble distance) {}
NATIVE(void, unblockallroads) {}

/* How far along a route's line a position is still from its end; off gets its distance from the line. */
static double remaining(const struct route *r, double lon, double lat, double *off)
{
    double rest = 0, after = 0, k = cos(lat * M_PI / 180);
    *off = INFINITY;
    for (int i = r->n - 2; i >= 0; i--) {
        double dx = (r->lon[i + 1] - r->lon[i]) * k, dy = r->lat[i + 1] - r->lat[i], len = dx * dx + dy * dy;
        double t = len > 0 ? ((lon - r->lon[i]) * k * dx + (lat - r->lat[i]) * dy) / len : 0;
        t = t < 0 ? 0 : t > 1 ? 1 : t;
        double plon = r->lon[i] + t * (r->lon[i + 1] - r->lon[i]), plat = r->lat[i] + t * (r->lat[i + 1] - r->lat[i]);
        double d = distance(lon, lat, plon, plat);
        if (d < *off) {
            *off = d;
            rest = after + distance(plon, plat, r->lon[i + 1], r->lat[i + 1]);
        }
        after += distance(r->lon[i], r->lat[i], r->lon[i + 1], r->lat[i + 1]);
    }
    return rest;
}

/* POI tracker: the POIs the app hands over, the radius around the position they are signalled in
 * (the distance ahead the app sets it up with); on a route, only those along it that the position
 * has not passed by more than the distance behind. It works while the engine navigates (navigation
 * or free drive): it asks for the POIs around the position at the first position then, and again
 * each half radius on. */
static struct tracked { int id, type; double lat, lon; } *tracked;
static int tracked_count, tracking, asked, signalled;
static double radius, behind, asked_lon, asked_lat;

static jintArray ints(JNIEnv *env, const jint *values, int n)
{
    jintArray result = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, result, 0, n, values);
    return result;
}

/* A field of the address at a position; null when it isn't known. */
static jstring address_at(JNIEnv *env, double lon, double lat, int field)
{
    const struct place *p = nearest_place(lon, lat, GEOCODE_RADIUS);
    return p && *p->f[field] ? string(env, p->f[field]) : NULL;
}

/* Advances the navigation (or free-drive) state and the POI tracker to the last position. */
void notify_position(JNIEnv *env, jobject self)
{
    LOCK;
    if (navigating && current >= 0) {
        const struct route *r = &routes[current];
        double off, left = remaining(r, pos.lon, pos.lat, &off);
        jobjectArray names = strings(env, 7);
        (*env)->SetObjectArrayElement(env, names, 0, address_at(env, pos.lon, pos.lat, STREET));
        (*env)->SetObjectArrayElement(env, names, 1, address_at(env, r->lon[r->n - 1], r->lat[r->n - 1], STREET));
        (*env)->SetObjectArrayElement(env, names, 4, address_at(env, pos.lon, pos.lat, COUNTRY));
        jint timing[10] = { 1, (jint) (left / speed_of(r->mode)), (jint) left, 0, 0, 0, (jint) left };
        jdouble speeds[2] = { pos.speed, 0 };
        jdoubleArray speed = (*env)->NewDoubleArray(env, 2);
        (*env)->SetDoubleArrayRegion(env, speed, 0, 2, speeds);
        int reached = left <= ARRIVED && !arrived;
        arrived |= reached;
        int off_route = off > OFF_ROUTE && !arrived && !rerouting;
        rerouting |= off_route;
        struct request *again = NULL;
        if (off_route) {
            /* a new route from here to the destination, in the place of the old ones */
            again = malloc(sizeof *again);
            *again = (struct request) { (*env)->NewGlobalRef(env, self), malloc(2 * sizeof(double)),
                                        malloc(2 * sizeof(double)), 2, 1, 1, 1, malloc(1) };
            again->lon[0] = pos.lon;
            again->lat[0] = pos.lat;
            again->lon[1] = r->lon[r->n - 1];
            again->lat[1] = r->lat[r->n - 1];
            again->modes[0] = (jbyte) r->mode;
        }
        UNLOCK;
        if (off_route) {
            callback(env, self, ON_REROUTING);
            request(env, self, again);
        } else {
            /* the line's crossings: straight on, no other roads */
            jmethodID init = (*env)->GetMethodID(env, crossing, "<init>", "(IFZZ[F[F)V");
            callback(env, self, ON_ROUTE_STATE, names, strings(env, 0), ints(env, timing, 10), speed,
                     (*env)->NewObject(env, crossing, init, 0, 0.0, JNI_FALSE, JNI_FALSE, NULL, NULL),
                     (*env)->NewObject(env, crossing, init, 0, 0.0, JNI_FALSE, JNI_FALSE, NULL, NULL));
        }
        if (reached) {
            /* the route's one advice: the arrival */
            jobjectArray advice = strings(env, 1);
            (*env)->SetObjectArrayElement(env, advice, 0, string(env, "you_have_reached_your_destination"));
            callback(env, self, ON_ADVICE, advice, JNI_FALSE);
            callback(env, self, ON_DESTINATION);
        }
    } else if (navigating) {
        jobjectArray names = strings(env, 2);
        (*env)->SetObjectArrayElement(env, names, 0, address_at(env, pos.lon, pos.lat, STREET));
        (*env)->SetObjectArrayElement(env, names, 1, address_at(env, pos.lon, pos.lat, COUNTRY));
        jint type = 0;
        jdouble speeds[2] = { pos.speed, 0 };
        jdoubleArray speed = (*env)->NewDoubleArray(env, 2);
        (*env)->SetDoubleArrayRegion(env, speed, 0, 2, speeds);
        UNLOCK;
        callback(env, self, ON_FREE_DRIVE, names, ints(env, &type, 1), speed);
    } else {
        UNLOCK;
    }
    if (!tracking || !navigating) {
        return;
    }
    if (!asked || distance(pos.lon, pos.lat, asked_lon, asked_lat) > radius / 2) {
        asked = 1;
        asked_lon = pos.lon;
        asked_lat = pos.lat;
        callback(env, self, ON_POIS_IN_RADIUS, pos.lon, pos.lat, (jint) radius);
    }
    LOCK;
    double off, left = current >= 0 ? remaining(&routes[current], pos.lon, pos.lat, &off) : 0;
    jint ids[tracked_count + 1], types[tracked_count + 1], distances[tracked_count + 1], n = 0;
    for (int i = 0; i < tracked_count; i++) {
        double d = distance(pos.lon, pos.lat, tracked[i].lon, tracked[i].lat);
        if (d <= radius && (current < 0 || (remaining(&routes[current], tracked[i].lon, tracked[i].lat, &off)
                <= left + behind && off <= CORRIDOR))) {
            /* nearest first */
            int k = n++;
            for (; k > 0 && distances[k - 1] > (jint) d; k--) {
                ids[k] = ids[k - 1];
                types[k] = types[k - 1];
                distances[k] = distances[k - 1];
            }
            ids[k] = tracked[i].id;
            types[k] = tracked[i].type;
            distances[k] = (jint) d;
        }
    }
    UNLOCK;
    if (n || signalled) {
        signalled = n;
        ids[0] = n ? ids[0] : -1;
        types[0] = n ? types[0] : -1;
        distances[0] = n ? distances[0] : -1;
        callback(env, self, ON_POIS, ints(env, ids, n ? n : 1), ints(env, types, n ? n : 1), ints(env, distances, n ? n : 1));
    }
}

NATIVE(jboolean, reportnewposition, jdouble lon, jdouble lat, jdouble heading, jdouble speed, jdouble accuracy)
{
    pos = (struct position) { lon, lat, heading, speed, accuracy };
    notify_position(env, self);
    return JNI_TRUE;
}

NATIVE(void, setposition, jdouble lon, jdouble lat, jfloat accuracy, jboolean navigation)
{
    pos.lon = lon;
    pos.lat = lat;
    pos.accuracy = accuracy;
}

NATIVE(jboolean, reportnewheading, jdouble heading) { pos.heading = heading; return JNI_TRUE; }
NATIVE(jdouble, getcurrentspeed) { return pos.speed; }
NATIVE(jint, getgpsaccuracy) { return (jint) pos.accuracy; }
NATIVE(jdoubleArray, getposition) { return pair(env, pos.lon, pos.lat); }

NATIVE(jobject, getcurrentposition, jboolean reset)
{
    jobject position = make(env, "com/zentatec/ngx/SKPosition", "(DD)V", pos.lat, pos.lon);
    set(env, position, "setHeading", "(D)V", pos.heading);
    set(env, position, "setSpeed", "(D)V", pos.speed);
    set(env, position, "setAccuracy", "(D)V", pos.accuracy);
    return position;
}

NATIVE(jboolean, navigate, jboolean on)
{
    if (!crossing) {
        crossing = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/zentatec/ngx/navigation/SKCrossingDescriptor"));
    }
    navigating = on;
    arrived = rerouting = 0;
    return JNI_TRUE;
}
NATIVE(jboolean, selectpositioner, jint which) { positioner = which; return JNI_TRUE; }
NATIVE(jint, getpositionerinuse) { return positioner; }

NATIVE(jboolean, settrackedpois, jintArray ids, jintArray types, jdoubleArray lats, jdoubleArray lons,
        jdoubleArray headings, jobjectArray names)
{
    int n = (*env)->GetArrayLength(env, ids);
    jint id[n + 1], type[n + 1];
    jdouble lat[n + 1], lon[n + 1];
    (*env)->GetIntArrayRegion(env, ids, 0, n, id);
    (*env)->GetIntArrayRegion(env, types, 0, n, type);
    (*env)->GetDoubleArrayRegion(env, lats, 0, n, lat);
    (*env)->GetDoubleArrayRegion(env, lons, 0, n, lon);
    LOCK;
    tracked = realloc(tracked, (n + 1) * sizeof *tracked);
    for (int i = 0; i < n; i++) {
        tracked[i] = (struct tracked) { id[i], type[i], lat[i], lon[i] };
    }
    tracked_count = n;
    UNLOCK;
    return JNI_TRUE;
}

NATIVE(void, setuppoitracker, jint ahead, jdouble back) { radius = ahead; behind = back; }
NATIVE(jboolean, usepoitracker, jboolean on) { tracking = on; asked = signalled = 0; return JNI_TRUE; }

/* The indexes of the given POIs that lie along the current route, nearest first. */
NATIVE(jintArray, selectpoisfromtheroute, jintArray ids, jintArray types, jdoubleArray lats, jdoubleArray lons,
        jdoubleArray headings, jintArray distances)
{
    int n = (*env)->GetArrayLength(env, ids), found = 0;
    jint away[n + 1], chosen[n + 1];
    jdouble lat[n + 1], lon[n + 1];
    (*env)->GetIntArrayRegion(env, distances, 0, n, away);
    (*env)->GetDoubleArrayRegion(env, lats, 0, n, lat);
    (*env)->GetDoubleArrayRegion(env, lons, 0, n, lon);
    LOCK;
    for (int i = 0; current >= 0 && i < n; i++) {
        double off;
        remaining(&routes[current], lon[i], lat[i], &off);
        if (off <= CORRIDOR) {
            int k = found++;
            for (; k > 0 && away[chosen[k - 1]] > away[i]; k--) {
                chosen[k] = chosen[k - 1];
            }
            chosen[k] = i;
        }
    }
    UNLOCK;
    return ints(env, chosen, found);
}

/* Warning rules per POI type, kept as given. */
static struct rule { int type; jobject rule; } *rules;
static int rule_count;

NATIVE(jboolean, setrulesforpoitype, jobject rule, jint type)
{
    LOCK;
    int i = 0;
    while (i < rule_count && rules[i].type != type) {
        i++;
    }
    if (i == rule_count) {
        rules = realloc(rules, ++rule_count * sizeof *rules);
    } else {
        (*env)->DeleteGlobalRef(env, rules[i].rule);
    }
    rules[i] = (struct rule) { type, (*env)->NewGlobalRef(env, rule) };
    UNLOCK;
    return JNI_TRUE;
}

NATIVE(jobject, getrulesforpoitype, jint type)
{
    LOCK;
    int i = 0;
    while (i < rule_count && rules[i].type != type) {
        i++;
    }
    jobject rule = i < rule_count ? (*env)->NewLocalRef(env, rules[i].rule)
                                  : make(env, "com/zentatec/ngx/poitracker/SKTrackablePOIRule", "()V");
    UNLOCK;
    return rule;
}

NATIVE(jboolean, addwarningrulesforpoitype, jint type, jstring file) { return JNI_TRUE; }
NATIVE(jboolean, forcerequestupdatetrackedpois) { return JNI_TRUE; }

/* Route simulation: a thread of the engine's own drives along the current route from its start, a
 * position a second at the route's speed times the factor, and feeds each on as a reported one. */
static int simulating, simulator, paused, factor = 1;
static double travelled;

static void *simulate(void *renderer)
{
    JNIEnv *env;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
    for (;;) {
        sleep(1);
        LOCK;
        if (!simulating) {
            simulator = 0;
            UNLOCK;
            break;
        }
        if (current >= 0) {
            const struct route *r = &routes[current];
            pos.speed = paused ? 0 : speed_of(r->mode) * factor;
            travelled += pos.speed;
            /* the segment the distance travelled ends on, and how far along it */
            double along = travelled, length = 0;
            int i = 0;
            for (; (length = distance(r->lon[i], r->lat[i], r->lon[i + 1], r->lat[i + 1])) < along && i < r->n - 2; i++) {
                along -= length;
            }
            double t = length > 0 ? fmin(along / length, 1) : 1, east = (r->lon[i + 1] - r->lon[i]) * cos(r->lat[i] * M_PI / 180);
            pos.lon = r->lon[i] + t * (r->lon[i + 1] - r->lon[i]);
            pos.lat = r->lat[i] + t * (r->lat[i + 1] - r->lat[i]);
            pos.heading = fmod(atan2(east, r->lat[i + 1] - r->lat[i]) * 180 / M_PI + 360, 360);
        }
        UNLOCK;
        (*env)->PushLocalFrame(env, 64);
        notify_position(env, renderer);
        (*env)->PopLocalFrame(env, NULL);
    }
    (*env)->DeleteGlobalRef(env, renderer);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

NATIVE(jboolean, startroutesimulation)
{
    (*env)->GetJavaVM(env, &vm);
    LOCK;
    int start = !simulator;
    simulating = simulator = 1;
    paused = 0;
    travelled = 0;
    UNLOCK;
    pthread_t thread;
    if (start && pthread_create(&thread, NULL, simulate, (*env)->NewGlobalRef(env, self)) == 0) {
        pthread_detach(thread);
    }
    return JNI_TRUE;
}

NATIVE(jboolean, stoproutesimulation) { LOCK; simulating = 0; UNLOCK; return JNI_TRUE; }
NATIVE(jboolean, pauseroutesimulation) { paused = 1; return JNI_TRUE; }
NATIVE(jboolean, resumeroutesimulation) { paused = 0; return JNI_TRUE; }
NATIVE(jboolean, setroutesimulationspeed, jint by) { factor = by; return JNI_TRUE; }
NATIVE(jboolean, increaseroutesimulationspeed, jint by) { factor += by; return JNI_TRUE; }
NATIVE(jboolean, decreaseroutesimulationspeed, jint by) { factor = factor > by ? factor - by : 1; return JNI_TRUE; }

/* Speed warnings, replay, logging and sensor feeds: accepted, nothing more. */
NATIVE(void, setspeedlimitincity, jdouble limit) {}
NATIVE(void, setspeedlimitoutsidecity, jdouble limit) {}
NATIVE(void, sayspeedlimit) {}
NATIVE(jboolean, debugpositions, jboolean on, jboolean replay) { return JNI_TRUE; }
NATIVE(jboolean, setmatchedmode, jboolean on) { return JNI_TRUE; }
NATIVE(jboolean, usepositionsmoothing, jboolean on) { return JNI_TRUE; }
NATIVE(jboolean, startpositionreplay, jstring file) { return JNI_TRUE; }
NATIVE(jboolean, stoppositionreplay) { return JNI_TRUE; }
NATIVE(jboolean, pausepositionreplay) { return JNI_TRUE; }
NATIVE(jboolean, resumepositionreplay) { return JNI_TRUE; }
NATIVE(jboolean, setreplayrate, jdouble rate) { return JNI_TRUE; }
NATIVE(jboolean, startloggingpositions, jstring file, jint type) { return JNI_TRUE; }
NATIVE(jboolean, stoploggingpositions, jint type) { return JNI_TRUE; }
NATIVE(jboolean, pauseloggingpositions, jint type) { return JNI_TRUE; }
NATIVE(jboolean, resumeloggingpositions, jint type) { return JNI_TRUE; }
NATIVE(jboolean, reportdevicemotion, jdouble a, jdouble b, jdouble c, jdouble d, jdouble e, jdouble f) { return JNI_TRUE; }
NATIVE(jboolean, reportnewdeviceorientation, jint orientation) { return JNI_TRUE; }
NATIVE(jboolean, reportreferenceheading, jdouble heading) { return JNI_TRUE; }
NATIVE(jstring, getdefaultcrossingadviceinpngfile) { return string(env, ""); }
NATIVE(jboolean, rendercrossingadviceinpngfile, jint type, jfloat angle, jboolean right, jboolean uk, jfloatArray allowed,
        jfloatArray forbidden, jstring file, jfloatArray c1, jfloatArray c2, jfloatArray c3, jfloatArray c4) { return JNI_TRUE; }
