/*
 * dzalign: the HDR merge. nativeBitmaptoFrame keeps a frame's pixels at a given size;
 * nativeHDR fuses the kept frames into an NV21 picture. Each pixel takes the frames' colours
 * weighted by how well exposed they are there; a frame whose value there does not match the base
 * frame's (after matching their tones) is left out as a ghost. The weights are smoothed over the
 * filter size; then local contrast, a global tone curve and a colour gain are applied. The passes
 * over the picture run on up to the given number of threads.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define MAX_FRAMES 7
#define MAX_THREADS 16

static uint32_t *frames[MAX_FRAMES];
static int frameWidth[MAX_FRAMES];
static int frameHeight[MAX_FRAMES];

/* Keeps the bitmap's ARGB pixels as frame frameId, resampled (nearest pixel) to width x height. */
JNIEXPORT void JNICALL Java_com_solronia_camera_PhotoModule_nativeBitmaptoFrame(JNIEnv *env, jclass cls,
        jobject bitmap, jint width, jint height, jint frameId)
{
    jclass bitmapClass;
    jint bw, bh, *src;
    jintArray pixels;
    uint32_t *dst;
    int x, y;

    if (bitmap == NULL || frameId < 0 || frameId >= MAX_FRAMES || width <= 0 || height <= 0)
        return;
    bitmapClass = (*env)->GetObjectClass(env, bitmap);
    bw = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    bh = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    if (bw <= 0 || bh <= 0)
        return;
    pixels = (*env)->NewIntArray(env, bw * bh);
    if (pixels == NULL)
        return;
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V"),
            pixels, 0, bw, 0, 0, bw, bh);
    if ((*env)->ExceptionCheck(env))
        return;
    dst = realloc(frames[frameId], (size_t) width * height * sizeof(uint32_t));
    if (dst == NULL)
        return;
    frames[frameId] = dst;
    frameWidth[frameId] = width;
    frameHeight[frameId] = height;
    src = (*env)->GetIntArrayElements(env, pixels, NULL);
    for (y = 0; y < height; y++) {
        const jint *row = src + (size_t) ((int64_t) y * bh / height) * bw;
        for (x = 0; x < width; x++)
            *dst++ = (uint32_t) row[(int64_t) x * bw / width];
    }
    (*env)->ReleaseIntArrayElements(env, pixels, src, JNI_ABORT);
    (*env)->DeleteLocalRef(env, pixels);
}

struct merge {
    int w, h, n, base;
    int threshold;       /* anti-ghosting: largest tone difference a frame may have to the base */
    float detail;        /* local contrast gain, 1 keeps it */
    float curve;         /* tone curve strength, -1..1, 0 is straight */
    float saturation;    /* colour gain, 1 keeps it */
    float exposed[256];  /* well-exposedness of a luma value */
    uint8_t tone[MAX_FRAMES][256]; /* base frame luma -> the same tone in frame f */
    float *weight[MAX_FRAMES];
    float *luma;         /* merged luma */
    float *blurred;      /* blurred merged luma, for the local contrast */
    float *tmp;
    uint8_t *out;        /* NV21 */
    /* the plane a blur pass reads and writes, and its radius */
    const float *src;
    float *dst;
    int radius;
};

typedef void (*job_fn)(struct merge *m, int start, int end);

struct slice {
    job_fn fn;
    struct merge *m;
    int start, end;
};

static void *run_slice(void *arg)
{
    struct slice *s = arg;
    s->fn(s->m, s->start, s->end);
    return NULL;
}

/* Runs fn over 0..count split into one slice per thread. */
static void parallel(job_fn fn, struct merge *m, int count, int threads)
{
    pthread_t tid[MAX_THREADS];
    struct slice s[MAX_THREADS];
    int started[MAX_THREADS];
    int i;

    if (threads > count)
        threads = count;
    if (threads < 1)
        threads = 1;
    for (i = 0; i < threads; i++) {
        s[i].fn = fn;
        s[i].m = m;
        s[i].start = (int) ((int64_t) count * i / threads);
        s[i].end = (int) ((int64_t) count * (i + 1) / threads);
        started[i] = i > 0 && pthread_create(&tid[i], NULL, run_slice, &s[i]) == 0;
    }
    run_slice(&s[0]);
    for (i = 1; i < threads; i++) {
        if (started[i])
            pthread_join(tid[i], NULL);
        else
            run_slice(&s[i]);
    }
}

static inline int luma_of(uint32_t c)
{
    return (77 * ((c >> 16) & 255) + 150 * ((c >> 8) & 255) + 29 * (c & 255) + 128) >> 8;
}

