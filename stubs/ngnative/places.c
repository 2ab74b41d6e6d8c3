/* Stands in for the map data and search side of the vendor's map engine libngnative (MapRenderer's
 * package, storage, search and geocoding natives). Its map data are the places of the .skm packages
 * added to it (plain text, as the header of server/data/places.tsv gives it); searches filter them
 * and hand them back as SKPlace objects through searchfinishcallback and getsearchresults. Foursquare
 * and TripAdvisor can't be reached here: the engine answers their searches from the packages' POIs. */
#define _GNU_SOURCE
#include "engine.h"
#include <dirent.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define NO_MAP_DATA 2

static struct place *places;
static int place_count;
static char **packages; /* package codes by number; NULL once deleted */
static int package_count;

/* What a search result names: the place itself, or the city, street or house number it lies in. */
enum { PLACE, CITY_OF, STREET_OF, HOUSE_OF };
static const int named[] = { NAME, CITY, STREET, HOUSE };
/* Online providers whose searches the engine answers: their places carry the provider's details. */
enum { NO_PROVIDER, TRIPADVISOR, FOURSQUARE };
static struct result { int place, kind, provider; double distance; } *results;
static void add_details(JNIEnv *env, jobject place, const struct result *r);
static int result_count, max_results = 100;

static void forget_package(int package)
{
    for (int i = 0; i < place_count; i++) {
        if (package < 0 || places[i].package == package) {
            free(places[i].f[0]);
            places[i--] = places[--place_count];
        }
    }
    result_count = 0;
}

/* Reads the places of a package file; a package read again replaces its earlier places. */
static int load_package(const char *file, const char *code)
{
    FILE *in = fopen(file, "r");
    if (!in) {
        return -1;
    }
    LOCK;
    int package = 0;
    while (package < package_count && !(packages[package] && !strcmp(packages[package], code))) {
        package++;
    }
    if (package == package_count) {
        packages = realloc(packages, ++package_count * sizeof *packages);
        packages[package] = strdup(code);
    }
    forget_package(package);
    char *line = NULL;
    size_t size = 0;
    for (int number = 1; getline(&line, &size, in) > 0; number++) {
        line[strcspn(line, "\r\n")] = 0;
        if (!*line || *line == '#') {
            continue;
        }
        struct place p = { .package = package, .line = number };
        char *rest = strdup(line);
        for (int f = 0; f < FIELDS; f++) {
            p.f[f] = rest ? strsep(&rest, "\t") : "";
        }
        p.category = atoi(p.f[CATEGORY]);
        p.lat = atof(p.f[8]);
        p.lon = atof(p.f[9]);
        places = realloc(places, (place_count + 1) * sizeof *places);
        places[place_count++] = p;
    }
    free(line);
    fclose(in);
    UNLOCK;
    return 0;
}

/* Loads every .skm file of a folder; the file name is the package code. */
static void load_folder(const char *folder)
{
    DIR *dir = opendir(folder);
    struct dirent *entry;
    while (dir && (entry = readdir(dir))) {
        char *dot = strrchr(entry->d_name, '.'), file[4096];
        if (dot && !strcmp(dot, ".skm")) {
            snprintf(file, sizeof file, "%s/%s", folder, entry->d_name);
            *dot = 0;
            load_package(file, entry->d_name);
        }
    }
    if (dir) {
        closedir(dir);
    }
}

/* The files of a package in its folder; returns the bits of the missing ones (1 .txg, 2 .skm,
 * 4 .ngi, 8 .ngi.dat), as SKMaps.addOfflineMapPackage documents them. */
static int missing_files(const char *folder, const char *code, char *skm, size_t size)
{
    static const char *kinds[] = { ".txg", ".skm", ".ngi", ".ngi.dat" };
    const char *slash = *folder && folder[strlen(folder) - 1] != '/' ? "/" : "";
    int missing = 0;
    for (int i = 3; i >= 0; i--) {
        snprintf(skm, size, "%s%s%s%s", folder, slash, code, kinds[i]);
        missing |= access(skm, R_OK) ? 1 << i : 0;
    }
    snprintf(skm, size, "%s%s%s.skm", folder, slash, code);
    return missing;
}

