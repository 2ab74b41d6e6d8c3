/* Stands in for the extraction inside the vendor's unzip libraries: the one routine that both
 * libskounzip (com.zentatec.utils.NativeUnzip) and libngnative (MapRenderer.unzipfile) use.
 * Debian's minizip reads the zip; every entry is written under the destination folder. */
#include <minizip/unzip.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>

/* Creates every missing folder of path; with parent_only, all but the last part. */
static void make_dirs(char *path, int parent_only)
{
    char *end = parent_only ? strrchr(path, '/') : path + strlen(path);
    for (char *p = path + 1; end && p <= end; p++) {
        if (*p == '/' || p == end) {
            char kept = *p;
            *p = 0;
            mkdir(path, 0755);
            *p = kept;
        }
    }
}

/* Extracts every entry of the zip at src into dest, calling done(ctx, size) after each file with
 * the number of bytes written; a nonzero answer from done stops the work. Returns the number of
 * files written, or -1 when the zip can't be read, an entry can't be written, or an entry would
 * land outside dest (an absolute name or one with ".."). */
int extract_zip(const char *src, const char *dest, int (*done)(void *ctx, unsigned long long size), void *ctx)
{
    unzFile zip = unzOpen64(src);
    if (!zip) {
        return -1;
    }
    char path[4096], buf[65536];
    size_t base = strlen(dest);
    snprintf(path, sizeof path, "%s", dest);
    make_dirs(path, 0);
    if (base && dest[base - 1] != '/') {
        path[base++] = '/';
    }
    int files = 0, status = unzGoToFirstFile(zip);
    while (status == UNZ_OK) {
        unz_file_info64 info;
        char *name = path + base;
        if (unzGetCurrentFileInfo64(zip, &info, name, sizeof path - base, NULL, 0, NULL, 0) != UNZ_OK
                || name[0] == '/' || strstr(name, "..")) {
            files = -1;
            break;
        }
        size_t len = strlen(name);
        if (len && name[len - 1] == '/') {
            make_dirs(path, 0);
        } else {
            make_dirs(path, 1);
            FILE *out = unzOpenCurrentFile(zip) == UNZ_OK ? fopen(path, "wb") : NULL;
            unsigned long long size = 0;
            int n = 0;
            while (out && (n = unzReadCurrentFile(zip, buf, sizeof buf)) > 0 && fwrite(buf, 1, n, out) == (size_t) n) {
                size += n;
            }
            if (out) {
                fclose(out);
            }
            if (unzCloseCurrentFile(zip) != UNZ_OK || !out || n != 0) {
                files = -1;
                break;
            }
            files++;
            if (done && done(ctx, size)) {
                break;
            }
        }
        status = unzGoToNextFile(zip);
    }
    unzClose(zip);
    return files;
}
