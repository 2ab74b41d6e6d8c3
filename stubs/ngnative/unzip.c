/* Stands in for the unzip inside the vendor's map engine libngnative (MapRenderer.unzipfile, which
 * SKMaps.prepareMapTexture uses for the map resources): the same extraction as libskounzip. */
#include "engine.h"
#include <stdlib.h>
#include "../skounzip/extract.c"

/* The number of files written, or -1 on failure. */
NATIVE(jint, unzipfile, jstring zip, jstring folder)
{
    char *src = text(env, zip), *dest = text(env, folder);
    int files = extract_zip(src, dest, NULL, NULL);
    free(src);
    free(dest);
    return files;
}
