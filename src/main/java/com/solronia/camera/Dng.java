/*
 * Reads a raw camera image file and renders a cropped, colour-corrected bitmap from it. It also
 * writes packed 10-bit sensor frames out as 16-bit raw files. The constructor walks the first
 * directory of tag entries, reads sizes, levels, colour matrices and the neutral white from their
 * offsets, and loads the pixel strip into rawBuffer. decodeCrop then derives the white point,
 * colour transform and fixed-point gains and passes them with rawBuffer to nativeDecode. writeDng
 * is static and builds its directory with IfdWriter; the static bayerPattern, set by
 * setBayerPattern, chooses the pattern bytes it writes and how it unpacks rows.
 */
package com.solronia.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import com.solronia.snap.util.ActivityHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;

public class Dng {
    static {
        // Runs once at class initialisation, so nativeDecode is bound before any call can reach
        // it; a missing library throws UnsatisfiedLinkError on first use of the class.
        System.loadLibrary("jni_filtershow_filters");
    }

    /**
     * Shared by every writeDng call. Values 0-3 select the four-pixels-in-five-bytes unpacking and
     * 4-7 the six-pixels-in-eight-bytes one. The pairs 0 and 4, 1 and 5, 2 and 6, 3 and 7 write
     * the same pattern bytes.
     */
    private static int bayerPattern = 1;

    /**
     * Direct buffer of width*height*2 bytes copied from the file's strip and passed unchanged to
     * nativeDecode. It is null when any constructor step throws, and decodeCrop then returns null.
     */
    public ByteBuffer rawBuffer;
    private String filePath;

    /**
     * Reset by every decodeCrop call to the inverse of the row-normalised camera-to-D50 matrix
     * times cameraToXyzB.
     */
    private double[][] cameraToSrgb;

    /**
     * Reciprocals of the camera-to-D50 row sums, computed in decodeCrop and cast through float
     * before being stored.
     */
    private double[] whiteBalanceGains = new double[3];

    /**
     * These fixed matrices and the neutral are written into every file writeDng produces; decoding
     * never reads them and uses the values parsed from the file instead.
     */
    private static final float[] colorMatrix2 = new float[]{
        0.9218607f, 0.026396751f, -0.11104965f,
        -0.33314323f, 1.179348f, 0.12609386f,
        -0.054322243f, 0.23197842f, 0.2338543f
    };

    private static final float[] colorMatrix1 = new float[]{
        0.60532856f, 0.01733303f, -0.07291889f,
        -0.33314323f, 1.179348f, 0.12609386f,
        -0.085347176f, 0.36446285f, 0.36741066f
    };

    private static final float[] asShotNeutral = new float[] {
        0.35664463f, 0.6134014f, 0.3468151f
    };

    /**
     * Filled from the file as 9 rationals in row-major order; stays all zeros when the tag is
     * absent.
     */
    private double[][] colorMatrix1Field = new double[3][3];

    private double[][] colorMatrix2Field = new double[3][3];

    private boolean hasColorMatrix1 = false;
    private boolean hasColorMatrix2 = false;

    /**
     * Parsed like the colour matrices. When present they replace the interpolated colour matrix in
     * decodeCrop and switch the working matrix to the neutral-based path.
     */
    private double[][] forwardMatrix1 = new double[3][3];

    private double[][] forwardMatrix2 = new double[3][3];

    private boolean hasForwardMatrix1 = false;
    private boolean hasForwardMatrix2 = false;

    private int width;
    private int height;

    /**
     * Raw 4-byte value field of the pattern tag, stored as is and passed straight to nativeDecode.
     */
    private int cfaPatternOffset = 0;

    /**
     * Stays zero without a neutral tag; decodeCrop then gets a zero camera white and falls back to
     * the D50 chromaticity.
     */
    private double[] asShotNeutralValues = new double[3];


    /**
     * With more than one strip, stripOffset first points at the offset table and is replaced by
     * its first entry. Only that strip position is used.
     */
    private int stripCount = 0;
    private int stripOffset = 0;
    /**
     * Active area in full sensor pixels. After the constructor it always lies within the frame, or
     * else it covers the whole frame. decodeCrop halves these values.
     */
    public int activeTop;
    public int activeLeft;
    public int activeBottom;
    public int activeRight;
    /**
     * 1024 entries mapping input levels to 0..255, built once per file from whiteLevel -
     * blackLevel.
     */
    private int[] gammaTable;
    /**
     * Kelvin values from illuminantToKelvin; 0 when the tag is missing or the code is unlisted.
     */
    private double illuminant1;
    private double illuminant2;
    /**
     * Degrees derived from the orientation code; unlisted codes leave it at 0.
     */
    private int orientation = 0;
    /**
     * Defaults used when the file carries no level tags.
     */
    private int blackLevel = 64;
    private int whiteLevel = 1023;

    /**
     * False in the shown code; when true, forward matrices are not substituted for the
     * interpolated colour matrix.
     */
    private boolean ignoreForwardMatrix = false;

    /**
     * Takes the crop in half-resolution coordinates, the sample size, and the 16.16 fixed-point
     * matrix and gains built by decodeCrop. rawBuffer must be the direct buffer allocated by the
     * constructor.
     */
    public static native void nativeDecode(Bitmap bitmap, ByteBuffer rawPlanes, int frameWidth,
                                           int frameHeight, int activeLeft, int activeTop, int activeWidth,
                                           int activeHeight, int cfaPatternOffset, int scale,
                                           int blackLevel, int[] gammaTable, int[] whiteBalanceGains,
                                           int[] cameraToSrgb);