NATIVE(jint, addpackage, jstring path, jstring code, jint version)
{
    char *folder = text(env, path), *name = text(env, code), skm[4096];
    int missing = missing_files(folder, name, skm, sizeof skm);
    if (!(missing & 2)) {
        load_package(skm, name);
    }
    free(folder);
    free(name);
    return missing;
}

NATIVE(jboolean, checkPackage, jstring path, jstring code)
{
    char *folder = text(env, path), *name = text(env, code), skm[4096];
    int missing = missing_files(folder, name, skm, sizeof skm);
    free(folder);
    free(name);
    return !missing;
}

NATIVE(jboolean, deletepackage, jstring code)
{
    char *name = text(env, code);
    LOCK;
    for (int i = 0; i < package_count; i++) {
        if (packages[i] && !strcmp(packages[i], name)) {
            forget_package(i);
            free(packages[i]);
            packages[i] = NULL;
        }
    }
    UNLOCK;
    free(name);
    return JNI_TRUE;
}

NATIVE(void, deleteallpackages, jint type)
{
    LOCK;
    forget_package(-1);
    while (package_count) {
        free(packages[--package_count]);
    }
    UNLOCK;
}

NATIVE(jobjectArray, getpackagelist)
{
    LOCK;
    int n = 0;
    for (int i = 0; i < package_count; i++) {
        n += packages[i] != NULL;
    }
    jclass cls = (*env)->FindClass(env, "com/zentatec/ngx/SKPackage");
    jobjectArray list = (*env)->NewObjectArray(env, n, cls, NULL);
    for (int i = 0; i < n; i++) {
        jobject package = make(env, "com/zentatec/ngx/SKPackage", "()V");
        (*env)->SetObjectArrayElement(env, list, i, package);
        (*env)->DeleteLocalRef(env, package);
    }
    UNLOCK;
    return list;
}

/* A storage is a folder of packages; its .skm files are read when it is added, and init adds the
 * maps folder the same way. */
static int storages;
void add_storage(const char *folder)
{
    load_folder(folder);
}

NATIVE(jint, addmapstorage, jstring folder)
{
    char *path = text(env, folder);
    add_storage(path);
    free(path);
    return storages++;
}

NATIVE(jboolean, changedefaultstorage, jint id) { return JNI_TRUE; }
NATIVE(jboolean, deletemapstorage, jint id) { return JNI_TRUE; }

const struct place *nearest_place(double lon, double lat, double within)
{
    const struct place *best = NULL;
    for (int i = 0; i < place_count; i++) {
        double d = distance(lon, lat, places[i].lon, places[i].lat);
        if (d <= within) {
            best = &places[i];
            within = d;
        }
    }
    return best;
}

/* A place d metres away, put into a list kept nearest first (found long so far). */
struct near { double d; int i; };
static void keep_nearest(struct near *near, int *found, double d, int i)
{
    int k = (*found)++;
    for (; k > 0 && near[k - 1].d > d; k--) {
        near[k] = near[k - 1];
    }
    near[k].d = d;
    near[k].i = i;
}

/* The POIs (places of a category) within the given mercator metres of a mercator point, nearest
 * first, in the little-endian stream SKMapSurfaceView.getMapInfoAt reads: for a cluster their count
 * and each of them (none unless more than one lies there), else the nearest one alone. Each is the
 * length of its name and the record readTappedPlaceInformation reads: name, category, longitude,
 * latitude, mercator x and y, then the parts of its address as parents (1 state, 3 city, 4 postal
 * code, 8 street). */