static inline uint8_t clamp8(float v)
{
    return v <= 0 ? 0 : v >= 255 ? 255 : (uint8_t) (v + 0.5f);
}

/* Box blur along rows start..end: dst[x] is the mean of src over x-radius..x+radius. */
static void blur_rows(struct merge *m, int start, int end)
{
    int w = m->w, r = m->radius, x, y;
    for (y = start; y < end; y++) {
        const float *s = m->src + (size_t) y * w;
        float *d = m->dst + (size_t) y * w;
        double sum = 0;
        int lo = 0, hi = 0;
        for (x = 0; x < w; x++) {
            int a = x - r < 0 ? 0 : x - r, b = x + r + 1 > w ? w : x + r + 1;
            while (hi < b)
                sum += s[hi++];
            while (lo < a)
                sum -= s[lo++];
            d[x] = (float) (sum / (b - a));
        }
    }
}

/* The same along columns start..end. */
static void blur_columns(struct merge *m, int start, int end)
{
    int w = m->w, h = m->h, r = m->radius, x, y;
    for (x = start; x < end; x++) {
        const float *s = m->src + x;
        float *d = m->dst + x;
        double sum = 0;
        int lo = 0, hi = 0;
        for (y = 0; y < h; y++) {
            int a = y - r < 0 ? 0 : y - r, b = y + r + 1 > h ? h : y + r + 1;
            while (hi < b)
                sum += s[(size_t) hi++ * w];
            while (lo < a)
                sum -= s[(size_t) lo++ * w];
            d[(size_t) y * w] = (float) (sum / (b - a));
        }
    }
}

/* Blurs plane in place (through m->tmp). */
static void blur(struct merge *m, float *plane, int radius, int threads)
{
    if (radius < 1)
        return;
    m->radius = radius;
    m->src = plane;
    m->dst = m->tmp;
    parallel(blur_rows, m, m->h, threads);
    m->src = m->tmp;
    m->dst = plane;
    parallel(blur_columns, m, m->w, threads);
}

/* Weights of every frame for rows start..end; a ghost gets 0, the base frame never does. */
static void weigh_rows(struct merge *m, int start, int end)
{
    size_t p, from = (size_t) start * m->w, to = (size_t) end * m->w;
    int f;
    for (p = from; p < to; p++) {
        uint32_t c = frames[m->base][p];
        int base = luma_of(c);
        /* A base value that is black or has a clipped channel says nothing about motion. */
        int compared = base > 4 && ((c >> 16) & 255) < 250 && ((c >> 8) & 255) < 250 && (c & 255) < 250;
        for (f = 0; f < m->n; f++) {
            int y = luma_of(frames[f][p]);
            float wv = m->exposed[y];
            if (f != m->base && compared && abs(y - m->tone[f][base]) > m->threshold)
                wv = 0;
            m->weight[f][p] = wv;
        }
    }
}

/* Weighted colours of row pairs start..end: merged luma to m->luma, chroma straight to NV21. */
static void merge_row_pairs(struct merge *m, int start, int end)
{
    int w = m->w, h = m->h, i, x, dx, dy, f;
    for (i = start; i < end; i++) {
        for (x = 0; x < w; x += 2) {
            float u = 0, v = 0;
            int count = 0;
            for (dy = 0; dy < 2; dy++) {
                for (dx = 0; dx < 2; dx++) {
                    int y = 2 * i + dy;
                    size_t p;
                    float total = 0, r = 0, g = 0, b = 0;
                    if (y >= h || x + dx >= w)
                        continue;
                    p = (size_t) y * w + x + dx;
                    for (f = 0; f < m->n; f++) {
                        uint32_t c = frames[f][p];
                        float wv = m->weight[f][p];
                        total += wv;
                        r += wv * ((c >> 16) & 255);
                        g += wv * ((c >> 8) & 255);
                        b += wv * (c & 255);
                    }
                    if (total > 0) {
                        r /= total;
                        g /= total;
                        b /= total;
                    }
                    m->luma[p] = 0.299f * r + 0.587f * g + 0.114f * b;
                    u += -0.168736f * r - 0.331264f * g + 0.5f * b;
                    v += 0.5f * r - 0.418688f * g - 0.081312f * b;
                    count++;
                }
            }
            if (count == 4) {
                uint8_t *vu = m->out + (size_t) w * h + (size_t) i * w + x;
                vu[0] = clamp8(128 + v / 4 * m->saturation);
                vu[1] = clamp8(128 + u / 4 * m->saturation);
            }
        }
    }
}

