/* Stands in for the POI type side of the vendor's map engine libngnative (getpoidatamap): the POI
 * types are those of the map style the engine was started with, whose "style" entries name each
 * type ("id": "<type>.<zoom level>"), its category and category id, its names, priority and icon
 * texture. */
#define _GNU_SOURCE
#include "engine.h"
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static struct poi_type *types;
static int type_count;
static char *read_from; /* the style file the types were read from */

/* The JSON string starting at s (at its opening quote), unescaped; *end is set past it. */
static char *json_string(const char *s, const char **end)
{
    char *out = malloc(strlen(s) + 1), *o = out;
    for (s++; *s && *s != '"'; s++) {
        if (*s == '\\' && s[1]) {
            s++;
        }
        *o++ = *s;
    }
    *o = 0;
    *end = *s ? s + 1 : s;
    return out;
}

static const char *skip_space(const char *s)
{
    while (isspace((unsigned char) *s)) {
        s++;
    }
    return s;
}

/* Reads the style's entries: each "category" key starts the next type; the keys after it fill it in. */
static void read_style(const char *file)
{
    for (int i = 0; i < type_count; i++) {
        free(types[i].category_name);
        for (int n = 0; n < types[i].names; n++) {
            free(types[i].name[n]);
        }
        free(types[i].name);
    }
    type_count = 0;
    FILE *in = fopen(file, "r");
    if (!in) {
        return;
    }
    char *json = NULL;
    size_t size = 0;
    getdelim(&json, &size, 0, in);
    fclose(in);
    const char *s = json;
    struct poi_type *t = NULL;
    while (s && (s = strchr(s, '"'))) {
        char *key = json_string(s, &s);
        s = skip_space(s);
        if (*s != ':') {
            free(key);
            continue;
        }
        s = skip_space(s + 1);
        if (!strcmp(key, "category") && *s == '"') {
            types = realloc(types, (type_count + 1) * sizeof *types);
            t = memset(&types[type_count++], 0, sizeof *t);
            t->category_name = json_string(s, &s);
        } else if (t && !strcmp(key, "categoryid")) {
            t->category = atoi(s);
        } else if (t && !strcmp(key, "id") && *s == '"') {
            char *id = json_string(s, &s), *dot = strchr(id, '.');
            t->type = atoi(id);
            t->zoom = dot ? atoi(dot + 1) : 0;
            free(id);
        } else if (t && !strcmp(key, "name") && *s == '[') {
            for (s = skip_space(s + 1); *s == '"'; s = skip_space(*s == ',' ? s + 1 : s)) {
                t->name = realloc(t->name, (t->names + 1) * sizeof *t->name);
                t->name[t->names++] = json_string(s, &s);
                s = skip_space(s);
            }
        } else if (t && !strcmp(key, "priority")) {
            t->priority = atoi(s);
        } else if (t && !strcmp(key, "texture")) {
            t->texture = atoi(s);
        }
        free(key);
    }
    free(json);
}

const struct poi_type *poi_types(int *count)
{
    LOCK;
    if (style_file && (!read_from || strcmp(read_from, style_file))) {
        free(read_from);
        read_from = strdup(style_file);
        read_style(read_from);
    }
    UNLOCK;
    *count = type_count;
    return types;
}

/* HashMap<Integer, SKPOIData> of the style's POI types, by type id. */
NATIVE(jobject, getpoidatamap)
{
    int count;
    const struct poi_type *t = poi_types(&count);
    jobject map = make(env, "java/util/HashMap", "()V");
    jclass map_class = (*env)->GetObjectClass(env, map);
    jmethodID put = (*env)->GetMethodID(env, map_class, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    for (int i = 0; i < count; i++, t++) {
        jobject data = make(env, "com/zentatec/ngx/map/SKPOIData", "()V");
        jobjectArray names = strings(env, t->names);
        for (int n = 0; n < t->names; n++) {
            jstring name = string(env, t->name[n]);
            (*env)->SetObjectArrayElement(env, names, n, name);
            (*env)->DeleteLocalRef(env, name);
        }
        jstring category = string(env, t->category_name);
        set(env, data, "setTypeId", "(I)V", t->type);
        set(env, data, "setCategoryId", "(I)V", t->category);
        set(env, data, "setCategoryName", "(Ljava/lang/String;)V", category);
        set(env, data, "setNames", "([Ljava/lang/String;)V", names);
        set(env, data, "setPriority", "(I)V", t->priority);
        set(env, data, "setTextureId", "(I)V", t->texture);
        set(env, data, "setZoomLevel", "(I)V", t->zoom);
        jobject key = make(env, "java/lang/Integer", "(I)V", t->type);
        jobject old = (*env)->CallObjectMethod(env, map, put, key, data);
        (*env)->DeleteLocalRef(env, old);
        (*env)->DeleteLocalRef(env, key);
        (*env)->DeleteLocalRef(env, category);
        (*env)->DeleteLocalRef(env, names);
        (*env)->DeleteLocalRef(env, data);
    }
    (*env)->DeleteLocalRef(env, map_class);
    return map;
}