jbyteArray map_pois(JNIEnv *env, double x, double y, double within, int cluster)
{
    static const int parents[][2] = { { 1, STATE }, { 3, CITY }, { 4, POSTCODE }, { 8, STREET } };
    char *data = NULL;
    size_t size = 0;
    FILE *out = open_memstream(&data, &size);
    LOCK;
    struct near *near = malloc((place_count + 1) * sizeof *near);
    int found = 0;
    for (int i = 0; i < place_count; i++) {
        double px, py;
        to_mercator(places[i].lon, places[i].lat, &px, &py);
        double d = hypot(px - x, py - y);
        if (places[i].category && d <= within) {
            keep_nearest(near, &found, d, i);
        }
    }
    int n = cluster ? (found > 1 ? found : 0) : found > 0, count = 4;
    if (n && cluster) {
        fwrite(&n, 4, 1, out);
    }
    for (int k = 0; k < n; k++) {
        const struct place *p = &places[near[k].i];
        int length = strlen(p->f[NAME]);
        double position[4] = { p->lon, p->lat };
        to_mercator(p->lon, p->lat, &position[2], &position[3]);
        fwrite(&length, 4, 1, out);
        fwrite(p->f[NAME], 1, length, out);
        fwrite(&p->category, 4, 1, out);
        fwrite(position, 8, 4, out);
        fwrite(&count, 4, 1, out);
        for (int j = 0; j < count; j++) {
            length = strlen(p->f[parents[j][1]]);
            fwrite(&parents[j][0], 4, 1, out);
            fwrite(&length, 4, 1, out);
            fwrite(p->f[parents[j][1]], 1, length, out);
        }
    }
    UNLOCK;
    free(near);
    fclose(out);
    jbyteArray result = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, result, 0, size, (jbyte *) data);
    free(data);
    return result;
}

static int same(const char *a, const char *b) { return !strcasecmp(a, b); }
static int starts(const char *s, const char *prefix) { return !strncasecmp(s, prefix, strlen(prefix)); }

/* Adds a result unless the cap is reached or, for a city, street or house number, one of that
 * name is already there. */
static void add_result(int place, int kind)
{
    const char *name = places[place].f[named[kind]];
    if (result_count >= max_results || (kind != PLACE && !*name)) {
        return;
    }
    for (int i = 0; kind != PLACE && i < result_count; i++) {
        if (results[i].kind == kind && same(places[results[i].place].f[named[kind]], name)) {
            return;
        }
    }
    results = realloc(results, (result_count + 1) * sizeof *results);
    results[result_count++] = (struct result) { place, kind, NO_PROVIDER, 0 };
}

static JavaVM *vm;
static int searches; /* counts the searches started and cancelled: a newer one replaces an answer due */
struct answer { jobject renderer; int search; };

/* A search's answer: from the engine's own thread, as the engine searches, unless the search was
 * cancelled or another one started meanwhile. */
static void *answer(void *arg)
{
    struct answer *a = arg;
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    LOCK;
    int current = a->search == searches;
    UNLOCK;
    if (current) {
        callback(env, a->renderer, ON_SEARCH);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
        }
    }
    (*env)->DeleteGlobalRef(env, a->renderer);
    free(a);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* Ends a search: with status 0 the results go to searchfinishcallback, from the engine's thread. */
static jint finish(JNIEnv *env, jobject self, jint status)
{
    if (status == 0) {
        struct answer *a = malloc(sizeof *a);
        pthread_t thread;
        (*env)->GetJavaVM(env, &vm);
        a->renderer = (*env)->NewGlobalRef(env, self);
        LOCK;
        a->search = ++searches;
        UNLOCK;
        if (pthread_create(&thread, NULL, answer, a) == 0) {
            pthread_detach(thread);
        } else {
            (*env)->DeleteGlobalRef(env, a->renderer);
            free(a);
        }
    }
    return status;
}

static void set_text(JNIEnv *env, jobject obj, const char *setter, const char *value)
{
    jstring s = string(env, value);
    set(env, obj, setter, "(Ljava/lang/String;)V", s);
    (*env)->DeleteLocalRef(env, s);
}

/* Builds the SKPlace of a place, or of its city, street or house number, at the given position. */
static jobject place_object(JNIEnv *env, const struct place *p, int kind, double lon, double lat)
{
    static const char *setters[] = { "setCountryCode", "setState", "setCity", "setStreet", "setNumber", "setPostalCode" };
    jobject address = make(env, "com/zentatec/ngx/search/SKAddress", "()V");
    int last = kind == CITY_OF ? CITY : kind == STREET_OF ? STREET : POSTCODE;
    for (int f = COUNTRY; f <= last; f++) {
        set_text(env, address, setters[f - COUNTRY], p->f[f]);
    }
    jobject place = make(env, "com/zentatec/ngx/search/SKPlace", "()V");
    double x, y;
    to_mercator(lon, lat, &x, &y);
    set_text(env, place, "setName", p->f[named[kind]]);
    set_text(env, place, "setParentCode", p->f[COUNTRY]);
    set(env, place, "setParentId", "(J)V", (jlong) (p - places));
    set(env, place, "setLatitude", "(D)V", lat);
    set(env, place, "setLongitude", "(D)V", lon);
    set(env, place, "setMercatorX", "(D)V", x);
    set(env, place, "setMercatorY", "(D)V", y);
    set(env, place, "setCategoryID", "(I)V", kind == PLACE ? p->category : 0);
    set(env, place, "setIsPoi", "(Z)V", kind == PLACE && p->category != 0);
    set(env, place, "setAddress", "(Lcom/zentatec/ngx/search/SKAddress;)V", address);
    (*env)->DeleteLocalRef(env, address);
    return place;
}

