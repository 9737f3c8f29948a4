/*
 * Native filters of the picture pipeline: the raw (DNG) decoder behind Dng.nativeDecode.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

static int clamp(int64_t value, int low, int high) {
    return value < low ? low : value > high ? high : (int) value;
}

/*
 * Decodes the crop (in 2x2 quads: activeLeft/Top/Width/Height) of a Bayer frame of 16-bit
 * little-endian samples into the bitmap, one ARGB pixel per quad, every scale-th quad. The four
 * bytes of cfaPatternOffset give the colour (0 red, 1 green, 2 blue) of the quad's top-left,
 * top-right, bottom-left and bottom-right sample; two greens are averaged. Each colour, less the
 * black level, is multiplied by its white-balance gain (2^26 * gain / (1023 - black), so that
 * ">> 16" gives the 0..1023 range), then by the 16.16 camera-to-sRGB matrix, clamped to 0..1023,
 * and mapped through the 1024-entry gamma table to 0..255.
 */
JNIEXPORT void JNICALL Java_com_solronia_camera_Dng_nativeDecode(JNIEnv *env, jclass clazz,
        jobject bitmap, jobject rawPlanes, jint frameWidth, jint frameHeight,
        jint activeLeft, jint activeTop, jint activeWidth, jint activeHeight,
        jint cfaPatternOffset, jint scale, jint blackLevel, jintArray gammaTable,
        jintArray whiteBalanceGains, jintArray cameraToSrgb) {
    const uint8_t *raw = (*env)->GetDirectBufferAddress(env, rawPlanes);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, rawPlanes);
    int width = scale > 0 ? activeWidth / scale : 0;
    int height = scale > 0 ? activeHeight / scale : 0;
    if (raw == NULL || width <= 0 || height <= 0) return;

    jint gamma[1024], gains[3], matrix[9];
    (*env)->GetIntArrayRegion(env, gammaTable, 0, 1024, gamma);
    (*env)->GetIntArrayRegion(env, whiteBalanceGains, 0, 3, gains);
    (*env)->GetIntArrayRegion(env, cameraToSrgb, 0, 9, matrix);
    if ((*env)->ExceptionCheck(env)) return;

    int cfa[4];
    for (int i = 0; i < 4; i++) {
        cfa[i] = (cfaPatternOffset >> (8 * i)) & 0xFF;
        if (cfa[i] > 2) cfa[i] = 1;
    }

    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jmethodID setPixels = (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V");
    jintArray rowArray = (*env)->NewIntArray(env, width);
    jint *row = malloc(sizeof(jint) * width);
    if (setPixels == NULL || rowArray == NULL || row == NULL) {
        free(row);
        return;
    }

    for (int y = 0; y < height; y++) {
        int quadY = activeTop + y * scale;
        for (int x = 0; x < width; x++) {
            int quadX = activeLeft + x * scale;
            int64_t sum[3] = {0, 0, 0};
            int count[3] = {0, 0, 0};
            for (int i = 0; i < 4; i++) {
                int64_t sampleY = 2 * (int64_t) quadY + (i >> 1);
                int64_t sampleX = 2 * (int64_t) quadX + (i & 1);
                int64_t offset = (sampleY * frameWidth + sampleX) * 2;
                int value = 0;
                if (sampleX < frameWidth && sampleY < frameHeight && offset + 1 < capacity) {
                    value = raw[offset] | raw[offset + 1] << 8;
                }
                sum[cfa[i]] += value;
                count[cfa[i]]++;
            }
            int64_t linear[3];
            for (int c = 0; c < 3; c++) {
                int64_t value = count[c] ? sum[c] / count[c] - blackLevel : 0;
                if (value < 0) value = 0;
                linear[c] = (value * gains[c]) >> 16;
            }
            int rgb[3];
            for (int r = 0; r < 3; r++) {
                int64_t value = (matrix[r * 3] * linear[0] + matrix[r * 3 + 1] * linear[1]
                        + matrix[r * 3 + 2] * linear[2]) >> 16;
                rgb[r] = clamp(gamma[clamp(value, 0, 1023)], 0, 255);
            }
            row[x] = (jint) (0xFF000000u | rgb[0] << 16 | rgb[1] << 8 | rgb[2]);
        }
        (*env)->SetIntArrayRegion(env, rowArray, 0, width, row);
        (*env)->CallVoidMethod(env, bitmap, setPixels, rowArray, 0, width, 0, y, width, 1);
        if ((*env)->ExceptionCheck(env)) break;
    }
    free(row);
    (*env)->DeleteLocalRef(env, rowArray);
}