/* Luma of rows start..end after the local contrast and the tone curve. */
static void tone_rows(struct merge *m, int start, int end)
{
    size_t p, from = (size_t) start * m->w, to = (size_t) end * m->w;
    for (p = from; p < to; p++) {
        float y = m->luma[p];
        if (m->detail != 1.0f)
            y = m->blurred[p] + m->detail * (y - m->blurred[p]);
        y /= 255;
        if (y < 0)
            y = 0;
        if (y > 1)
            y = 1;
        /* Steeper in the middle for a positive curve, flatter for a negative one; always rising. */
        y += m->curve * y * (1 - y) * (2 * y - 1);
        m->out[p] = clamp8(y * 255);
    }
}

JNIEXPORT void JNICALL Java_com_solronia_camera_PhotoModule_nativeHDR(JNIEnv *env, jclass cls, jbyteArray yuv,
        jint contrast, jint cpuCores, jint saturation, jint globalContrast, jint antiGhosting, jint filterSize,
        jint frameCount, jint baseFrame)
{
    struct merge m;
    size_t wh;
    int f, v, threads = cpuCores > MAX_THREADS ? MAX_THREADS : cpuCores, shorter;
    jbyte *out;

    memset(&m, 0, sizeof m);
    if (yuv == NULL || frames[0] == NULL)
        return;
    m.w = frameWidth[0];
    m.h = frameHeight[0];
    wh = (size_t) m.w * m.h;
    if ((size_t) (*env)->GetArrayLength(env, yuv) < wh + wh / 2)
        return;
    /* Frames kept at another size than frame 0 are not part of this merge. */
    while (m.n < frameCount && m.n < MAX_FRAMES && frames[m.n] != NULL
            && frameWidth[m.n] == m.w && frameHeight[m.n] == m.h)
        m.n++;
    if (m.n == 0)
        return;
    m.base = baseFrame >= 0 && baseFrame < m.n ? baseFrame : m.n / 2;
    m.threshold = antiGhosting;
    m.detail = contrast / 100.0f;
    m.curve = (globalContrast - 50) / 50.0f;
    if (m.curve < -1)
        m.curve = -1;
    if (m.curve > 1)
        m.curve = 1;
    m.saturation = saturation / 256.0f;
    /* Mid tones weigh most and clipped values next to nothing; all frames clipped gives their mean. */
    for (v = 0; v < 256; v++) {
        float d = v / 255.0f - 0.5f;
        m.exposed[v] = expf(-d * d / (2 * 0.2f * 0.2f)) * (1 - powf(2 * fabsf(d), 8)) + 0.001f;
    }

    /* Tone matching: a base luma maps to the frame luma found at the same place in the histograms. */
    {
        uint64_t hist[MAX_FRAMES][256];
        size_t p;
        memset(hist, 0, sizeof hist);
        for (f = 0; f < m.n; f++)
            for (p = 0; p < wh; p++)
                hist[f][luma_of(frames[f][p])]++;
        for (f = 0; f < m.n; f++) {
            uint64_t below = 0, reached = hist[f][0];
            int u = 0;
            for (v = 0; v < 256; v++) {
                uint64_t target = below + hist[m.base][v] / 2;
                while (u < 255 && reached <= target)
                    reached += hist[f][++u];
                m.tone[f][v] = (uint8_t) u;
                below += hist[m.base][v];
            }
        }
    }

    for (f = 0; f < m.n; f++)
        if ((m.weight[f] = malloc(wh * sizeof(float))) == NULL)
            goto done;
    m.luma = malloc(wh * sizeof(float));
    m.tmp = malloc(wh * sizeof(float));
    m.out = malloc(wh + wh / 2);
    if (m.luma == NULL || m.tmp == NULL || m.out == NULL)
        goto done;
    memset(m.out + wh, 128, wh / 2);

    shorter = m.w < m.h ? m.w : m.h;
    parallel(weigh_rows, &m, m.h, threads);
    for (f = 0; f < m.n; f++)
        blur(&m, m.weight[f], filterSize * shorter / 2000, threads);
    parallel(merge_row_pairs, &m, (m.h + 1) / 2, threads);
    if (m.detail != 1.0f) {
        /* The weights are spent: frame 0's plane takes the blurred luma. */
        m.blurred = m.weight[0];
        memcpy(m.blurred, m.luma, wh * sizeof(float));
        blur(&m, m.blurred, shorter / 32, threads);
    }
    parallel(tone_rows, &m, m.h, threads);

    out = (*env)->GetByteArrayElements(env, yuv, NULL);
    memcpy(out, m.out, wh + wh / 2);
    (*env)->ReleaseByteArrayElements(env, yuv, out, 0);
done:
    for (f = 0; f < m.n; f++)
        free(m.weight[f]);
    free(m.luma);
    free(m.tmp);
    free(m.out);
}