NATIVE(jobjectArray, getsearchresults)
{
    LOCK;
    jclass cls = (*env)->FindClass(env, "com/zentatec/ngx/search/SKPlace");
    jobjectArray list = (*env)->NewObjectArray(env, result_count, cls, NULL);
    for (int i = 0; i < result_count; i++) {
        const struct place *p = &places[results[i].place];
        jobject place = place_object(env, p, results[i].kind, p->lon, p->lat);
        if (results[i].provider != NO_PROVIDER) {
            add_details(env, place, &results[i]);
        }
        (*env)->SetObjectArrayElement(env, list, i, place);
        (*env)->DeleteLocalRef(env, place);
    }
    UNLOCK;
    return list;
}

NATIVE(void, setsearchmaxresultnumber, jint max) { max_results = max; }
NATIVE(void, cancelsearch)
{
    LOCK;
    searches++;
    UNLOCK;
}
NATIVE(void, setsearchfromfiles, jboolean on) {}

/* The POIs within the radius whose name holds the query (and whose category is asked for, if
 * any), nearest first; NO_MAP_DATA when no place at all lies within the radius. */
NATIVE(jint, nearbysearch, jdouble lon, jdouble lat, jint radius, jstring query, jint max, jboolean address,
        jint source, jintArray categories)
{
    char *q = text(env, query);
    jint n = categories ? (*env)->GetArrayLength(env, categories) : 0, wanted[n + 1];
    if (n) {
        (*env)->GetIntArrayRegion(env, categories, 0, n, wanted);
    }
    LOCK;
    int any = 0, found = 0;
    struct near *near = malloc((place_count + 1) * sizeof *near);
    for (int i = 0; i < place_count; i++) {
        double d = distance(lon, lat, places[i].lon, places[i].lat);
        int category = places[i].category, j = 0;
        while (j < n && wanted[j] != category) {
            j++;
        }
        any |= d <= radius;
        if (d <= radius && category && strcasestr(places[i].f[NAME], q) && (!n || j < n)) {
            keep_nearest(near, &found, d, i);
        }
    }
    result_count = 0;
    for (int k = 0; k < found; k++) {
        add_result(near[k].i, PLACE);
    }
    UNLOCK;
    free(near);
    free(q);
    return finish(env, self, any ? 0 : NO_MAP_DATA);
}

/* The places of a country holding every word of the query in their name or address. */
NATIVE(jint, onelinesearch, jstring country, jstring query, jboolean address)
{
    char *code = text(env, country), *q = text(env, query);
    LOCK;
    result_count = 0;
    for (int i = 0; i < place_count; i++) {
        const struct place *p = &places[i];
        int match = !*code || same(p->f[COUNTRY], code);
        char words[strlen(q) + 1], *rest = strcpy(words, q), *word;
        while (match && (word = strsep(&rest, " ,;"))) {
            match = !*word || strcasestr(p->f[NAME], word) || strcasestr(p->f[STREET], word)
                    || strcasestr(p->f[HOUSE], word) || strcasestr(p->f[CITY], word)
                    || strcasestr(p->f[POSTCODE], word) || strcasestr(p->f[STATE], word);
        }
        if (match) {
            add_result(i, PLACE);
        }
    }
    UNLOCK;
    free(code);
    free(q);
    return finish(env, self, 0);
}

/* The places at an address: its parts come as SKSearchManager.startAddressSearch sends them
 * (country code, state, city, street, house number); each given part must start that field, the
 * house number must equal it; the country code may also be the code of the place's package. */
