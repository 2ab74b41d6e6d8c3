/* Stands in for libskounzip, the native side of com.zentatec.utils.NativeUnzip: a real unzip
 * (extract.c, Debian's minizip and zlib) that hands the size of each extracted entry to the Java
 * method that setupp named. */
#include <jni.h>
#include <limits.h>

int extract_zip(const char *src, const char *dest, int (*done)(void *ctx, unsigned long long size), void *ctx);

static jmethodID progress;

struct caller {
    JNIEnv *env;
    jobject self;
};

/* Reports one entry (in int-sized parts when it is larger); nonzero stops the unzip when the Java
 * side threw. */
static int report(void *ctx, unsigned long long size)
{
    struct caller *c = ctx;
    JNIEnv *env = c->env;
    do {
        jint part = size > INT_MAX ? INT_MAX : (jint) size;
        if (progress) {
            (*env)->CallVoidMethod(env, c->self, progress, part);
        }
        size -= part;
    } while (size && !(*env)->ExceptionCheck(env));
    return (*env)->ExceptionCheck(env);
}

JNIEXPORT void JNICALL Java_com_zentatec_utils_NativeUnzip_setupp(JNIEnv *env, jobject self, jstring class_name, jstring method_name)
{
    const char *cls_name = (*env)->GetStringUTFChars(env, class_name, NULL);
    const char *name = (*env)->GetStringUTFChars(env, method_name, NULL);
    jclass cls = (*env)->FindClass(env, cls_name);
    progress = cls ? (*env)->GetMethodID(env, cls, name, "(I)V") : NULL;
    (*env)->ExceptionClear(env);
    (*env)->ReleaseStringUTFChars(env, class_name, cls_name);
    (*env)->ReleaseStringUTFChars(env, method_name, name);
}

JNIEXPORT void JNICALL Java_com_zentatec_utils_NativeUnzip_unzipp(JNIEnv *env, jobject self, jstring src, jstring dest)
{
    struct caller c = { env, self };
    const char *from = (*env)->GetStringUTFChars(env, src, NULL);
    const char *to = (*env)->GetStringUTFChars(env, dest, NULL);
    extract_zip(from, to, report, &c);
    (*env)->ReleaseStringUTFChars(env, src, from);
    (*env)->ReleaseStringUTFChars(env, dest, to);
}