    /**
     * Parses eagerly and keeps no file handle afterwards. Every read is little-endian, and the
     * directory is assumed to start at byte 8. Any exception, such as bad dimensions or a zero
     * black-level denominator, is caught and only leaves rawBuffer null.
     */
    public Dng(String filePath) {
        this.filePath = filePath;

        RandomAccessFile rawDngFile = null;

        // Scratch space for fixed-size reads; no read here takes more than 16 bytes.
        byte[] buffer = new byte[256];

        try {
            rawDngFile = new RandomAccessFile(this.filePath, "r");

            // The 8-byte header is read and discarded; the next two bytes are the entry count of
            // the directory that follows.
            rawDngFile.read(buffer, 0, 8);
            rawDngFile.read(buffer, 0, 2);

            int colorMatrix1Offset = 0;
            int colorMatrix2Offset = 0;
            int asShotNeutralOffset = 0;
            int forwardMatrix1Offset = 0;
            int forwardMatrix2Offset = 0;
            int blackLevelDataType = 0;
            int blackLevelOffset = 0;
            int activeAreaOffset = 0;

            int ifd0EntryCount = readShort(buffer, 0);

            for (int i = 0; i < ifd0EntryCount; i++) {
                // Each entry is 12 bytes: tag, type, count, and a 4-byte field holding either the
                // value itself, when it fits, or a file offset.
                rawDngFile.read(buffer, 0, 12);

                int nextTagId = readShort(buffer, 0);
                int nextTagType = readShort(buffer, 2);
                int nextTagCount = readInt(buffer, 4);
                // For an inline SHORT only the low two bytes of the field matter, so orientation
                // and the illuminants read a short at byte 8.
                int nextTagValue = readInt(buffer, 8);

                switch (nextTagId) {
                    case 0x100:
                        width = nextTagValue;
                        break;
                    case 0x101:
                        height = nextTagValue;
                        break;

                    case 0x112: {
                        // Codes 1, 3, 6 and 8 map to 0, 180, 90 and 270 degrees, the inverse of
                        // the mapping writeDng uses for the same tag.
                        int orientationCode = readShort(buffer, 8);
                        switch(orientationCode) {
                            case 1:
                                orientation = 0;
                                break;
                            case 3:
                                orientation = 180;
                                break;
                            case 6:
                                orientation = 90;
                                break;
                            case 8:
                                orientation = 270;
                                break;
                        }
                        break;
                    }
                    case 0x111:
                        // With one strip the value field is the data offset; with several it is
                        // the offset of the offset table.
                        stripCount = nextTagCount;
                        stripOffset = nextTagValue;
                        break;
                    case 0x828E:
                        cfaPatternOffset = nextTagValue;
                        break;
                    case 0xC61D:
                        whiteLevel = nextTagValue;
                        break;
                    case 0xC61A:
                        // A single LONG fits inline, so the field is the level itself. Any other
                        // type or count is resolved from the offset after the loop.
                        if (nextTagType == 4 && nextTagCount == 1) {
                            blackLevel = nextTagValue;
                        } else {
                            blackLevelDataType = nextTagType;
                            blackLevelOffset = nextTagValue;
                        }
                        break;
                    case 0xC621:
                        colorMatrix1Offset = nextTagValue;
                        break;
                    case 0xC622:
                        colorMatrix2Offset = nextTagValue;
                        break;
                    case 0xC628:
                        asShotNeutralOffset = nextTagValue;
                        break;
                    // Only a LONG-typed active area is accepted; any other type leaves the whole
                    // frame in use.
                    case 0xC68D:
                        if (readShort(buffer, 2) == 4) {
                            activeAreaOffset = nextTagValue;
                        }
                        break;
                    case 0xC65A:
                        illuminant1 = illuminantToKelvin(readShort(buffer, 8));
                        break;
                    case 0xC65B:
                        illuminant2 = illuminantToKelvin(readShort(buffer, 8));
                        break;
                    case 0xC714:
                        forwardMatrix1Offset = nextTagValue;
                        break;
                    case 0xC715:
                        forwardMatrix2Offset = nextTagValue;
                        break;
                    default:
                        break;
                }
            }

            // rawBuffer is sized with int arithmetic, so width*height*2 must fit in an int;
            // 4208x3120 needs 26,257,920 bytes. A missing width tag leaves width 0 and stops
            // parsing here.
            if (width <= 0 || height <= 0 || (long) width * height * 2 > Integer.MAX_VALUE) {
                throw new IOException("Invalid image dimensions " + width + "x" + height);
            }

            if (activeAreaOffset > 0) {
                // Four LONGs, in the order top, left, bottom, right.
                rawDngFile.seek(activeAreaOffset);
                rawDngFile.read(buffer, 0, 16);
                activeTop = readInt(buffer, 0);
                activeLeft = readInt(buffer, 4);
                activeBottom = readInt(buffer, 8);
                activeRight = readInt(buffer, 12);
            }
            // Falls back to the full frame when the rectangle is missing, negative, inverted or
            // larger than the image; an empty one with top equal to bottom is kept.
            if (activeAreaOffset <= 0 || activeTop < 0 || activeLeft < 0
                    || activeBottom > height || activeRight > width
                    || activeTop > activeBottom || activeLeft > activeRight) {
                activeTop = 0;
                activeLeft = 0;
                activeBottom = height;
                activeRight = width;
            }

            // Only LONG and RATIONAL types are read from the offset, and only their first value;
            // other types keep the current level.
            if (blackLevelOffset > 0) {
                if (blackLevelDataType == 4) {
                    rawDngFile.seek(blackLevelOffset);
                    rawDngFile.read(buffer, 0, 4);
                    blackLevel = readInt(buffer, 0);
                }
                if (blackLevelDataType == 5) {
                    rawDngFile.seek(blackLevelOffset);
                    rawDngFile.read(buffer, 0, 8);
                    int numerator = readInt(buffer, 0);
                    int denominator = readInt(buffer, 4);
                    // Integer division truncates, so 2561/40 gives 64; a zero denominator throws
                    // ArithmeticException, which the catch turns into a null rawBuffer.
                    blackLevel = numerator / denominator;
                }
            }

            // Nine 8-byte rationals, row-major; float division turns a zero denominator into
            // infinity or NaN rather than an exception.
            if (colorMatrix1Offset > 0) {
                hasColorMatrix1 = true;
                rawDngFile.seek(colorMatrix1Offset);
                for (int row = 0; row < 3; row++) {
                    for (int column = 0; column < 3; column++) {
                        rawDngFile.read(buffer, 0, 8);
                        int numerator = readInt(buffer, 0);
                        int denominator = readInt(buffer, 4);
                        colorMatrix1Field[row][column] = (float) numerator / (float) denominator;
                    }
                }
            }

            if (colorMatrix2Offset > 0) {
                hasColorMatrix2 = true;
                rawDngFile.seek(colorMatrix2Offset);
                for (int row = 0; row < 3; row++) {
                    for (int column = 0; column < 3; column++) {
                        rawDngFile.read(buffer, 0, 8);
                        int numerator = readInt(buffer, 0);
                        int denominator = readInt(buffer, 4);
                        colorMatrix2Field[row][column] = (float) numerator / (float) denominator;
                    }
                }
            }

            if (forwardMatrix1Offset > 0) {
                hasForwardMatrix1 = true;
                rawDngFile.seek(forwardMatrix1Offset);
                for (int row = 0; row < 3; row++) {
                    for (int column = 0; column < 3; column++) {
                        rawDngFile.read(buffer, 0, 8);
                        int numerator = readInt(buffer, 0);
                        int denominator = readInt(buffer, 4);
                        forwardMatrix1[row][column] = (float) numerator / (float) denominator;
                    }
                }
            }

            if (forwardMatrix2Offset > 0) {
                hasForwardMatrix2 =  true;
                rawDngFile.seek(forwardMatrix2Offset);
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        rawDngFile.read(buffer, 0, 8);
                        int numerator = readInt(buffer, 0);
                        int denominator = readInt(buffer, 4);
                        forwardMatrix2[i][j] = (float) numerator / (float) denominator;
                    }
                }
            }

            // Built only after the black level is final, because the input range is whiteLevel -
            // blackLevel; with the defaults that is 1023 - 64 = 959.
            gammaTable = new int[1024];
            buildGammaTable(whiteLevel - blackLevel, gammaTable);