NATIVE(jint, addresssearch, jstring country, jstring state, jstring city, jstring street, jstring house,
        jboolean online)
{
    static const int fields[] = { COUNTRY, STATE, CITY, STREET, HOUSE };
    char *parts[] = { text(env, country), text(env, state), text(env, city), text(env, street), text(env, house) };
    LOCK;
    result_count = 0;
    for (int i = 0; i < place_count; i++) {
        int match = 1;
        for (int k = 0; k < 5; k++) {
            const char *field = places[i].f[fields[k]];
            match &= !*parts[k] || (fields[k] == HOUSE ? same(field, parts[k]) : starts(field, parts[k]))
                    || (k == 0 && same(packages[places[i].package], parts[k]));
        }
        if (match) {
            add_result(i, PLACE);
        }
    }
    UNLOCK;
    for (int k = 0; k < 5; k++) {
        free(parts[k]);
    }
    return finish(env, self, 0);
}

/* One step of an address search: the cities of a country, state or package (level 2; for a US state
 * the app passes its package's code, USNY), the streets of a city and, with pois, its POIs (level 3),
 * or the house numbers of a street (level 4), starting with the typed text. */
static void step(int level, const char *code, const char *city, const char *street, const char *typed, int pois)
{
    int kind = level == 2 ? CITY_OF : level == 3 ? STREET_OF : HOUSE_OF;
    result_count = 0;
    for (int i = 0; level >= 2 && level <= 4 && i < place_count; i++) {
        const struct place *p = &places[i];
        if ((*code && !same(p->f[COUNTRY], code) && !same(p->f[STATE], code) && !same(packages[p->package], code))
                || (level >= 3 && !same(p->f[CITY], city)) || (level == 4 && !same(p->f[STREET], street))) {
            continue;
        }
        if (pois && level == 3 && p->category && starts(p->f[NAME], typed)) {
            add_result(i, PLACE);
        }
        if (starts(p->f[named[kind]], typed)) {
            add_result(i, kind);
        }
    }
}

/* parentId is what a result of the step above gave as its own parentId: the place it was read from. */
NATIVE(jboolean, multistepsearch, jstring parent_code, jlong parent_id, jstring typed, jshort level)
{
    char *code = text(env, parent_code), *t = text(env, typed);
    LOCK;
    const struct place *parent = parent_id >= 0 && parent_id < place_count ? &places[parent_id] : NULL;
    if (level == 2 || parent) {
        step(level, level == 2 ? code : parent->f[COUNTRY], parent ? parent->f[CITY] : "",
                parent ? parent->f[STREET] : "", t, 1);
    } else {
        result_count = 0;
    }
    UNLOCK;
    free(code);
    free(t);
    finish(env, self, 0);
    return JNI_TRUE;
}

NATIVE(jint, getautocompletelist, jstring country, jstring state, jstring city, jstring street, jstring house, jint level)
{
    char *c = text(env, country), *s = text(env, state), *ci = text(env, city), *st = text(env, street),
         *h = text(env, house);
    LOCK;
    step(level, *s ? s : c, ci, st, level == 2 ? ci : level == 3 ? st : h, 0);
    UNLOCK;
    free(c);
    free(s);
    free(ci);
    free(st);
    free(h);
    return finish(env, self, 0);
}

/* The address of the nearest place at the given position; null when no place is near (the app
 * then asks its online geocoder). */
NATIVE(jobject, reversegeocodeposition, jfloat lon, jfloat lat)
{
    LOCK;
    const struct place *p = nearest_place(lon, lat, GEOCODE_RADIUS);
    jobject place = p ? place_object(env, p, PLACE, lon, lat) : NULL;
    UNLOCK;
    return place;
}

NATIVE(jobject, reversegeocodemercatorposition, jfloat x, jfloat y)
{
    double lon, lat;
    to_gps(x, y, &lon, &lat);
    return Java_com_zentatec_ngx_MapRenderer_reversegeocodeposition(env, self, lon, lat);
}

/* Online POI providers (TripAdvisor, Foursquare): their own servers can't be reached, so the engine
 * answers for them from the POIs of its packages. A provider's category term stands for a category
 * of the map style; its popularity order is the order the packages list the places in (no ratings
 * or reviews are to be had here); each place has PHOTOS photos, views the map server makes of it. */
