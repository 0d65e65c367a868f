/*
 * Stand-in for libpositioner, the native positioning engine behind
 * net.pelvevik.android.ips.CWrapper: the real engine can't be had here (no registry serves it).
 *
 * It keeps the last beacon observations (at most 256, none older than 10 s before the solve
 * time) and solves a fix as the RSSI-weighted mean of the positions of the distinct beacons seen
 * on the dominant surface (the surface with most observations). A beacon's weight is
 * pow(10, rssi / 20) with rssi the mean of its observations; the starting tx is not needed, as a
 * common reference cancels out of the mean. The floor is the strongest beacon's. There is no fix
 * (all-zero surface id, 0 observations) until min-beacon-count distinct beacons and
 * min-observation-count observations are kept. A step moves the last fix 0.7 m along its heading.
 *
 * Beacon values (the nid) are read in a plain form: "surfaceId,x,y,floorId".
 * The handle is a java.lang.Long holding a pointer to the malloc'd state.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_OBS 256
#define WINDOW_MS 10000
#define STEP_METRES 0.7
#define NO_SURFACE "00000000-0000-0000-0000-000000000000"

typedef struct {
    char nid[160];
    char surface[64];
    char floor[64];
    double x, y, rssi;
    jlong time;
} Obs;

typedef struct {
    int minBeacons, minObs;
    Obs obs[MAX_OBS];
    int count;
    int steps;
    /* The last result */
    double x, y, varX, varY;
    char surface[64], floor[64];
    int used, timeDeltaRms;
} Engine;

static Engine *engine(JNIEnv *env, jobject handle) {
    jclass cls = (*env)->GetObjectClass(env, handle);
    jmethodID longValue = (*env)->GetMethodID(env, cls, "longValue", "()J");
    return (Engine *) (intptr_t) (*env)->CallLongMethod(env, handle, longValue);
}

JNIEXPORT jobject JNICALL Java_net_pelvevik_android_ips_CWrapper_a(JNIEnv *env, jobject self,
        jdouble startingTx, jint minBeacons, jint minObs) {
    Engine *p = calloc(1, sizeof(Engine));
    if (p == NULL) {
        return NULL;
    }
    p->minBeacons = minBeacons;
    p->minObs = minObs;
    strcpy(p->surface, NO_SURFACE);
    jclass cls = (*env)->FindClass(env, "java/lang/Long");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, cls, "valueOf", "(J)Ljava/lang/Long;");
    return (*env)->CallStaticObjectMethod(env, cls, valueOf, (jlong) (intptr_t) p);
}

JNIEXPORT jint JNICALL Java_net_pelvevik_android_ips_CWrapper_b(JNIEnv *env, jobject self,
        jobject handle, jstring nid, jint encryptedValueLength, jlong timeStamp, jdouble rssi) {
    Engine *p = engine(env, handle);
    Obs o = {0};
    const char *s = (*env)->GetStringUTFChars(env, nid, NULL);
    int parsed = sscanf(s, "%63[^,],%lf,%lf,%63s", o.surface, &o.x, &o.y, o.floor);
    snprintf(o.nid, sizeof o.nid, "%s", s);
    (*env)->ReleaseStringUTFChars(env, nid, s);
    if (parsed != 4) {
        return 1;
    }
    o.rssi = rssi;
    o.time = timeStamp;
    // A full buffer drops its oldest observation.
    if (p->count == MAX_OBS) {
        memmove(p->obs, p->obs + 1, (MAX_OBS - 1) * sizeof(Obs));
        p->count--;
    }
    p->obs[p->count++] = o;
    return 0;
}

