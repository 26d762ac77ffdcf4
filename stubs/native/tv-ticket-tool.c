/*
 * Stand-in for the native ticket library "tv-ticket-tool" that com.LanmeVan.LanmeVan loads with
 * System.loadLibrary. The real library is closed; this one implements the five natives LanmeVan
 * declares by the ticket protocol the stand-in server shares:
 *
 *   hex(x) is lower-case hex; xor(data, key) repeats key over data.
 *   getSecureRandString()                          = hex(16 bytes from /dev/urandom)
 *   getGuidBigTicket(guid, token, random, time)    = hex(xor(random + "|" + time, token))
 *   decGuidSkey(ticket_server, random, guid)       = xor(unhex(ticket_server), random + guid)
 *   getBigTicket(vuid, vtokenKey, random, time)    = hex(xor(random + "|" + time, vtokenKey))
 *   decServerTicket(ticket_server, random, vuid)   = xor(unhex(ticket_server), random + vuid)
 *
 * Every failure (null or empty input, bad hex, a result that is not printable ASCII text) returns
 * "", which LanmeVan's callers treat as failure. Built by the pom into target/native.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static jstring empty(JNIEnv *env) {
    return (*env)->NewStringUTF(env, "");
}

/* Copies a Java string into a new malloc'd C string; NULL for a null or empty string. */
static char *dup_jstring(JNIEnv *env, jstring s) {
    const char *utf;
    char *copy;
    if (s == NULL) {
        return NULL;
    }
    utf = (*env)->GetStringUTFChars(env, s, NULL);
    if (utf == NULL) {
        return NULL;
    }
    if (utf[0] == '\0') {
        (*env)->ReleaseStringUTFChars(env, s, utf);
        return NULL;
    }
    copy = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

static void xor_with(unsigned char *data, size_t len, const char *key) {
    size_t klen = strlen(key);
    size_t i;
    for (i = 0; i < len; i++) {
        data[i] ^= (unsigned char) key[i % klen];
    }
}

static jstring to_hex(JNIEnv *env, const unsigned char *data, size_t len) {
    static const char digits[] = "0123456789abcdef";
    char *out = malloc(len * 2 + 1);
    size_t i;
    jstring result;
    if (out == NULL) {
        return empty(env);
    }
    for (i = 0; i < len; i++) {
        out[i * 2] = digits[data[i] >> 4];
        out[i * 2 + 1] = digits[data[i] & 0x0f];
    }
    out[len * 2] = '\0';
    result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}

static int hex_value(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

/* Decodes hex into a new buffer; returns its length, or -1 on bad input. */
static long from_hex(const char *hex, unsigned char **out) {
    size_t len = strlen(hex);
    size_t i;
    unsigned char *buf;
    if (len == 0 || len % 2 != 0) {
        return -1;
    }
    buf = malloc(len / 2 + 1);
    if (buf == NULL) {
        return -1;
    }
    for (i = 0; i < len / 2; i++) {
        int hi = hex_value(hex[i * 2]);
        int lo = hex_value(hex[i * 2 + 1]);
        if (hi < 0 || lo < 0) {
            free(buf);
            return -1;
        }
        buf[i] = (unsigned char) (hi * 16 + lo);
    }
    *out = buf;
    return (long) (len / 2);
}

/* hex(xor(random + "|" + sysTime, key)) */
static jstring make_ticket(JNIEnv *env, jstring jkey, jstring jrandom, jint sysTime) {
    char *key = dup_jstring(env, jkey);
    char *random = dup_jstring(env, jrandom);
    jstring result = NULL;
    if (key != NULL && random != NULL) {
        size_t len = strlen(random) + 16;
        char *plain = malloc(len);
        if (plain != NULL) {
            int n = snprintf(plain, len, "%s|%d", random, (int) sysTime);
            xor_with((unsigned char *) plain, (size_t) n, key);
            result = to_hex(env, (unsigned char *) plain, (size_t) n);
            free(plain);
        }
    }
    free(key);
    free(random);
    return result != NULL ? result : empty(env);
}

/* xor(unhex(ticket), random + suffix) as text, "" unless it is printable ASCII. */
static jstring open_ticket(JNIEnv *env, jstring jticket, jstring jrandom, const char *suffix) {
    char *ticket = dup_jstring(env, jticket);
    char *random = dup_jstring(env, jrandom);
    jstring result = NULL;
    if (ticket != NULL && random != NULL && suffix != NULL) {
        unsigned char *data = NULL;
        long n = from_hex(ticket, &data);
        if (n > 0) {
            size_t klen = strlen(random) + strlen(suffix) + 1;
            char *key = malloc(klen);
            if (key != NULL) {
                long i;
                int printable = 1;
                snprintf(key, klen, "%s%s", random, suffix);
                xor_with(data, (size_t) n, key);
                for (i = 0; i < n; i++) {
                    if (data[i] < 0x20 || data[i] > 0x7e) {
                        printable = 0;
                        break;
                    }
                }
                if (printable) {
                    data[n] = '\0';
                    result = (*env)->NewStringUTF(env, (const char *) data);
                }
                free(key);
            }
            free(data);
        }
    }
    free(ticket);
    free(random);
    return result != NULL ? result : empty(env);
}

JNIEXPORT jstring JNICALL Java_com_LanmeVan_LanmeVan_getSecureRandString(JNIEnv *env, jclass clazz) {
    unsigned char bytes[16];
    FILE *f = fopen("/dev/urandom", "rb");
    size_t got;
    (void) clazz;
    if (f == NULL) {
        return empty(env);
    }
    got = fread(bytes, 1, sizeof(bytes), f);
    fclose(f);
    if (got != sizeof(bytes)) {
        return empty(env);
    }
    return to_hex(env, bytes, sizeof(bytes));
}

JNIEXPORT jstring JNICALL Java_com_LanmeVan_LanmeVan_getBigTicket(JNIEnv *env, jclass clazz,
        jlong uin, jstring vtokenKey, jstring random, jint sysTime) {
    (void) clazz;
    (void) uin;
    return make_ticket(env, vtokenKey, random, sysTime);
}

JNIEXPORT jstring JNICALL Java_com_LanmeVan_LanmeVan_getGuidBigTicket(JNIEnv *env, jclass clazz,
        jstring guid, jstring token, jstring random, jint sysTime) {
    (void) clazz;
    (void) guid;
    return make_ticket(env, token, random, sysTime);
}

JNIEXPORT jstring JNICALL Java_com_LanmeVan_LanmeVan_decGuidSkey(JNIEnv *env, jclass clazz,
        jstring ticketServer, jstring random, jstring jguid) {
    char *guid = dup_jstring(env, jguid);
    jstring result;
    (void) clazz;
    result = open_ticket(env, ticketServer, random, guid);
    free(guid);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_LanmeVan_LanmeVan_decServerTicket(JNIEnv *env, jclass clazz,
        jstring ticketServer, jstring random, jlong vuid) {
    char suffix[32];
    (void) clazz;
    snprintf(suffix, sizeof(suffix), "%lld", (long long) vuid);
    return open_ticket(env, ticketServer, random, suffix);
}