#define PHOTOS 3
static const char *const provider_categories[][2] = {
    { "hotels", "sleeping" }, { "restaurants", "food" }, { "attractions", "leisure" },
    { "food", "food" }, { "drinks", "nightlife" }, { "coffee", "food" }, { "shops", "shopping" },
    { "arts", "leisure" }, { "outdoors", "leisure" }, { "sights", "leisure" },
};

static const struct poi_type *type_of(int category)
{
    int count;
    const struct poi_type *t = poi_types(&count);
    for (int i = 0; i < count; i++) {
        if (t[i].type == category) {
            return &t[i];
        }
    }
    return NULL;
}

/* Whether the place is a POI of the style category the provider's term stands for (any POI for no term). */
static int of_category(const struct place *p, const char *term)
{
    if (!p->category) {
        return 0;
    }
    if (!*term) {
        return 1;
    }
    const struct poi_type *t = type_of(p->category);
    for (size_t i = 0; t && i < sizeof provider_categories / sizeof *provider_categories; i++) {
        if (same(provider_categories[i][0], term)) {
            return same(provider_categories[i][1], t->category_name);
        }
    }
    return 0;
}

/* The POIs of the category term within the radius of the centre whose name holds the query, in
 * the order of popularity or nearest first; the page of count of them from offset (1: the first). */
static jint provider_search(JNIEnv *env, jobject self, int provider, double lon, double lat, int radius,
        const char *term, const char *query, int offset, int count, int nearest_first)
{
    LOCK;
    result_count = 0;
    int found = 0;
    struct result *all = malloc((place_count + 1) * sizeof *all);
    for (int i = 0; i < place_count; i++) {
        double d = distance(lon, lat, places[i].lon, places[i].lat);
        if (d <= radius && of_category(&places[i], term) && strcasestr(places[i].f[NAME], query)) {
            int k = found++;
            for (; nearest_first && k > 0 && all[k - 1].distance > d; k--) {
                all[k] = all[k - 1];
            }
            all[k] = (struct result) { i, PLACE, provider, d };
        }
    }
    for (int k = offset > 0 ? offset - 1 : 0; k < found && k < (offset > 0 ? offset - 1 : 0) + count; k++) {
        results = realloc(results, (result_count + 1) * sizeof *results);
        results[result_count++] = all[k];
    }
    UNLOCK;
    free(all);
    return finish(env, self, 0);
}

/* The details of the place of the given id (its parentId): that place alone. */
static jint provider_details(JNIEnv *env, jobject self, int provider, long id)
{
    LOCK;
    result_count = 0;
    if (id >= 0 && id < place_count) {
        results = realloc(results, sizeof *results);
        results[result_count++] = (struct result) { (int) id, PLACE, provider, 0 };
    }
    UNLOCK;
    return finish(env, self, 0);
}

/* The address of a place on one line: "street number, postal code city". */
static void one_line(const struct place *p, char *line, size_t size)
{
    snprintf(line, size, "%s%s%s, %s%s%s", p->f[STREET], *p->f[HOUSE] ? " " : "", p->f[HOUSE], p->f[POSTCODE],
            *p->f[POSTCODE] ? " " : "", p->f[CITY]);
}

static jstring photo(JNIEnv *env, const struct place *p, int n)
{
    char url[4096];
    snprintf(url, sizeof url, "%s%d/photos/%s/%d-%d.png", base_url ? base_url : "", MAP_VERSION,
            packages[p->package] ? packages[p->package] : "", p->line, n);
    return string(env, url);
}

/* A TripAdvisor place's ranking among the places of its category in its city: "#k of n hotels in Berlin". */
static void ranking(const struct place *p, char *text, size_t size)
{
    const struct poi_type *t = type_of(p->category);
    const char *term = NULL;
    for (size_t i = 0; t && i < 3; i++) {
        term = same(provider_categories[i][1], t->category_name) ? provider_categories[i][0] : term;
    }
    int k = 0, n = 0;
    for (int i = 0; term && i < place_count; i++) {
        if (same(places[i].f[CITY], p->f[CITY]) && of_category(&places[i], term)) {
            n++;
            k += &places[i] <= p;
        }
    }
    snprintf(text, size, term ? "#%d of %d %s in %s" : "", k, n, term, p->f[CITY]);
}