JNIEXPORT jint JNICALL Java_net_pelvevik_android_ips_CWrapper_c(JNIEnv *env, jobject self,
        jobject handle, jlong timeStamp, jdouble heading) {
    Engine *p = engine(env, handle);
    p->steps++;
    // Heading in degrees from north: x east = sin, y north = cos.
    if (p->used > 0) {
        p->x += STEP_METRES * sin(heading * M_PI / 180);
        p->y += STEP_METRES * cos(heading * M_PI / 180);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_net_pelvevik_android_ips_CWrapper_d(JNIEnv *env, jobject self,
        jobject handle, jlong time) {
    Engine *p = engine(env, handle);
    Obs *obs = p->obs;
    int n = 0, best = -1, bestCount = 0;
    // Drop observations outside the window.
    for (int i = 0; i < p->count; i++) {
        if (obs[i].time >= time - WINDOW_MS) {
            obs[n++] = obs[i];
        }
    }
    p->count = n;
    // The dominant surface has most observations.
    for (int i = 0; i < n; i++) {
        int c = 0;
        for (int j = 0; j < n; j++) {
            c += strcmp(obs[i].surface, obs[j].surface) == 0;
        }
        if (c > bestCount) {
            best = i;
            bestCount = c;
        }
    }
    // Each distinct beacon on that surface, weighted by its mean rssi.
    double sw = 0, sx = 0, sy = 0, sxx = 0, syy = 0, strongest = -INFINITY, gaps = 0;
    int beacons = 0, nGaps = 0;
    jlong last = 0;
    for (int i = 0; i < n && best >= 0; i++) {
        if (strcmp(obs[i].surface, obs[best].surface) != 0) {
            continue;
        }
        if (nGaps++ > 0) {
            gaps += (double) (obs[i].time - last) * (obs[i].time - last);
        }
        last = obs[i].time;
        int seen = 0, c = 0;
        double rssi = 0;
        for (int j = 0; j < n; j++) {
            if (strcmp(obs[i].nid, obs[j].nid) == 0) {
                seen |= j < i;
                rssi += obs[j].rssi;
                c++;
            }
        }
        if (seen) {
            continue;
        }
        rssi /= c;
        double w = pow(10, rssi / 20);
        sw += w;
        sx += w * obs[i].x;
        sy += w * obs[i].y;
        sxx += w * obs[i].x * obs[i].x;
        syy += w * obs[i].y * obs[i].y;
        beacons++;
        if (rssi > strongest) {
            strongest = rssi;
            strcpy(p->floor, obs[i].floor);
        }
    }
    if (beacons == 0 || beacons < p->minBeacons || bestCount < p->minObs) {
        strcpy(p->surface, NO_SURFACE);
        p->used = 0;
        return 1;
    }
    strcpy(p->surface, obs[best].surface);
    p->used = bestCount;
    p->x = sx / sw;
    p->y = sy / sw;
    p->varX = fmax(0, sxx / sw - p->x * p->x);
    p->varY = fmax(0, syy / sw - p->y * p->y);
    p->timeDeltaRms = nGaps > 1 ? (int) sqrt(gaps / (nGaps - 1)) : 0;
    return 0;
}

JNIEXPORT jdouble JNICALL Java_net_pelvevik_android_ips_CWrapper_e(JNIEnv *env, jobject self, jobject h) {
    return engine(env, h)->x;
}

JNIEXPORT jdouble JNICALL Java_net_pelvevik_android_ips_CWrapper_f(JNIEnv *env, jobject self, jobject h) {
    return engine(env, h)->y;
}

JNIEXPORT jint JNICALL Java_net_pelvevik_android_ips_CWrapper_g(JNIEnv *env, jobject self, jobject h) {
    free(engine(env, h));
    return 0;
}

JNIEXPORT jstring JNICALL Java_net_pelvevik_android_ips_CWrapper_h(JNIEnv *env, jobject self, jobject h) {
    return (*env)->NewStringUTF(env, engine(env, h)->surface);
}

JNIEXPORT jint JNICALL Java_net_pelvevik_android_ips_CWrapper_i(JNIEnv *env, jobject self, jobject h) {
    return engine(env, h)->used;
}

JNIEXPORT jdouble JNICALL Java_net_pelvevik_android_ips_CWrapper_j(JNIEnv *env, jobject self, jobject h) {
    return engine(env, h)->varX;
}

JNIEXPORT jdouble JNICALL Java_net_pelvevik_android_ips_CWrapper_k(JNIEnv *env, jobject self, jobject h) {
    return engine(env, h)->varY;
}

JNIEXPORT jdouble JNICALL Java_net_pelvevik_android_ips_CWrapper_l(JNIEnv *env, jobject self, jobject h) {
    return 0;
}

JNIEXPORT jstring JNICALL Java_net_pelvevik_android_ips_CWrapper_m(JNIEnv *env, jobject self, jobject h) {
    return (*env)->NewStringUTF(env, engine(env, h)->floor);
}

JNIEXPORT jint JNICALL Java_net_pelvevik_android_ips_CWrapper_n(JNIEnv *env, jobject self, jobject h) {
    return engine(env, h)->timeDeltaRms;
}
