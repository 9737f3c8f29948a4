/*
 * Draws a rotating dial of mode entries and turns touch drags into a new selection. onTouchEvent
 * tracks the finger angle through rotateWithTouch, which updates the rotation field and
 * selectedIndex. On release, an ObjectAnimator snaps the dial to the selected step through the
 * overridden setRotation, and the PasmListener hears about highlights and the final choice.
 * setOrientation separately turns the whole drawing toward the device orientation, and onDraw
 * advances that turn frame by frame. loadSettings runs in the constructor and fills the list that
 * selectedIndex, settingCount and angleStep depend on; setSize enlarges the view and switches
 * onDraw to its enlarged layout.
 */
package com.solronia.camera.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;

import com.solronia.snaptrial.R;

import java.util.ArrayList;

/**
 * A rotary dial that shows the available modes and scenes as labels and icons
 * around a ring; the selected entry is drawn in the center.
 */
public class PasmView extends View implements Rotatable {
    private final String TAG = "PasmView";
    /**
     * Used until onSizeChanged supplies the real size; drawing and touch math both center on half
     * of these values.
     */
    int viewWidth = 64;
    int viewHeight = 64;

    // 1 while the dial is enlarged to full size, otherwise 0.
    private int mode = 0;
    /** Last value passed to setSize. The view's own scale is 1 + size. */
    float size = 0f;

    // Rotation handling.
    private float rotation;

    /**
     * Orientation animation state: setOrientation fills the start, target, direction and time
     * fields, and onDraw moves currentAngle toward targetAngle at 270 degrees per second.
     */
    protected int currentAngle = 0;
    protected int startAngle = 0;
    protected int targetAngle = 0;
    protected boolean clockwise = false;
    protected boolean animate = true;
    protected long startTime = 0;
    protected long endTime = 0;

    // Highlight handling & settings.
    private int settingCount = 0;
    /**
     * Degrees between neighbouring entries, computed by integer division of 360 by the entry
     * count, so 13 entries give 27.
     */
    private float angleStep = 360.0f;
    private boolean settled = false;

    public interface PasmListener {
        public void onSettingChosen(int setting);
        public void onSettingHighlighted(int setting);
    }

    /**
     * One dial entry: an entry with a non-null icon is drawn as a bitmap, otherwise as label text;
     * settingValue is what the listener receives.
     */
    private final class PasmSetting {
        public Bitmap icon;
        public String label;
        public String title;
        public int settingValue;
    };

    private ArrayList<PasmSetting> settings = new ArrayList<PasmSetting>();

    /**
     * Index into settings of the entry under the pointer, recomputed on every drag step and
     * clamped to the list range.
     */
    private int selectedIndex = 0;
    private int pressedIndex = 0;

    Rect bounds = new Rect();

    static Paint ringPaint;
    private static final Paint centerPaint;
    static Paint tickPaint;
    static Paint backgroundPaint;
    static Paint shadowPaint;
    static Paint textPaint;
    private static final float textSize;

    private static final Paint selectedTextPaint;
    private static final Paint selectedPaint;
    private static final Paint highlightPaint;
    private static final Paint invertedTextPaint;

    private static Paint labelPaint;

    static {
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        ringPaint.setColor(Color.argb(192, 0, 0, 0));
        ringPaint.setStrokeWidth(8);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setAntiAlias(true);

        centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        centerPaint.setColor(Color.argb(192, 0, 141, 253));
        centerPaint.setStyle(Paint.Style.FILL);
        centerPaint.setAntiAlias(true);

        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        tickPaint.setColor(Color.argb(255, 255, 255, 255));
        tickPaint.setStrokeWidth(1);
        tickPaint.setAntiAlias(true);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(Color.argb(160, 80, 80, 80));
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setAntiAlias(true);

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(Color.argb(128, 0, 0, 0));
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setAntiAlias(true);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setAlpha(128);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // Fonts are created four times larger than 14sp because onDraw scales the canvas by 0.25
        // before drawing text, so labels end up at 14sp.
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                Resources.getSystem().getDisplayMetrics()) * 4;

        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(textSize);

        selectedTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        selectedTextPaint.setColor(Color.WHITE);
        selectedTextPaint.setTextAlign(Paint.Align.CENTER);
        selectedTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        selectedTextPaint.setTextSize(textSize);

        selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        selectedPaint.setColor(Color.WHITE);
        // The matrix scales each color channel separately and maps alpha a to 2a - 255, so a fully
        // opaque pixel stays opaque, a=128 becomes 1 and anything below is clamped to transparent.
        selectedPaint.setColorFilter(new ColorMatrixColorFilter(
                new ColorMatrix(new float[] {
                0.9490196f, 0.000f, 0.000f, 0.000f, 0.000f,
                0.000f, 0.12941177f, 0.000f, 0.000f, 0.000f,
                0.000f, 0.000f, 0.12941177f, 0.000f, 0.000f,
                0.000f, 0.000f, 0.000f, 2.000f,-255.0f}) ));
        selectedPaint.setTextAlign(Paint.Align.CENTER);
        selectedPaint.setTypeface(Typeface.DEFAULT_BOLD);
        selectedPaint.setTextSize(textSize);

        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        highlightPaint.setColor(Color.argb(255, 242, 33, 33));
        // SRC_ATOP paints only where the canvas already has coverage, so the arrow shows only over
        // the ring and shadow drawn before it.
        highlightPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        highlightPaint.setStyle(Paint.Style.FILL);

        invertedTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        invertedTextPaint.setColor(Color.WHITE);
        // Replaces each color channel c with 255 - c and keeps alpha, so white text and icons come
        // out dark on the enlarged dial.
        invertedTextPaint.setColorFilter(new ColorMatrixColorFilter(
            new ColorMatrix(new float[] {
                -1.0f, 0.0f, 0.0f, 0.0f, 255.0f,
                0.0f, -1.0f, 0.0f, 0.0f, 255.0f,
                0.0f, 0.0f, -1.0f, 0.0f, 255.0f,
                0.0f, 0.0f, 0.0f, 1.000f, 0.0f}) ));
        invertedTextPaint.setTextAlign(Paint.Align.CENTER);
        invertedTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        invertedTextPaint.setTextSize(textSize);

        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
        labelPaint.setTextSize(textSize);
    }

    // Radius of the dial in path units.
    private static final float DIAL_RADIUS = 256f;

    static Path outerRingPath = null;
    static Path tickPath = null;
    private static final Path arrowPath;

    static {
        // Outer ring outline: 40 teeth, each rising to 1.03 times the radius a quarter step in,
        // dropping back to the radius at half a step and running along it to the full step (9
        // degrees per tooth).
        outerRingPath = new Path();
        int sides = 40;

        double circle = 2 * Math.PI;
        float angle = (float) (circle / sides);

        float theta = 0.0f;
        float toothRadius = DIAL_RADIUS * 1.03f;

        outerRingPath.moveTo(0.0f, DIAL_RADIUS);

        // Angles are measured from the +y axis through sin for x and cos for y, so the first tooth
        // starts at the bottom point where moveTo placed the pen.
        for (float toothAngle = 0.0f; toothAngle < circle; toothAngle += angle) {
            float x1 = DIAL_RADIUS * (float) Math.sin(theta + toothAngle + (angle / 2));
            float y1 = DIAL_RADIUS * (float) Math.cos(theta + toothAngle + (angle / 2));

            float x2 = DIAL_RADIUS * (float) Math.sin(theta + toothAngle + angle);
            float y2 = DIAL_RADIUS * (float) Math.cos(theta + toothAngle + angle);

            float x3 = toothRadius * (float) Math.sin(theta + toothAngle + (angle / 4));
            float y3 = toothRadius * (float) Math.cos(theta + toothAngle + (angle / 4));

            outerRingPath.lineTo(x3, y3);
            outerRingPath.lineTo(x1, y1);
            outerRingPath.lineTo(x2, y2);
        }
        outerRingPath.close();

        // The plain circle is added as a second contour so the stroke shows a full ring beneath
        // the teeth.
        outerRingPath.addCircle(0.0f, 0.0f, DIAL_RADIUS, Path.Direction.CW);

        // Tick ring: 80 segments, each with a small spike out to 1.02 times the radius at its
        // midpoint.
        tickPath = new Path();
        sides = 80;
        angle = (float) (circle / sides);

        tickPath.moveTo(0.0f, DIAL_RADIUS);

        for (float tickAngle = 0.0f; tickAngle < circle; tickAngle += angle) {
            float x1 = DIAL_RADIUS * (float) Math.sin(theta + tickAngle + (angle / 2));
            float y1 = DIAL_RADIUS * (float) Math.cos(theta + tickAngle + (angle / 2));

            float x2 = DIAL_RADIUS * (float) Math.sin(theta + tickAngle + angle);
            float y2 = DIAL_RADIUS * (float) Math.cos(theta + tickAngle + angle);

            tickPath.lineTo(x1 * 1.02f, y1 * 1.02f);
            tickPath.lineTo(x2, y2);
        }
        tickPath.close();

        // Pointer on the dial's left side: a bar from -1.02R to -0.75R, 0.4R high, closed by a
        // half-ellipse bulging toward the center.
        arrowPath = new Path();
        {
            arrowPath.moveTo(-DIAL_RADIUS * 1.02f, -DIAL_RADIUS * 0.2f);

            arrowPath.lineTo(-DIAL_RADIUS * 0.75f, -DIAL_RADIUS * 0.2f);
            arrowPath.arcTo(new RectF(-DIAL_RADIUS * 0.75f, -DIAL_RADIUS * 0.2f,
                -DIAL_RADIUS * 0.5f, DIAL_RADIUS * 0.2f),
                    -90, 180);
            arrowPath.lineTo(-DIAL_RADIUS * 1.02f, DIAL_RADIUS * 0.2f);

            arrowPath.close();
        }
    }

    Runnable longPressRunnable;
    private boolean longPressing;
    private boolean touching;

    private float touchDistance;

    private PasmListener listener;

    public PasmView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Fires 500 ms after a press near the center if the finger stays there; clearing
        // longPressing lets the later ACTION_UP take the rotation branch instead of performing a
        // click.
        longPressRunnable = new Runnable() {
            @Override
            public void run() {
                touching = false;
                longPressing = false;
                performLongClick();
                invalidate();
            }
        };

        loadSettings(context);
    }

    float lastAngle;
    private float savedRotation;
    private int savedSelectedIndex;

    /**
     * Returns atan2 with x first, so the angle is measured from the downward axis toward +x, in
     * radians within -pi..pi around the view center.
     */
    private float angleAt(float x, float y) {
        float adjX = x - (viewWidth / 2f);
        float adjY = y - (viewHeight / 2f);

        return (float) Math.atan2(adjX, adjY);
    }

    private void rotateWithTouch(MotionEvent event) {
        float theta = angleAt(event.getX(), event.getY());
        float rotationAmount = theta - lastAngle;
        // Past the top of the dial the angle wraps from +pi to -pi: the turn goes on the short way.
        if (rotationAmount > Math.PI) {
            rotationAmount -= 2 * Math.PI;
        } else if (rotationAmount < -Math.PI) {
            rotationAmount += 2 * Math.PI;
        }
        // Converts the radian step to degrees and adds it to rotation without wrapping, so
        // rotation can grow past 360 or below 0 during long drags.
        rotation += (180f * (rotationAmount)) / Math.PI;
        lastAngle = theta;

        int oldIndex = selectedIndex;
        // Half a step is added so the index switches midway between entries, and 360 keeps the
        // dividend positive for small negative rotations; with 13 entries (27 degrees each),
        // rotation 0 gives 373.5/27 → 13 % 13 = 0, and rotation 30 gives 403.5/27 → 14 % 13 = 1. A
        // rotation below about -373 degrees gives a negative index, which is clamped to 0.
        selectedIndex = (int) ((360f + rotation + (angleStep / 2)) / angleStep) % settingCount;
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        if (selectedIndex >= settings.size()) {
            selectedIndex = settings.size() - 1;
        }

        // The listener hears only changes of entry, not every move event.
        if ((selectedIndex != oldIndex) && (listener != null)) {
            listener.onSettingHighlighted(settings.get(selectedIndex).settingValue);
        }
    }

    /**
     * True when the touch is within a fifth of the view width from the center; this area starts a
     * long press instead of a drag.
     */
    private boolean isNearCenter(MotionEvent event) {
        return (float) Math.hypot(event.getX() - (viewWidth / 2), event.getY() - (viewHeight / 2)) < (viewWidth / 5);
    }

    public final void removeSetting(int setting) {
        Log.i(TAG, "removeSetting:" + this + "," + setting + "," + settings.size());
        for (int i = 0; i < settings.size(); i++) {
            if (settings.get(i).settingValue == setting) {
                // The selected entry's value is read before removal so setSelected can find it at
                // its shifted index, or fall back to the first entry if that entry itself was
                // removed.
                int selectedSetting = settings.get(selectedIndex).settingValue;
                settings.remove(i);
                settingCount = settings.size();
                // Step and count are recomputed so drawing and index math cover only the remaining
                // entries.
                angleStep = 360 / settingCount;

                setSelected(selectedSetting);
                invalidate();
                break;
            }
        }
    }

    private ObjectAnimator rotationAnimator;

    /* Rotatable interface */
    @Override
    public final void setOrientation(int orientation, boolean animation) {
        animate = animation;

        if (orientation >= 0) {
            // Normalizes the orientation into a positive range before comparing: -90 gives -90 %
            // 360 + 360 = 270, and 450 gives 90.
            orientation = orientation % 360;
        } else {
            orientation = (orientation % 360) + 360;
        }
        if (orientation != targetAngle) {
            targetAngle = orientation;

            if (animate) {
                startAngle = currentAngle;
                startTime = AnimationUtils.currentAnimationTimeMillis();

                int diff = targetAngle - currentAngle;
                diff = diff >= 0 ? diff : 360 + diff; // make it in range [0, 360)
                // Make it in range [-179, 180]. That's the shorted distance between the
                // two angles
                diff = diff > 180 ? diff - 360 : diff;

                // Example: from 350 to 10 the raw difference -340 becomes 20, so the turn is
                // clockwise over 20 degrees.
                clockwise = diff >= 0;

                // At 270 degrees per second a 90-degree turn ends 90 * 1000 / 270 = 333 ms after
                // the start.
                endTime = startTime + (Math.abs(diff) * 1000 / 270);
            } else {
                currentAngle = targetAngle;
            }

            invalidate();
        }
    }

    /**
     * Returns the dial's own rotation field, not the View property; the snap-back ObjectAnimator
     * on "rotation" reads and writes through this getter and setRotation.
     */
    @Override
    public float getRotation() {
        return rotation;
    }

    public float getSize() {
        return size;
    }

    public String getTitle() {
        return settings.get(selectedIndex).title;
    }

    /**
     * Rebuilds all 13 entries from resources while keeping the previously selected setting value;
     * the two string arrays must hold at least 13 items.
     */
    public final void loadSettings(Context context) {
        Resources res = context.getResources();

        // A zero marks an entry without an icon, drawn as its label; the rest load a bitmap drawn
        // instead of text.
        int[] images = {
            0,
            0,
            0,
            0,
            0,
            R.drawable.ic_raw_pasm,
            R.drawable.ic_hdr_pasm,
            R.drawable.ic_sce_flowers_pasm,
            R.drawable.ic_sce_landscape_pasm,
            R.drawable.ic_sce_night_pasm,
            R.drawable.ic_sce_portrait_pasm,
            R.drawable.ic_sce_sports_pasm,
            R.drawable.ic_switch_pan_pasm
        };
        String[] labels = res.getStringArray(R.array.pasm_entries);
        String[] titles = res.getStringArray(R.array.pasm_titles);
        int count = 13;

        int oldSetting = 0;

        // Only read when entries already exist; on the first call the selection falls back to
        // setting 0.
        if (settings.size() > 0) {
            oldSetting = settings.get(selectedIndex).settingValue;
        }
        settings.clear();

        for (int i = 0; i < count; i++) {
            PasmSetting pasmSetting = new PasmSetting();

            int image = images[i];
            if (image != 0) {
                pasmSetting.icon = BitmapFactory.decodeResource(context.getResources(), image);
            }

            pasmSetting.label = labels[i];
            pasmSetting.title = titles[i];
            // Setting values equal their list positions here, and listeners receive these numbers.
            pasmSetting.settingValue = i;

            settings.add(pasmSetting);
        }

        settingCount = count;
        angleStep = 360 / settingCount;

        setSelected(oldSetting);
        invalidate();
    }

    /* View */
    @Override
    protected void onDraw(Canvas canvas) {
        // Holds the view scale, which setSize makes 1 + size, so a value above 1 means the dial is
        // enlarged.
        float size = getScaleX();

        if (currentAngle != targetAngle) {
            long time = AnimationUtils.currentAnimationTimeMillis();
            if (time < endTime) {
                int timeDiff = (int) (time - startTime);
                // Angle is derived from elapsed time, not accumulated per frame: 200 ms elapsed
                // gives 54 degrees from startAngle.
                int angleDiff = timeDiff * 270 / 1000;
                angleDiff = clockwise ? angleDiff : -angleDiff;
                currentAngle = startAngle + angleDiff;
                currentAngle = currentAngle >= 0 ? currentAngle % 360 : (currentAngle % 360) + 360;
                // Requests another frame until endTime, which keeps the orientation turn running.
                invalidate();
            } else {
                currentAngle = targetAngle;
            }
        }

        // Moves the origin to the view center and undoes the device orientation before anything is
        // drawn.
        canvas.translate(viewWidth / 2f, viewHeight / 2f);
        canvas.rotate(-currentAngle);

        // Ticks are drawn only when enlarged, turning with the dial rotation.
        if (size > 1.0f) {
            canvas.save();
            canvas.rotate(-rotation);
            canvas.scale(viewHeight / (DIAL_RADIUS * 2.5f), viewWidth / (DIAL_RADIUS * 2.5f));
            canvas.drawPath(tickPath, tickPaint);
            canvas.restore();
        }

        /* Paint everything else rotated */
        canvas.save();
        canvas.rotate(-rotation);
        {
            canvas.save();
            if (size > 1.0f) {
                // Extra division by size * 1.125 offsets the view's enlargement, so the shadow and
                // ring keep a smaller on-screen size than the tick ring.
                canvas.scale(viewHeight / (DIAL_RADIUS * 2.5f * size * 1.125f), viewWidth / (DIAL_RADIUS * 2.5f * size * 1.125f));
                canvas.drawCircle(0.0f, 0.0f, DIAL_RADIUS * 0.984375f, shadowPaint);
            } else {
                canvas.scale(viewHeight / (DIAL_RADIUS * 2.5f), viewWidth / (DIAL_RADIUS * 2.5f));
                canvas.drawCircle(0.0f, 0.0f, DIAL_RADIUS * 0.984375f, backgroundPaint);
            }
            canvas.drawPath(outerRingPath, ringPaint);
            canvas.restore();
        }

        // A filled center disc shows while a press near the center may still become a long press.
        if (longPressing) {
            canvas.drawCircle(0, 0, viewWidth / 6, centerPaint);
        }

        // Text and icons are drawn in a quarter-scale space, which is why textSize is four times
        // larger.
        canvas.scale(0.25f, 0.25f);
        // In view pixels this is 1.2 * 0.25 = 0.3 of the view width from the center.
        float textRadius = viewWidth * 1.2f;
        Paint unselectedPaint = textPaint;
        if (size > 1.0f) {
            unselectedPaint = invertedTextPaint;
        }
        // Each drawn label rotates the canvas by one step, so entries are laid out in list order
        // around the ring; text entries come first and the icon loop continues the rotation where
        // this one stopped.
        for (int i = 0; i < settings.size(); i++) {
            PasmSetting setting = settings.get(i);
            if (setting.icon != null) {
                continue;
            }

            Paint paint = unselectedPaint;
            // The selected entry is tinted only while the view scale is below 1.10; when enlarged,
            // the center area shows the selection instead.
            if (i == selectedIndex && size < 1.10) {
                paint = selectedPaint;
            }

            canvas.drawText(setting.label,
                    -textRadius, textSize * 0.42f, paint);
            canvas.rotate(angleStep);
        }

        // Icons are drawn at 0.25 * 0.65 = 0.1625 scale, so viewWidth * 2.4 puts them about 0.39
        // of the view width from the center.
        canvas.scale(0.65f, 0.65f);
        for (int i = 0; i < settings.size(); i++) {
            PasmSetting setting = settings.get(i);
            if (setting.icon == null) {
                continue;
            }

            Paint paint = unselectedPaint;
            if (i == selectedIndex && size < 1.10f) {
                paint = selectedPaint;
            }

            canvas.drawBitmap(setting.icon,
                    -(int) (viewWidth * 2.4),
                    -setting.icon.getHeight() / 2, paint);
            canvas.rotate(angleStep);
        }
        // Removes the dial rotation and scaling, leaving only the center origin and orientation
        // for the center drawing.
        canvas.restore();

        /* The selected entry is drawn without the dial rotation */
        PasmSetting centerSetting = settings.get(selectedIndex);

        if (size > 1.0f) {
            canvas.save();
            {
                canvas.scale(viewHeight / (DIAL_RADIUS * 2.5f), viewWidth / (DIAL_RADIUS * 2.5f));
                // The arrow is drawn at the fixed left position where the selected entry lines up
                // after snapping.
                canvas.drawPath(arrowPath, highlightPaint);
            }
            canvas.restore();

            // An entry without a label is drawn twice: small inside the arrow, then at 0.16 * 1.80
            // = 0.288 scale in the middle; this branch needs a non-null icon.
            if (centerSetting.label == null || centerSetting.label.length() <= 0) {
                canvas.scale(0.16f, 0.16f);
                canvas.drawBitmap(centerSetting.icon,
                        -(int) (viewWidth * 2.4),
                        -centerSetting.icon.getHeight() / 2, labelPaint);

                canvas.scale(1.80f, 1.80f);
                canvas.drawBitmap(centerSetting.icon,
                        -centerSetting.icon.getWidth() / 2,
                        -centerSetting.icon.getHeight() / 2, labelPaint);
            } else {
                // Label entries are drawn the same way: at 0.25 scale on the ring position over
                // the arrow, then at 0.5 scale centered.
                canvas.scale(0.25f, 0.25f);
                canvas.drawText(centerSetting.label,
                        -textRadius, textSize * 0.42f, selectedTextPaint);
                canvas.scale(2.0f, 2.0f);
                canvas.drawText(centerSetting.label,
                        0f, textSize * 3 / 8, labelPaint);
            }
        } else {
            if (centerSetting.label == null || centerSetting.label.length() <= 0) {
                canvas.scale(0.350f, 0.350f);
                // The translate centers the bitmap on the origin in the scaled space.
                canvas.translate(-centerSetting.icon.getWidth() / 2f,
                        -centerSetting.icon.getHeight() / 2f);
                canvas.drawBitmap(centerSetting.icon,
                        0,
                        0, labelPaint);
            } else {
                canvas.scale(0.625f, 0.625f);
                canvas.drawText(centerSetting.label,
                        0f, textSize * 3 / 8, labelPaint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        viewWidth = w;
        viewHeight = h;

        // When enlarged, the scale is reapplied for the new size and the view is translated so it
        // sits centered in its parent.
        if (mode == 1) {
            setSize(1.f);
            View parent = (View) getParent();
            setTranslationX(parent.getWidth() / 2 - getWidth() / 2 - getX());
            setTranslationY(parent.getHeight() / 2 - getHeight() / 2 - getY());
        }
    }

    /* View interface */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // A new touch stops any snap-back still running; its cancel callback reports -1.
            if (rotationAnimator != null && rotationAnimator.isRunning()) {
                rotationAnimator.cancel();
            }

            // The starting angle, rotation and index are saved so later moves rotate relative to
            // this point, and release can tell whether the selection changed.
            lastAngle = angleAt(ev.getX(), ev.getY());
            savedRotation = rotation;
            savedSelectedIndex = selectedIndex;
            // A press near the center starts a possible long press instead of a drag.
            longPressing = isNearCenter(ev);
            touching = true;

            if (!longPressing) {
                listener.onSettingHighlighted(settings.get(selectedIndex).settingValue);
            } else if (isLongClickable()) {
                postDelayed(longPressRunnable, 500);
            }

            touchDistance = (float) Math.hypot(ev.getX() - (viewWidth / 2), ev.getY() - (viewHeight / 2));

            invalidate();
            break;

        case MotionEvent.ACTION_MOVE:
            if (longPressing) {
                /* Moved too far */
                if (!isNearCenter(ev)) {
                    removeCallbacks(longPressRunnable);
                    longPressing = false;

                    listener.onSettingHighlighted(settings.get(selectedIndex).settingValue);
                    // Resets the reference angle here so the dial doesn't jump by the distance
                    // moved while near the center.
                    lastAngle = angleAt(ev.getX(), ev.getY());
                }
            }

            if (!longPressing) {
                rotateWithTouch(ev);
                invalidate();
            }
            break;

        case MotionEvent.ACTION_UP:
            touching = false;

            // A tap that stayed near the center counts as a click and keeps the index selected at
            // touch-down.
            if (longPressing) {
                removeCallbacks(longPressRunnable);
                performClick();
                selectedIndex = savedSelectedIndex;
            } else {
                rotateWithTouch(ev);
            }

            // Java's % keeps the sign, so these two adjustments make the snap go the short way:
            // rotation 350 to target 0 becomes -10 → 0, and rotation 10 to target 324 becomes 370
            // → 324.
            float currentRotation = rotation % 360f;
            float finalRotation = (selectedIndex * angleStep) % 360f;

            if ((currentRotation - finalRotation) > 180) {
                currentRotation -= 360;
            }

            float distance = finalRotation - currentRotation;
            if (distance > 180) {
                currentRotation += 360.0f;
            }

            // The "rotation" property resolves to the overridden setRotation and getRotation, so
            // this animates the dial field, not the View property.
            rotationAnimator = ObjectAnimator.ofFloat(this,
                    "rotation", currentRotation, finalRotation);
            rotationAnimator.setInterpolator(new OvershootInterpolator());
            rotationAnimator.setDuration(100);
            rotationAnimator.addListener(new Animator.AnimatorListener() {
                // Animator calls onAnimationEnd after onAnimationCancel, so this flag keeps a
                // cancelled snap from reporting a choice.
                boolean cancelled = false;

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                    if (listener != null) {
                        listener.onSettingHighlighted(-1);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!cancelled) {
                        if (listener != null) {
                            listener.onSettingHighlighted(-1);
                        }
                        // onSettingChosen fires only if the snapped entry differs from the one
                        // selected at touch-down.
                        if (selectedIndex != savedSelectedIndex && listener != null) {
                            listener.onSettingChosen(
                                    settings.get(selectedIndex).settingValue);
                        }
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {}

                @Override
                public void onAnimationStart(Animator animation) {}
            });
            rotationAnimator.start();
            longPressing = false;
            invalidate();
            break;

        case MotionEvent.ACTION_CANCEL:
            // A cancelled gesture drops the pending long press and reports -1 without snapping or
            // choosing.
            removeCallbacks(longPressRunnable);
            touching = false;
            longPressing = false;
            invalidate();
            if (listener != null) {
                listener.onSettingHighlighted(-1);
            }
            break;

        default:
            break;
        }
        return true;
    }

    /**
     * The new listener immediately receives -1, the value also sent when a gesture ends or is
     * cancelled.
     */
    public void setPasmListener(PasmListener l) {
        listener = l;
        if (listener != null) {
            listener.onSettingHighlighted(-1);
        }
    }

    @Override
    public void setRotation(float r) {
        // Only stores the dial rotation and redraws; the view's own rotation property is not
        // changed.
        rotation = r;
        invalidate();
    }

    /* Selects the entry with the given setting value (the first entry if none matches) and turns the dial to it. */
    public void setSelected(int setting) {
        selectedIndex = 0;

        // The loop doesn't stop at a match, so with duplicate values the last matching entry wins.
        for (int i = 0; i < settings.size(); i++) {
            if (settings.get(i).settingValue == setting) {
                selectedIndex = i;
            }
        }

        // Puts the chosen entry exactly on its step, so 3 entries along with 27-degree steps give
        // rotation 81.
        rotation = (selectedIndex * angleStep) % 360;
        invalidate();
    }

    /**
     * The view scale becomes 1 + newSize; only exactly 1.0 sets the enlarged mode that
     * onSizeChanged re-centers.
     */
    public void setSize(float newSize) {
        size = newSize;
        setScaleX(1.0f + size);
        setScaleY(1.0f + size);

        if (size == 1.0f) {
            mode = 1;
        } else {
            mode = 0;
        }
        invalidate();
    }
}