/* The provider's details of a result: its distance from the search's centre, address, photos. */
static void add_details(JNIEnv *env, jobject place, const struct result *r)
{
    const struct place *p = &places[r->place];
    char text[1024];
    if (r->provider == TRIPADVISOR) {
        jobject info = make(env, "com/zentatec/ngx/search/tripadvisor/SKExtraTripAdvisorInfo", "()V");
        set(env, info, "setDistance", "(I)V", (jint) r->distance);
        one_line(p, text, sizeof text);
        set_text(env, info, "setOneLineAddress", text);
        ranking(p, text, sizeof text);
        set_text(env, info, "setRanking", *text ? text : NULL);
        jstring image = photo(env, p, 1);
        set(env, info, "setImageUrl", "(Ljava/lang/String;)V", image);
        set(env, place, "setTripAdvisorExtraInfo", "(Lcom/zentatec/ngx/search/tripadvisor/SKExtraTripAdvisorInfo;)V", info);
        (*env)->DeleteLocalRef(env, image);
        (*env)->DeleteLocalRef(env, info);
    } else {
        jobject info = make(env, "com/zentatec/ngx/search/foursquare/SKExtraFoursquareInfo", "()V");
        snprintf(text, sizeof text, "%d", r->place);
        set_text(env, info, "setResultId", text);
        set(env, info, "setDistance", "(I)V", (jint) r->distance);
        jclass cls = (*env)->FindClass(env, "com/zentatec/ngx/search/foursquare/SKFoursquareImage");
        jobjectArray images = (*env)->NewObjectArray(env, PHOTOS, cls, NULL);
        for (int n = 0; n < PHOTOS; n++) {
            jstring url = photo(env, p, n + 1);
            jobject image = make(env, "com/zentatec/ngx/search/foursquare/SKFoursquareImage", "(Ljava/lang/String;)V", url);
            (*env)->SetObjectArrayElement(env, images, n, image);
            (*env)->DeleteLocalRef(env, image);
            (*env)->DeleteLocalRef(env, url);
        }
        set(env, info, "setImages", "([Lcom/zentatec/ngx/search/foursquare/SKFoursquareImage;)V", images);
        const struct poi_type *t = type_of(p->category);
        if (t && t->names) {
            jobjectArray tags = strings(env, 1);
            jstring tag = string(env, t->name[0]);
            (*env)->SetObjectArrayElement(env, tags, 0, tag);
            set(env, info, "setTags", "([Ljava/lang/String;)V", tags);
            (*env)->DeleteLocalRef(env, tag);
            (*env)->DeleteLocalRef(env, tags);
        }
        set(env, place, "setFoursquareExtraInfo", "(Lcom/zentatec/ngx/search/foursquare/SKExtraFoursquareInfo;)V", info);
        (*env)->DeleteLocalRef(env, images);
        (*env)->DeleteLocalRef(env, cls);
        (*env)->DeleteLocalRef(env, info);
    }
}

/* The app calls these as (longitude, latitude, category term, radius in metres, offset, count, query,
 * sort order: 1 nearest first, image height, image width) and (longitude, latitude, radius, category
 * term, offset, count, sort order: 0 nearest first), at each of its eight calls: its order, not the
 * declared names, is the one the engine reads. */
NATIVE(jint, foursquarelocalsearch, jdouble lon, jdouble lat, jstring category, jint radius, jint offset, jint count,
        jstring query, jbyte sort, jint height, jint width)
{
    char *term = text(env, category), *q = text(env, query);
    jint status = provider_search(env, self, FOURSQUARE, lon, lat, radius, term, q, offset, count, sort == 1);
    free(term);
    free(q);
    return status;
}

NATIVE(jint, foursquareresultinfo, jstring id, jint width, jint height)
{
    char *result = text(env, id);
    jint status = provider_details(env, self, FOURSQUARE, *result ? atol(result) : -1);
    free(result);
    return status;
}

NATIVE(jint, tripadvisorlocalsearch, jdouble lon, jdouble lat, jint radius, jstring category, jint offset, jint count,
        jint sort)
{
    char *term = text(env, category);
    jint status = provider_search(env, self, TRIPADVISOR, lon, lat, radius, term, "", offset, count, sort == 0);
    free(term);
    return status;
}

NATIVE(jint, tripadvisorresultinfo, jlong id) { return provider_details(env, self, TRIPADVISOR, id); }