            // Three rationals in channel order, kept at float precision.
            if (asShotNeutralOffset > 0) {
                rawDngFile.seek(asShotNeutralOffset);
                for (int i = 0; i < 3; i++) {
                    rawDngFile.read(buffer, 0, 8);
                    int numerator = readInt(buffer, 0);
                    int denominator = readInt(buffer, 4);
                    asShotNeutralValues[i] = (float) numerator / (float) denominator;
                }
            }

            if (stripCount > 1) {
                rawDngFile.seek(stripOffset);
                rawDngFile.read(buffer, 0, 4);
                stripOffset = readInt(buffer, 0);
            }

            // One channel read from the strip start into a buffer sized for width*height 16-bit
            // samples.
            rawBuffer = ByteBuffer.allocateDirect(width * height * 2);
            rawDngFile.seek(stripOffset);
            rawDngFile.getChannel().read(rawBuffer);
        } catch (Exception e) {
            Log.w("SnapDng", e);
            rawBuffer = null;
        } finally {
            ActivityHelper.closeSilently(rawDngFile);
        }
    }

    /**
     * Static and not tied to an instance: it changes the pattern bytes and unpacking for all later
     * writeDng calls.
     */
    public static void setBayerPattern(int bayerPattern) {
        Dng.bayerPattern = bayerPattern;
    }

    /**
     * Any unlisted code returns 0, which decodeCrop then compares like any other temperature.
     */
    private static double illuminantToKelvin(int illuminant) {
        switch (illuminant){
            case 1:
                return 5500;
            case 2:
                return 4150;
            case 3:
                return 2850;
            case 4:
                return 5500;
            case 9:
                return 5500;
            case 10:
                return 6500;
            case 11:
                return 7500;
            case 12:
                return 6400;
            case 13:
                return 5050;
            case 14:
                return 4150;
            case 15:
                return 3525;
            case 16:
                return 2925;
            case 17:
                return 2850;
            case 18:
                return 5500;
            case 19:
                return 6500;
            case 20:
                return 5500;
            case 21:
                return 6500;
            case 22:
                return 7500;
            case 23:
                return 5000;
            case 24:
                return 3200;
            default:
                return 0;
        }
    }

    /**
     * Inverts using cofactors over the determinant. When |det| < 1e-10 it logs and returns m
     * itself, not a copy; for example, the all-zero matrix left by a missing colour tag comes back
     * unchanged.
     */
    private static double[][] invert3x3(double[][] m) {
        double[][] inv = new double[3][3];
        double det = m[0][0] * (m[1][1] * m[2][2] - m[2][1] * m[1][2])
                + m[0][1] * (m[1][2] * m[2][0] - m[1][0] * m[2][2])
                + m[0][2] * (m[1][0] * m[2][1] - m[2][0] * m[1][1]);
        if (Math.abs(det) < 1e-10) {
            Log.i("SnapDng", "matrix cannot be inverted!");
            return m;
        }
        inv[0][0] = (m[1][1] * m[2][2] - m[2][1] * m[1][2]) / det;
        inv[0][1] = (m[0][2] * m[2][1] - m[0][1] * m[2][2]) / det;
        inv[0][2] = (m[0][1] * m[1][2] - m[0][2] * m[1][1]) / det;
        inv[1][0] = (m[1][2] * m[2][0] - m[1][0] * m[2][2]) / det;
        inv[1][1] = (m[0][0] * m[2][2] - m[0][2] * m[2][0]) / det;
        inv[1][2] = (m[0][2] * m[1][0] - m[0][0] * m[1][2]) / det;
        inv[2][0] = (m[1][0] * m[2][1] - m[1][1] * m[2][0]) / det;
        inv[2][1] = (m[0][1] * m[2][0] - m[0][0] * m[2][1]) / det;
        inv[2][2] = (m[0][0] * m[1][1] - m[0][1] * m[1][0]) / det;
        return inv;
    }

    /**
     * Computes wa*a + wb*b element by element into a new matrix; callers pass weights that sum to
     * 1, such as 0.25 and 0.75.
     */
    private static double[][] blendMatrices(double[][] a, double wa, double[][] b, double wb) {
        double[][] result = new double[3][3];
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                result[i][j] = wa * a[i][j] + wb * b[i][j];
        return result;
    }

    /**
     * Row-by-column product a*b into a new array; operand order matters.
     */
    private static double[][] multiplyMatrices(double[][] a, double[][] b) {
        double[][] result = new double[3][3];
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++) {
                result[i][j] = 0;
                for (int k = 0; k < 3; k++)
                    result[i][j] += a[i][k] * b[k][j];
            }
        return result;
    }

    /**
     * Scales each level to 0..1 and clamps it, raises it to 1/2.4, then applies a curve that is
     * quadratic in each half, with the halves meeting at 0.5. Levels above range clamp to 255.
     */
    private static void buildGammaTable(int range, int[] gammaTable) {
        double scale = 1.0f / range;
        // With r01 about 0.586 and r21 about 0.828, both halves give 0.5 at gamma 0.5 (0.293 +
        // 0.207), and the upper half reaches 1 at gamma 1.
        double r01 = 2.0d - Math.pow(2.0d, 0.5d);
        double r21 = 2.0d - 2.0d * r01;
        for (int i = 0; i < 1024; i++) {
            double x = i * scale;
            if (x > 1) x = 1;
            if (x < 0) x = 0;
            double gamma = Math.pow(x, 0.4166666666666667d);
            // Worked with range 959: i = 0 gives 0; i = 959 gives x = 1, gamma 1 and output 255;
            // every i above 959 also gives 255.
            double gammaCorrected = gamma > 0.5 ? 1.0 - ((1.0 - gamma) * r01 + (1.0 - gamma) * r21 * (1.0 - gamma)) : gamma * r01 + r21 * gamma * gamma;
            gammaCorrected *= 255;
            gammaTable[i] = Math.max(Math.min((int)gammaCorrected, 255), 0);
        }
    }

    static final double[][] srgbToXyz = {
            { 0.7976749, 0.1351917, 0.0313534 },
            { 0.2880402, 0.7118741, 0.0000857 },
            { 0.0000000, 0.0000000, 0.8252100 } };
    static final double[][] xyzToSrgb = {
            { 1.3459433, -0.2556075, -0.0511118 },
            { -0.5445989, 1.5081673, 0.0205351 },
            { 0.0000000, 0.0000000, 1.2118128 } };
    static final double[][] cameraToXyzA = {
            { 1.333, -0.166, -0.166 },
            { -0.166, 1.33, -0.166 },
            { -0.166, -0.166, 1.33 } };
    static final double[][] cameraToXyzB = {
            { 1.166, -0.0833, -0.0833 },
            { -0.0833, 1.166, -0.0833 },
            { -0.0833, -0.0833, 1.166 } };
    static final double[][] identityMatrix = {
            { 1.0, 0.0, 0.0 },
            { 0.0, 1.0, 0.0 },
            { 0.0, 0.0, 1.0 } };
    static final double[][] xyzToProPhoto = new double[][] {
            { 1.4628067, -0.1840623, -0.2743606 },
            { -0.5217933, 1.4472381, 0.0677227 },
            { 0.0349342, -0.0968930, 1.2884099 }
    };
    /**
     * This matrix times (1,1,1) is about (0.964, 1.000, 0.825), the XYZ of decodeCrop's D50
     * chromaticity. The row sums taken there therefore equal the working matrix applied to that
     * white.
     */
    static final double[][] xyzToCameraD50 = new double[][] {
            { 0.4360747, 0.3850649, 0.1430804 },
            { 0.2225045, 0.7168786, 0.0606169 },
            { 0.0139322, 0.0971045, 0.7141733 }
    };

    static final double[][] xyzToAdobeRgb = new double[][] {
            { 0.412453, 0.35758, 0.180423 },
            { 0.212671, 0.71516, 0.072169 },
            { 0.019334, 0.119193, 0.950227 }
    };

    static double[][] xyzToRec2020 = new double[][] {
            { 0.6097559, 0.2052401, 0.1492240 },
            { 0.3111242, 0.6256560, 0.0632197 },
            { 0.0194811, 0.0608902, 0.7448387 }
    };

    static double[][] xyzToRgbD65 = new double[][] {
            { 0.4124564, 0.3575761, 0.1804375 },
            { 0.2126729, 0.7151522, 0.0721750 },
            { 0.0193339, 0.1191920, 0.9503041 }
    };

    static double[][] xyzToDisplayP3 = new double[][] {
            { 0.6326696, 0.2045558, 0.1269946 },
            { 0.2284569, 0.7373523, 0.0341908 },
            { 0.0000000, 0.0095142, 0.8156958 }
    };

    static double[][] xyzToCieRgb = new double[][]{
            { 0.529317, 0.330092, 0.140588 },
            { 0.098368, 0.873465, 0.028169 },
            { 0.016879, 0.117663, 0.865457 }
    };

    public static final double[][] xyzToSrgbD65 = new double[][] {
            { 0.412453, 0.35758, 0.180423 },
            { 0.212671, 0.71516, 0.072169 },
            { 0.019334, 0.119193, 0.950227 }
    };

    // Each entry: raw data length, width, height, row stride (0 = computed)
    final public static int[][] knownSizes = new int[][] {
            { 16224256, 4208, 3082, 5264 },
            { 2969600, 1976, 1200, 2472 },
            { 16424960, 4208, 3120, 5264 },
            { 6299648, 2592, 1944, 3240 },
            { 2658304, 1936, 1096, 2424 },
            { 16473600, 4224, 3120, 5280 },
            { 9990144, 2040, 2448, 4080 },
            { 16560128, 4208, 3120, 0 },
            { 19906560, 4608, 3456, 0 }
    };

    /**
     * Listed in bayerPattern order: indexes 0-3 use writeDng's first unpacking and 4-7 the second.
     */
    public static String[] bayerPatternNames = new String[] {
            "bayer-mipi-10rggb",
            "bayer-mipi-10bggr",
            "bayer-mipi-10grbg",
            "bayer-mipi-10gbrg",
            "bayer-qcom-10rggb",
            "bayer-qcom-10bggr",
            "bayer-qcom-10grbg",
            "bayer-qcom-10gbrg"
    };

    /**
     * A directory entry waiting to be written. When needsOffset is set, valueOrOffset is a
     * position in IfdWriter.buffer that writeDng later shifts to a file offset. Entries sort by
     * tag alone.
     */
    final static class IfdEntry implements Comparable {
        boolean needsOffset;
        int tag;
        int type;
        int count;
        int valueOrOffset;

        @Override
        public final int compareTo(Object o) {
            IfdEntry other = (IfdEntry)o;
            // Tags fit in 16 bits, so this subtraction cannot overflow.
            return this.tag - other.tag;
        }

        public IfdEntry(int tagId, int dataType, int itemCount, int value) {
            // Marks entries whose data lives in the writer's buffer or points into the output:
            // more than one LONG, more than two SHORTs, ASCII longer than four bytes, any rational
            // type 5 or 10, and tag 273, whose value is the strip position.
            if((dataType != 4 || itemCount <= 1) && ((dataType != 3 || itemCount <= 2) && ((dataType != 2 || itemCount <= 4) && dataType != 10 && dataType != 5 && tagId != 273))) {
                this.needsOffset = false;
            } else {
                this.needsOffset = true;
            }

            this.tag = tagId;
            this.type = dataType;
            this.count = itemCount;
            this.valueOrOffset = value;
        }
    }

    /**
     * Positions stored in entries are relative to the start of buffer, so buffer must be written
     * directly after the entry table. All out-of-line data must fit in 512 bytes; writing past
     * that throws ArrayIndexOutOfBoundsException.
     */
    final static class IfdWriter {
        byte[] buffer;
        int position = 0;

        ArrayList<IfdEntry> entries = new ArrayList<>(40);

        /**
         * Appends the int low byte first and advances position by 4.
         */
        final void writeInt(int input) {
            this.buffer[this.position++] = (byte)(input & 255);
            this.buffer[this.position++] = (byte)(input >> 8 & 255);
            this.buffer[this.position++] = (byte)(input >> 16 & 255);
            this.buffer[this.position++] = (byte)(input >> 24 & 255);
        }

        /**
         * Records the entry at the current position, then appends a numerator and denominator per
         * value. Whole numbers become n/1, magnitudes below 1 use Integer.MAX_VALUE as the
         * denominator, and larger ones put it on top. For example, 2.0 gives 2/1 and 1.179348
         * gives MAX_VALUE over about 1.82e9.
         */
        final void addRationals(int tagId, float... numbers) {
            this.addEntry(tagId, 10, numbers.length, this.position);

            for(float f: numbers) {
                int first;
                int second;
                if(f < 0.0F) {
                    if((int)f == f) {
                        first = (int)f;
                        second = 1;
                    } else if(f > -1.0F) {
                        // Negatives mirror the positive cases: -0.33314323 gives about -7.15e8
                        // over MAX_VALUE, and values below -1 put -MAX_VALUE on top.
                        first = -((int)((float)Integer.MAX_VALUE * -f));
                        second = Integer.MAX_VALUE;
                    } else {
                        first = -(Integer.MAX_VALUE);
                        second = (int)((float)Integer.MAX_VALUE / -f);
                    }
                } else if((int)f == f) {
                    first = (int)f;
                    second = 1;
                } else if(f < 1.0F) {
                    first = (int)((float)Integer.MAX_VALUE * f);
                    second = Integer.MAX_VALUE;
                } else {
                    first = Integer.MAX_VALUE;
                    second = (int)((float)Integer.MAX_VALUE / f);
                }

                this.writeInt(first);
                this.writeInt(second);
            }

        }

        final void addBytes(int tagId, int... bytes) {
            // Packs exactly four BYTE values, low byte first, into the inline field; extra
            // arguments are ignored and fewer than four throw.
            this.addEntry(tagId, 1, 4, bytes[0] | bytes[1] << 8 | bytes[2] << 16 | bytes[3] << 24);
        }

        final void addEntry(int tagId, int type, int count, int value) {
            this.entries.add(new IfdEntry(tagId, type, count, value));
        }

        final void addAscii(int tagId, String ascii) {
            // The count includes the terminating zero. Position then rounds up to a multiple of 4,
            // so a 4-character string written at 0 takes 5 bytes and leaves position at 8.
            this.addEntry(tagId, 2, ascii.length() + 1, this.position);

            for(int i = 0; i < ascii.length(); ++i) {
                this.buffer[this.position++] = (byte)ascii.charAt(i);
            }

            this.buffer[this.position++] = 0;
            this.position = this.position + 3 & 65532;
        }

        /**
         * A single LONG fits the value field and is stored inline.
         */
        final void addLong(int tagId, int value) {
            this.addEntry(tagId, 4, 1, value);
        }

        /**
         * A single SHORT is stored inline in the low half of the value field.
         */
        final void addShort(int tagId, int value) {
            this.addEntry(tagId, 3, 1, value);
        }

        IfdWriter() {
            this.buffer = new byte[512];
            this.position = 0;
        }
    }

    /**
     * OutputStream.write keeps only the low 8 bits, so this writes the value low byte first.
     */
    private static void writeShort(OutputStream out, int value) throws IOException {
        out.write(value);
        out.write(value >> 8);
    }

    /**
     * Writes nothing and returns false when width ends up 0 or data is shorter than
     * rowStride*height. Otherwise it writes header, sorted directory, out-of-line data and
     * width*height little-endian 16-bit samples. A data length found in knownSizes overrides the
     * given width and height. The lock is on the class.
     */
    public static synchronized boolean writeDng(OutputStream out, byte[] data, int orientation, int width, int height) throws IOException {
        // Row stride of packed 10-bit data, rounded up to a multiple of 8 bytes
        int rowStride = -(width * -5 >> 5) << 3;
        // The computed stride traced for width 4208: 4208*-5 = -21040, shifted right by 5 it
        // floors to -658, negated it is 658, and shifted left by 3 it is 5264, the stride
        // knownSizes lists for that width.
        int[][] sizes = knownSizes;
        int sizeCount = knownSizes.length;

        for(int index = 0; index < sizeCount; ++index) {
            int[] size = sizes[index];
            // Matching is on exact byte length and the first match wins. For example, 19906560
            // bytes gives 4608x3456 with a computed stride of 5760, and 5760*3456 is exactly
            // 19906560.
            if(size[0] == data.length) {
                width = size[1];
                height = size[2];
                rowStride = size[3];
                if(rowStride == 0) {
                    rowStride = -(width * -5 >> 5) << 3;
                }
                break;
            }
        }

        // Reachable only when no known size matched and the caller passed width 0.
        if(width == 0) {
            return false;
        } else if(data.length < rowStride * height) {
            return false;
        } else {
            IfdWriter writer = new IfdWriter();
            writer.addLong(254, 0);
            writer.addLong(256, width);
            writer.addLong(257, height);
            writer.addShort(258, 16);
            writer.addShort(262, 32803);
            writer.addShort(259, 1);
            writer.addShort(277, 1);
            // Degrees map back to the codes the constructor reads; any other angle writes no
            // orientation entry.
            switch(orientation) {
                case 0:
                    writer.addShort(274, 1);
                    break;
                case 90:
                    writer.addShort(274, 6);
                    break;
                case 180:
                    writer.addShort(274, 3);
                    break;
                case 270:
                    writer.addShort(274, 8);
            }

            writer.addAscii(305, "Snap Camera HDR");
            writer.addAscii(271, "Snap");
            writer.addAscii(272, "Unknown");
            writer.addAscii(50708, "SnapCamera");
            writer.addAscii(270, "none");
            writer.addShort(284, 1);
            writer.addBytes(50706, 1, 3, 0, 0);
            writer.addBytes(50707, 1, 1, 0, 0);
            writer.addShort(50778, 21);
            writer.addShort(50779, 17);
            // An out-of-range bayerPattern writes no pattern entry.
            switch(bayerPattern) {
                case 0:
                case 4:
                    writer.addBytes(33422, 0, 1, 1, 2);
                    break;
                case 1:
                case 5:
                    writer.addBytes(33422, 2, 1, 1, 0);
                    break;
                case 2:
                case 6:
                    writer.addBytes(33422, 1, 0, 2, 1);
                    break;
                case 3:
                case 7:
                    writer.addBytes(33422, 1, 2, 0, 1);
                    break;
            }

            writer.addLong(50717, 1023);
            // Strip byte count of the unpacked output at two bytes per pixel; the next entry makes
            // one strip cover every row.
            writer.addLong(279, width * height * 2);
            writer.addLong(278, height);
            writer.addShort(34855, 0);
            // Two SHORTs fit inline, so they are packed into one int with the first in the low
            // half.
            writer.addEntry(33421, 3, 2, 131074);
            writer.addLong(50714, 64);
            writer.addRationals(50721, colorMatrix1);
            writer.addRationals(50722, colorMatrix2);
            float[] sourceArray = asShotNeutral;
            // The neutral is written as unsigned rationals with 16777215 as the fixed scale; the
            // entry points at the buffer position before the pairs are appended.
            writer.addEntry(50728, 5, sourceArray.length, writer.position);

            for(float d : sourceArray) {
                int n;
                int nd;
                // Zero or negative components become 0/1. For example, 0.35664463 becomes about
                // 5983504/16777215, and 1.5 would become 16777215/11184810.
                if(d <= 0.0F) {
                    n = 0;
                    nd = 1;
                } else if((int)d == d) {
                    n = (int)d;
                    nd = 1;
                } else if(d < 1.0F) {
                    n = (int)(16777215.0F * d);
                    nd = 16777215;
                } else {
                    n = 16777215;
                    nd = (int)(16777215.0F / d);
                }

                writer.writeInt(n);
                writer.writeInt(nd);
            }

            // The strip starts where the out-of-line data ends; tag 273 always sets needsOffset,
            // so the loop below turns this into a file offset.
            writer.addEntry(273, 4, 1, writer.position);
            // Four header bytes, then 8 as the directory offset, so the directory starts right
            // after them.
            writeInt(out, 2771273);
            writeInt(out, 8);
            writeShort(out, writer.entries.size());
            // Entries go out in ascending tag order; offsets are buffer-relative, so sorting does
            // not disturb them.
            Collections.sort(writer.entries);

            // Out-of-line values follow the header and the entry table
            for(IfdEntry entry : writer.entries) {
                if(entry.needsOffset) {
                    // The shift is 8 header bytes, the 2-byte count, 12 bytes per entry and the
                    // 4-byte link, so 14 + 12n. With all 29 entries that is 362, and buffer
                    // position 0 becomes file offset 362.
                    entry.valueOrOffset += 14 + writer.entries.size() * 12;
                }
            }

            for(IfdEntry entry : writer.entries) {
                writeShort(out, entry.tag);
                writeShort(out, entry.type);
                writeInt(out, entry.count);
                writeInt(out, entry.valueOrOffset);
            }

            // The zero link ends the directory chain; the buffer must follow at once because every
            // shifted offset assumes it.
            writeInt(out, 0);
            out.write(writer.buffer, 0, writer.position);
            writer.buffer = null;
            writer.position = 0;
            int offset2 = 0;
            // In each 5-byte group, the first four bytes hold the high 8 bits of four pixels and
            // the fifth holds their 2-bit low parts, first pixel in the lowest bits. Rows start at
            // row * rowStride, so padding at row ends is skipped.
            if(bayerPattern < 4) {
                byte[] tmp = new byte[width * 2];

                for(int row = 0; row < height; ++row) {
                    offset2 = row * rowStride;

                    for(int i = 0; i < width * 2; i += 8) {
                        // Bytes are signed and the shifts sign-extend, but & 1023 keeps exactly 10
                        // bits; a high byte 0xFF with low bits 3 gives 1023.
                        int lowBits = data[offset2 + 4];
                        int pixel = (data[offset2] << 2 | lowBits & 3) & 1023;
                        tmp[i] = (byte)(pixel & 255);
                        tmp[i + 1] = (byte)(pixel >> 8 & 255);
                        pixel = (data[offset2 + 1] << 2 | lowBits >> 2 & 3) & 1023;
                        tmp[i + 2] = (byte)(pixel & 255);
                        tmp[i + 3] = (byte)(pixel >> 8 & 255);
                        pixel = (data[offset2 + 2] << 2 | lowBits >> 4 & 3) & 1023;
                        tmp[i + 4] = (byte)(pixel & 255);
                        tmp[i + 5] = (byte)(pixel >> 8 & 255);
                        pixel = (lowBits >> 6 & 3 | data[offset2 + 3] << 2) & 1023;
                        tmp[i + 6] = (byte)(pixel & 255);
                        tmp[i + 7] = (byte)(pixel >> 8 & 255);
                        // Each step consumes 5 input bytes and emits 8, four pixels as
                        // little-endian 16-bit values.
                        offset2 += 5;
                    }

                    out.write(tmp);
                }
            } else {
                // Six 10-bit pixels packed into each 8 bytes
                offset2 = width * 8 / 6;
                // One row buffer is reused for every row and written whole after the row is
                // unpacked.
                byte[] rowBuffer = new byte[width * 2];

                for(int rowIndex = 0; rowIndex < height; ++rowIndex) {
                    int column = 0;
                    // The stride here is width*8/6 in integer division, so width 4608 gives 6144
                    // bytes and 768 groups; the stride from knownSizes is not used in this layout.
                    int packedOffset = rowIndex * offset2;

                    for(; column < width * 2; packedOffset += 8) {
                        long bits = 0L;

                        int i;
                        for(i = 7; i >= 0; --i) {
                            // Builds the 8 bytes little-endian into one long with byte 7 highest;
                            // & 255 stops sign extension.
                            bits = bits << 8 | (data[packedOffset + i] & 255);
                        }

                        for(i = 0; i < 6; ++i) {
                            // Pixel i takes bits 10i to 10i+9, so 60 of the 64 bits are used.
                            int v = (int)(bits >> 10 * i) & 1023;
                            rowBuffer[i * 2 + column] = (byte)(v & 255);
                            rowBuffer[i * 2 + column + 1] = (byte)(v >> 8 & 255);
                        }

                        column += 12;
                    }

                    out.write(rowBuffer);
                }
            }

            return true;
        }
    }


    /**
     * Same low-byte-first order as IfdWriter.writeInt, but written straight to the stream.
     */
    private static void writeInt(OutputStream out, int value) throws IOException {
        out.write(value);
        out.write(value >> 8);
        out.write(value >> 16);
        out.write(value >> 24);
    }

    /**
     * Clamps x and y into (0,1) and scales them down if x+y would reach 1, which keeps Z positive.
     * It modifies the caller's array in place, so decodeCrop's xy is clamped too. D50's 0.3457,
     * 0.3585 gives about 0.964, 1, 0.825.
     */
    private static double[] xyToXyzNormalized(double[] p) {
        p[0] = Math.max(1e-6, Math.min(p[0], 0.999999));
        p[1] = Math.max(1e-6, Math.min(p[1], 0.999999));
        double sum = p[0] + p[1];
        if (sum > 0.999999) {
            double s = 0.999999 / sum;
            p[0] *= s;
            p[1] = s * p[1];
        }
        // White point in XYZ with Y=1
        return new double[] { p[0] / p[1], 1.0, (1.0 - p[0] - p[1]) / p[1] };
    }

    /**
     * The entries are reciprocal temperatures: computeColorTemperature returns 1 over the value it
     * interpolates, so 2e-4 stands for 5000 K. Each entry pairs with the ISOTEMP row of the same
     * index.
     */
    private static final double[] KELVINS = {
            -1e20, 1e-5, 2e-5, 3e-5, 4e-5, 5e-5, 6e-5, 7e-5, 8e-5,
            9e-5, 1e-4, 1.25e-4, 1.5e-4, 1.75e-4, 2e-4, 2.25e-4, 2.5e-4,
            2.75e-4, 3e-4, 3.25e-4, 3.5e-4, 3.75e-4, 4e-4, 4.25e-4, 4.5e-4,
            4.75e-4, 5e-4, 5.25e-4, 5.5e-4, 5.75e-4, 6e-4
    };

    /**
     * One isotemperature line per KELVINS entry, given as a u,v point and the line's slope.
     */
    private static final double[][] ISOTEMP = {
            // Columns: u, v, slope
            {0.18006, 0.26352, -0.24341}, {0.18066, 0.26589, -0.25479},
            {0.18133, 0.26846, -0.26876}, {0.18208, 0.27119, -0.28539},
            {0.18293, 0.27407, -0.30470}, {0.18388, 0.27709, -0.32675},
            {0.18494, 0.28021, -0.35156}, {0.18611, 0.28342, -0.37915},
            {0.18740, 0.28668, -0.40955}, {0.18880, 0.28997, -0.44278},
            {0.19032, 0.29326, -0.47888}, {0.19462, 0.30141, -0.58204},
            {0.19962, 0.30921, -0.70471}, {0.20525, 0.31647, -0.84901},
            {0.21142, 0.32312, -1.01820}, {0.21807, 0.32909, -1.21680},
            {0.22511, 0.33439, -1.45120}, {0.23247, 0.33904, -1.72980},
            {0.24010, 0.34308, -2.06370}, {0.24792, 0.34655, -2.46810},
            {0.25591, 0.34951, -2.96410}, {0.26400, 0.35200, -3.58140},
            {0.27218, 0.35407, -4.36330}, {0.28039, 0.35577, -5.37620},
            {0.28863, 0.35714, -6.72620}, {0.29685, 0.35823, -8.59550},
            {0.30505, 0.35907, -11.32400}, {0.31320, 0.35968, -15.62800},
            {0.32129, 0.36011, -23.32500}, {0.32931, 0.36038, -40.77000},
            {0.33724, 0.36051, -116.45000}
    };

    /**
     * Finds a white's temperature by walking the lines until the signed distance to them changes
     * sign between neighbours, then interpolating. Returns 0 for an all-zero input or when no sign
     * change occurs across the 31 lines.
     */
    private static double computeColorTemperature(double[] whiteXYZ) {
        double temp = 0;
        if (whiteXYZ[0] < 1e-20 && whiteXYZ[1] < 1e-20 && whiteXYZ[2] < 1e-20)
            return temp;

        // For D50 XYZ (0.964, 1, 0.825) the shared denominator is about 18.44, giving u ≈ 0.209
        // and v ≈ 0.325.
        double us = 4.0 * whiteXYZ[0] / (whiteXYZ[0] + 15.0 * whiteXYZ[1] + 3.0 * whiteXYZ[2]);
        double vs = 6.0 * whiteXYZ[1] / (whiteXYZ[0] + 15.0 * whiteXYZ[1] + 3.0 * whiteXYZ[2]);
        double di = 0.0;
        double dj = 0.0;
        int i;
        for (i = 0; i < 31; i++) {
            di = vs - ISOTEMP[i][1] - ISOTEMP[i][2] * (us - ISOTEMP[i][0]);
            if ((i > 0) && (((di < 0.0 && dj >= 0.0) || (di >= 0.0 && dj < 0.0)))) {
                break;
            }
            dj = di;
        }
        if (i == 31) {
            return temp;
        }
        // Dividing by sqrt(1 + slope²) turns the offsets into perpendicular distances. dj/(dj -
        // di) is then the fraction of the way from line i-1 to line i where the distance reaches
        // zero.
        di = di / Math.sqrt(1.0 + ISOTEMP[i][2] * ISOTEMP[i][2]);
        dj = dj / Math.sqrt(1.0 + ISOTEMP[i - 1][2] * ISOTEMP[i - 1][2]);
        temp = dj / (dj - di);
        temp = KELVINS[i - 1] + temp * (KELVINS[i] - KELVINS[i - 1]);
        // Interpolation is in reciprocal temperature: halfway between 2e-4 and 2.25e-4 gives
        // 2.125e-4, about 4706 K.
        temp = 1.0 / temp;
        return temp;
    }


    /**
     * & 0xFF on each byte stops sign extension in this little-endian read.
     */
    private static int readInt(byte[] bytes, int offset) {
        return bytes[offset] & 0xFF
                | (bytes[offset + 1] & 0xFF) << 8
                | (bytes[offset + 2] & 0xFF) << 16
                | (bytes[offset + 3] & 0xFF) << 24;
    }

    /**
     * Little-endian 16-bit read, always in 0..65535.
     */
    private static int readShort(byte[] bytes, int offset) {
        return bytes[offset] & 0xFF
                | (bytes[offset + 1] & 0xFF) << 8;
    }


    /**
     * Renders the active area, or a rectangle within it, at half the sensor resolution, further
     * divided by inSampleSize. Returns null if the constructor failed. inBitmap is reused only
     * when its size equals the crop divided by the sample size. Every call recomputes cameraToSrgb
     * and whiteBalanceGains.
     */
    public final Bitmap decodeCrop(Rect bounds, BitmapFactory.Options bitmapOptions) {
        // The active area is halved, so a 4208x3120 active area at 0,0 gives a 2104x1560 crop.
        int cropTop = activeTop / 2;
        int cropHeight = (activeBottom - activeTop) / 2;
        int cropLeft = activeLeft / 2;
        int cropWidth = (activeRight - activeLeft) / 2;
        int sampleSize = 1;

        // bounds is relative to the halved active area's corner, and its size replaces the active
        // size; parts outside the frame are clipped below.
        if (bounds != null) {
            cropTop += bounds.top;
            cropHeight = bounds.height();
            cropLeft += bounds.left;
            cropWidth = bounds.width();
        }

        if (rawBuffer == null) {
            return null;
        }

        if (cropTop < 0) {
            cropHeight += cropTop;
            cropTop = 0;
        }

        if (cropLeft < 0) {
            cropWidth += cropLeft;
            cropLeft = 0;
        }

        // Clipping is against half the frame, not the active area. A crop lying wholly outside
        // leaves a size of zero or less, and Bitmap.createBitmap then throws
        // IllegalArgumentException.
        if (cropTop + cropHeight > height/2) {
            cropHeight = height/2 - cropTop;
        }

        if (cropLeft + cropWidth > width/2) {
            cropWidth = width/2 - cropLeft;
        }

        if (bitmapOptions != null && bitmapOptions.inSampleSize > 1) {
            sampleSize = bitmapOptions.inSampleSize;
        }

        Bitmap bitmap;
        // Integer division, so a 2104-wide crop at sample size 3 gives a 701-pixel bitmap.
        if (bitmapOptions != null && bitmapOptions.inBitmap != null &&
                bitmapOptions.inBitmap.getWidth() == cropWidth/sampleSize &&
                bitmapOptions.inBitmap.getHeight() == cropHeight/sampleSize) {
            bitmap = bitmapOptions.inBitmap;
        } else {
            bitmap = Bitmap.createBitmap(cropWidth/sampleSize, cropHeight/sampleSize, Bitmap.Config.ARGB_8888);
        }

        // Fixed-point search for the white: start at D50, choose a matrix for that temperature,
        // and map the file's neutral through its inverse to XYZ. Its chromaticity is the next
        // estimate, repeated until it moves less than 1e-7 or 30 rounds pass.
        double[] xy = {0.3457, 0.3585}; // D50
        for (int iter = 0; iter < 30; iter++) {
            double[][] mat;
            // The weight is linear in reciprocal temperature and clamps to the nearer matrix
            // outside the illuminants. With illuminants 2850 and 6500 and a temperature of 4000,
            // (1/4000 - 1/6500)/(1/2850 - 1/6500) ≈ 0.488 goes to the 2850 K matrix.
            if (hasColorMatrix1 && hasColorMatrix2) {
                double temperature = computeColorTemperature(xyToXyzNormalized(xy));
                double weight;
                if (illuminant1 < illuminant2) {
                    if (temperature <= illuminant1) {
                        weight = 1.0;
                    } else if (temperature >= illuminant2) {
                        weight = 0.0;
                    } else {
                        weight = (1.0 / temperature - 1.0 / illuminant2) / (1.0 / illuminant1 - 1.0 / illuminant2);
                    }
                    if (weight >= 1.0) {
                        mat = colorMatrix1Field;
                    } else if (weight <= 0.0) {
                        mat = colorMatrix2Field;
                    } else {
                        mat = blendMatrices(colorMatrix1Field, weight, colorMatrix2Field, 1.0 - weight);
                    }
                } else {
                    if (temperature <= illuminant2) {
                        weight = 1.0;
                    } else if (temperature >= illuminant1) {
                        weight = 0.0;
                    } else {
                        weight = (1.0 / temperature - 1.0 / illuminant1) / (1.0 / illuminant2 - 1.0 / illuminant1);
                    }
                    if (weight >= 1.0) {
                        mat = colorMatrix2Field;
                    } else if (weight <= 0.0) {
                        mat = colorMatrix1Field;
                    } else {
                        mat = blendMatrices(colorMatrix2Field, weight, colorMatrix1Field, 1.0 - weight);
                    }
                }
            } else if (hasColorMatrix1) {
                mat = colorMatrix1Field;
            } else {
                // Also reached when neither matrix was parsed. The all-zero field comes back
                // unchanged from invert3x3, the camera white is zero, and xy falls back to D50.
                mat = colorMatrix2Field;
            }
            double[][] matInv = invert3x3(mat);
            double[] cameraWhite = {0, 0, 0};
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 3; c++) {
                    // The inverse maps camera values to XYZ, so the neutral becomes the XYZ of the
                    // scene white.
                    cameraWhite[r] += matInv[r][c] * asShotNeutralValues[c];
                }
            }
            double sumXYZ = cameraWhite[0] + cameraWhite[1] + cameraWhite[2];
            // A non-positive sum falls back to D50 instead of dividing by it.
            double[] xyNew = (sumXYZ > 0) ? new double[]{cameraWhite[0] / sumXYZ, cameraWhite[1] / sumXYZ} : new double[]{0.3457, 0.3585};
            if (Math.abs(xyNew[0] - xy[0]) + Math.abs(xyNew[1] - xy[1]) < 1e-7) {
                xy = xyNew;
                break;
            }
            // Without convergence by the last round, the result is the midpoint of the last two
            // estimates.
            if (iter == 29) {
                xyNew[0] = (xy[0] + xyNew[0]) * 0.5;
                xyNew[1] = (xy[1] + xyNew[1]) * 0.5;
            }
            xy = xyNew;
        }

        double[][] estimatedColorMatrix;
        double interpolationWeight = 1.0;
        // The weight stays 1.0 when only one matrix exists. With both forward matrices present,
        // forwardMatrix1 is then taken.
        if (hasColorMatrix1 && hasColorMatrix2) {
            double temperature = computeColorTemperature(xyToXyzNormalized(xy));
            if (illuminant2 > illuminant1) {
                if (temperature <= illuminant1) {
                    interpolationWeight = 1.0;
                } else if (temperature >= illuminant2) {
                    interpolationWeight = 0.0;
                } else {
                    interpolationWeight = (1.0 / temperature - 1.0 / illuminant2) / (1.0 / illuminant1 - 1.0 / illuminant2);
                }
            } else {
                if (temperature <= illuminant2) {
                    interpolationWeight = 0.0;
                } else if (temperature >= illuminant1) {
                    interpolationWeight = 1.0;
                } else {
                    interpolationWeight = (1.0 / temperature - 1.0 / illuminant2) / (1.0 / illuminant1 - 1.0 / illuminant2);
                }
            }
            // In both illuminant orders, a weight of 1 gives matrix 1 and 0 gives matrix 2; the
            // same weight blends the forward matrices.
            estimatedColorMatrix = blendMatrices(colorMatrix1Field, interpolationWeight, colorMatrix2Field, 1.0 - interpolationWeight);
        } else if (hasColorMatrix1) {
            estimatedColorMatrix = colorMatrix1Field;
        } else {
            estimatedColorMatrix = colorMatrix2Field;
        }
        // Forward matrices, when present and not ignored, take the place of the colour matrix
        if (!ignoreForwardMatrix && (hasForwardMatrix1 || hasForwardMatrix2)) {
            if (hasForwardMatrix1 && hasForwardMatrix2) {
                if (interpolationWeight >= 1.0) {
                    estimatedColorMatrix = forwardMatrix1;
                } else if (interpolationWeight <= 0.0) {
                    estimatedColorMatrix = forwardMatrix2;
                } else {
                    estimatedColorMatrix = blendMatrices(forwardMatrix1, interpolationWeight, forwardMatrix2, 1.0 - interpolationWeight);
                }
            } else if (hasForwardMatrix1) {
                estimatedColorMatrix = forwardMatrix1;
            } else {
                estimatedColorMatrix = forwardMatrix2;
            }
        }
        double[][] workingMatrix;
        // With forward matrices, the working matrix is the inverse of the forward matrix times the
        // inverse of the diagonal neutral matrix.
        if (hasForwardMatrix2 || hasForwardMatrix1) {
            double[][] workingToCamera = new double[][]{
                            { asShotNeutralValues[0], 0.0, 0.0 },
                            { 0.0, asShotNeutralValues[1], 0.0 },
                            { 0.0, 0.0, asShotNeutralValues[2] }
                    };
            workingMatrix = invert3x3(multiplyMatrices(estimatedColorMatrix, invert3x3(workingToCamera)));
        } else {
            workingMatrix = estimatedColorMatrix;
        }

        // Each row sum equals the working matrix applied to the D50 white. The row is scaled to
        // sum 1 and its gain is the reciprocal, so a row summing to 2 is halved with gain 0.5.
        double[][] cameraToD50Matrix = multiplyMatrices(workingMatrix, xyzToCameraD50);
        for (int r = 0; r < 3; r++) {
            double sum = 0;
            for (int c = 0; c < 3; c++) {
                sum += cameraToD50Matrix[r][c];
            }
            for (int c = 0; c < 3; c++) {
                cameraToD50Matrix[r][c] /= sum;
            }
            whiteBalanceGains[r] = (float)(1.0 / sum);
        }
        // invert3x3 returns a singular input unchanged, so such a matrix is used as it stands.
        cameraToSrgb = multiplyMatrices(invert3x3(cameraToD50Matrix), cameraToXyzB);

        int[] whiteBalance = new int[3];
        for (int i = 0; i < 3; i++) {
            // Gains are scaled by 2^26 and divided by 1023 - blackLevel; gain 1 with black level
            // 64 gives 67108864/959 = 69977.
            whiteBalance[i] = (int) (((1 << 26) * this.whiteBalanceGains[i]) / (1023 - blackLevel));
        }
        // 16.16 fixed-point matrix for the native decoder
        int cameraToSrgbFixed[] = new int[9];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // The cast truncates toward zero, so 1.5 becomes 98304 and -0.25 becomes -16384.
                cameraToSrgbFixed[i * 3 + j] = (int)(cameraToSrgb[i][j] * (1 << 16));
            }
        }

        // Crop position and size go in half-resolution units with sampleSize passed separately;
        // the bitmap chosen above is returned afterwards.
        nativeDecode(bitmap, rawBuffer, width, height, cropLeft, cropTop, cropWidth, cropHeight, cfaPatternOffset, sampleSize, blackLevel, gammaTable, whiteBalance, cameraToSrgbFixed);

        return bitmap;
    }
}
