/*
 * Draws an analog speedometer: a dial bitmap, a needle bitmap rotated about a pivot, and the speed
 * as centered text with a unit label. Everything is laid out in a fixed 425 by 431 design space
 * scaled to the view. After creation the needle sweeps up and back down through animateNeedle, one
 * step per frame. Only on its return to the minimum angle does canUpdate open; then setTarget
 * moves the value one unit per frame through stepTowardTarget, or showValue jumps straight to an
 * angle. Each onDraw advances both steps and invalidates again while either is unfinished, so the
 * animation is driven by the draw loop alone.
 */
package pl.zenteno.android.speedometer3.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import pl.zenteno.android.speedometer3.R;
import unnamed.AppLog;

public class SpeedView extends View
{
    private Typeface digitalFont;
    private Bitmap backgroundBitmap;
    private Bitmap needleBitmap;
    RectF bounds;
    Paint speedPaint;
    Paint unitPaint;
    TextPaint textPaint;
    private static String logTag = "SpeedView->";

    private int viewWidth;
    private int viewHeight;

    /**
     * This is the needle's rotation pivot, in design pixels.
     */
    private int pivotDesignX = 212;
    private int pivotDesignY = 200;
    private int needleX;
    private int needleY;

    /**
     * These are the design size; every position, and the rectangle both bitmaps fill, is in these
     * units.
     */
    private int designHeight = 431;
    private int designWidth = 425;

    private int textDesignX = 10;
    private int textDesignY = 280;
    private int textX;
    private int textY;

    private int unitDesignX = 180;
    private int unitDesignY = 380;
    private int unitX;
    private int unitY;

    BitmapFactory.Options bitmapOptions;
    int initialStep;
    int stepSize;
    int arcLimit;

    private int minAngle;
    private int maxAngle;
    private int angleStep;
    /**
     * The rotation is in degrees for canvas.rotate. initialize sets it to -500, which
     * animateNeedle reads as not started.
     */
    private float needleAngle;

    /**
     * targetValue comes from setTarget. currentValue is the value shown while stepping, and it
     * moves one unit per frame toward the target.
     */
    private float targetValue;
    private float currentValue;

    /**
     * canUpdate stays false during the startup sweep. returning marks the sweep's downward half,
     * and targetReached stops stepping redraws once the value meets the target.
     */
    private boolean canUpdate;
    private boolean returning;
    private boolean targetReached;

    int baseTextSize;
    int baseUnitTextSize;
    float textSize;
    float unitTextSize;
    float density;

    private Matrix matrix;
    private String speedText;
    private Layout speedLayout;

    public SpeedView(Context context)
    {
        super(context);
        initialize();
    }

    public SpeedView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    /**
     * This is a piecewise linear map with its own slope in each 10-unit band, using rest = speed
     * mod 10. Example: 55 is in the 50 to 60 band, so the angle is 12 + 0.8 * 5 = 16. Exactly 60
     * gives rest 0 and takes the band's end, 12 + 8 = 20, which is also where the next band
     * starts.
     */
    private float valueToAngle(double speed)
    {
        float angle = minAngle;
        float rest = (float) (speed % 10);

        // Speeds below 0.1, including negative ones, pin the needle at minAngle, which is -31.
        // From 0.1 the first band starts near -30, for example 5 maps to -30 + 0.7 * 5 = -26.5.
        if (speed < 0.1)
        {
            angle = minAngle;
        } else
        if (speed >= 0.1 && speed <= 10.0)
            angle = speed == 10.0 ? -30 + 7 : -30 + (float) (7 / 10.0F * speed);
        else if (speed > 10.0 && speed <= 20.0)
            angle = rest == 0.0F ? -23 + 8 : -23 + 8 / 10.0F * rest;
        else if (speed > 20.0 && speed <= 30.0)
            angle = rest == 0.0F ? -15 + 9 : -15 + 9 / 10.0F * rest;
        else if (speed > 30.0 && speed <= 40.0)
            angle = rest == 0.0F ? -6 + 8 : -6 + 8 / 10.0F * rest;
        else if (speed > 40.0 && speed <= 50.0)
            angle = rest == 0.0F ? 2 + 10 : 2 + 10 / 10.0F * rest;
        else if (speed > 50.0 && speed <= 60.0)
            angle = rest == 0.0F ? 12 + 8 : 12 + 8 / 10.0F * rest;
        else if (speed > 60.0 && speed <= 70.0)
            angle = rest == 0.0F ? 20 + 9 : 20 + 9 / 10.0F * rest;
        else if (speed > 70.0 && speed <= 80.0)
            angle = rest == 0.0F ? 29 + 9 : 29 + 9 / 10.0F * rest;
        else if (speed > 80.0 && speed <= 90.0)
            angle = rest == 0.0F ? 38 + 9 : 38 + 9 / 10.0F * rest;
        else if (speed > 90.0 && speed <= 100.0)
            angle = rest == 0.0F ? 47 + 9 : 47 + 9 / 10.0F * rest;
        else if (speed > 100.0 && speed <= 110.0)
            angle = rest == 0.0F ? 56 + 10 : 56 + 10 / 10.0F * rest;
        else if (speed > 110.0 && speed <= 120.0)
            angle = rest == 0.0F ? 66 + 9 : 66 + 9 / 10.0F * rest;
        else if (speed > 120.0 && speed <= 130.0)
            angle = rest == 0.0F ? 75 + 9 : 75 + 9 / 10.0F * rest;
        else if (speed > 130.0 && speed <= 140.0)
            angle = rest == 0.0F ? 84 + 9 : 84 + 9 / 10.0F * rest;
        else if (speed > 140.0 && speed <= 150.0)
            angle = rest == 0.0F ? 93 + 9 : 93 + 9 / 10.0F * rest;
        else if (speed > 150.0 && speed <= 160.0)
            angle = rest == 0.0F ? 102 + 10 : 102 + 10 / 10.0F * rest;
        else if (speed > 160.0 && speed <= 170.0)
            angle = rest == 0.0F ? 112 + 9 : 112 + 9 / 10.0F * rest;
        else if (speed > 170.0 && speed <= 180.0)
            angle = rest == 0.0F ? 121 + 9 : 121 + 9 / 10.0F * rest;
        else if (speed > 180.0 && speed <= 190.0)
            angle = rest == 0.0F ? 130 + 9 : 130 + 9 / 10.0F * rest;
        else if (speed > 190.0 && speed <= 200.0)
            angle = rest == 0.0F ? 139 + 10 : 139 + 10 / 10.0F * rest;
        else if (speed > 200.0 && speed <= 210.0)
            angle = rest == 0.0F ? 149 + 9 : 149 + 9 / 10.0F * rest;
        else if (speed > 210.0 && speed <= 220.0)
            angle = rest == 0.0F ? 158 + 9 : 158 + 9 / 10.0F * rest;
        else if (speed > 220.0 && speed <= 230.0)
            angle = rest == 0.0F ? 167 + 9 : 167 + 9 / 10.0F * rest;
        else if (speed > 230.0 && speed <= 240.0)
            angle = rest == 0.0F ? 176 + 9 : 176 + 9 / 10.0F * rest;
        else if (speed > 240.0 && speed <= 250.0)
            angle = rest == 0.0F ? 185 + 8 : 185 + 8 / 10.0F * rest;
        else if (speed > 250.0 && speed <= 260.0)
            angle = rest == 0.0F ? 193 + 9 : 193 + 9 / 10.0F * rest;
        else if (speed > 260.0 && speed <= 270.0)
            angle = rest == 0.0F ? 202 + 9 : 202 + 9 / 10.0F * rest;
        else if (speed > 270.0)
            angle = maxAngle;

        return angle;
    }

    /**
     * Divides design coordinates by the design-to-view ratio. onDraw passes the design size
     * itself, so both ratios are 1 and the positions equal their design values, since the canvas
     * matrix already does the scaling.
     */
    private void computeScale(int viewW, int viewH)
    {
        float wRatio = (float) designWidth / viewW;
        float hRatio = (float) designHeight / viewH;

        needleX = (int)(pivotDesignX / wRatio);
        needleY = (int)(pivotDesignY / hRatio);
        textX = (int)(textDesignX / wRatio);
        textY = (int)(textDesignY / hRatio);
        unitX = (int)(unitDesignX / wRatio);
        unitY = (int)(unitDesignY / hRatio);
    }

    private void initialize()
    {
        bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inScaled = true;
        backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.speedometer, bitmapOptions);
        needleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.speedometer_needle, bitmapOptions);
        digitalFont = Typeface.createFromAsset(getContext().getAssets(), "Digitaldream.ttf");
        baseTextSize = 48;
        baseUnitTextSize = 22;
        density = getContext().getResources().getDisplayMetrics().density;
        // Text size follows density but is clamped. Below 1 it is 48 and 22, above 1.5 it is 72
        // and 33, and at 1.25 it is 60 and 27.5.
        if (density < 1.0) {
            textSize = baseTextSize;
            unitTextSize = baseUnitTextSize;
        } else if (density > 1.5) {
            textSize = 72;
            unitTextSize = 33;
        } else {
            textSize = baseTextSize * density;
            unitTextSize = baseUnitTextSize * density;
        }

        AppLog.log(logTag, "density = " + density + " scaledPx = " + textSize + " scaledPxUnits = " + unitTextSize);

        speedPaint = new Paint();
        speedPaint.setAntiAlias(true);
        speedPaint.setFilterBitmap(true);
        speedPaint.setColor(Color.RED);
        speedPaint.setTextSize(textSize);
        speedPaint.setTypeface(digitalFont);

        unitPaint = new Paint();
        unitPaint.setAntiAlias(true);
        unitPaint.setFilterBitmap(true);
        unitPaint.setColor(Color.RED);
        unitPaint.setTextSize(unitTextSize);
        unitPaint.setTypeface(digitalFont);
        textPaint = new TextPaint(speedPaint);

        returning = false;
        canUpdate = false;
        targetReached = true; // firstly nothing to update. it open the way to animate needle
        needleAngle = -500;
        minAngle = -31;
        angleStep = 10;
        maxAngle = 211;
        speedText = "0";

        initialStep = 2;
        arcLimit = 260;
        stepSize = initialStep;

        needleX = pivotDesignX;
        needleY = pivotDesignY;
        textX = textDesignX;
        textY = textDesignY;

        targetValue = 0;
        currentValue = 0;

        // These are placeholders until onMeasure supplies the real size.
        viewWidth = designWidth;
        viewHeight = designHeight;
        matrix = new Matrix();
        // Both bitmaps are stretched into this same design rectangle, so the needle image lines up
        // with the dial by sharing its frame.
        bounds = new RectF(0, 0, designWidth, designHeight);
    }

    /**
     * Does nothing until the sweep sets canUpdate. Each call moves currentValue one unit toward
     * targetValue, stopping on it, and refreshes angle and text. Equality sets targetReached, which
     * ends onDraw's redraw loop.
     */
    private void stepTowardTarget()
    {
        if (canUpdate)
        {
            if (currentValue == targetValue)
            {
                targetReached = true; // no more updating
                return;
            }

            if (currentValue > targetValue)
            {
                // Example: current 0 with target 2.5 goes 1, 2, 2.5 over three frames, and the
                // next call sees equality. The text shows the truncated int, so "2" at the end.
                currentValue = Math.max(currentValue - 1, targetValue);
                needleAngle = valueToAngle(currentValue);
                speedText = String.valueOf((int)currentValue);
            }

            if (currentValue < targetValue)
            {
                currentValue = Math.min(currentValue + 1, targetValue);
                needleAngle = valueToAngle(currentValue);
                speedText = String.valueOf((int)currentValue);
            }
        }
    }

    public void animateNeedle()
    {
        // The startup sweep starts at -31 and adds 10 per frame while the angle is below 201,
        // peaking at 209. It then falls 10 per frame, 199, 189 and so on, back to exactly -31,
        // where canUpdate is set. After that the method does nothing.
        if (!canUpdate)
        {
            if (needleAngle < -400) // first frame: start the sweep from the minimum angle
            {
                needleAngle = minAngle;
            } else
            {
                if (needleAngle < maxAngle - angleStep)
                {
                    if (!returning)
                    {
                        needleAngle += angleStep;
                    } else
                    {
                        if (needleAngle <= minAngle) // arrived at minimum - zero speed
                        {
                            canUpdate = true; // initialization done. it open the way to update speed value
                            targetReached = false;
                        } else
                        {
                            needleAngle -= angleStep;
                        }
                    }
                } else
                {
                    // Example: at 209 this sets returning and drops the angle to 199, which starts
                    // the downward half.
                    if (needleAngle >= maxAngle - angleStep)
                    {
                        returning = true;
                        needleAngle -= angleStep;
                    }
                }
            }
        }
    }

    public void setTarget(double speed, String speedTxt)
    {
        // Before the sweep finishes, the target is only stored; stepping toward it starts once
        // canUpdate is set.
        targetValue = (float) speed;
        targetReached = false;
        invalidate();
    }

    /**
     * Sets angle and text directly without touching currentValue, so a later setTarget steps from
     * the old currentValue. Calls before the sweep finishes are ignored.
     */
    public void showValue(double speed, String speedTxt)
    {
        if (canUpdate)
        {
            speedText = speedTxt;
            needleAngle = valueToAngle(speed);
            invalidate();
        }
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        final int saveCount = canvas.save();
        float scale;
        float dx = 0;
        float dy = 0;

        // Picks the larger of the two view-to-design ratios, so the dial covers the view,
        // centered, and overflow is cropped. Example: for an 850 by 431 view the width ratio 2
        // wins, and dy = (431 - 862) / 2 = -215.5.
        if (designWidth * viewHeight > viewWidth * designHeight)
        {
            scale = (float) viewHeight / designHeight;
            dx = (viewWidth - designWidth * scale) * 0.5f;
        } else
        {
            scale = (float) viewWidth / designWidth;
            dy = (viewHeight - designHeight * scale) * 0.5f;
        }

        matrix.setScale(scale, scale);
        // The offsets are rounded to whole pixels.
        matrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
        canvas.concat(matrix);
        computeScale(designWidth, designHeight);
        canvas.drawBitmap(backgroundBitmap, null, bounds, speedPaint);
        // Animation state advances before the text and needle are drawn, so this frame shows the
        // new value.
        animateNeedle();
        stepTowardTarget();
        canvas.save();
        // The layout is 415 design pixels wide starting at x 10, so the centered speed text sits
        // around x 217.5.
        speedLayout = new DynamicLayout(
                speedText,
                textPaint,
                designWidth - textX,
                Layout.Alignment.ALIGN_CENTER,
                1.0F,
                1.0F,
                false);
        canvas.translate(textX, textY);
        speedLayout.draw(canvas);
        canvas.restore();
        // unitX and unitY are set only by computeScale, which already ran above in this frame.
        canvas.drawText("KM/H", unitX, unitY, unitPaint);
        canvas.save();
        canvas.rotate(needleAngle, needleX, needleY);
        canvas.drawBitmap(needleBitmap, null, bounds, speedPaint);
        canvas.restore();

        if (!canUpdate)
            invalidate(); // continue animating - look above, in animateNeedle() for termination condition

        if (!targetReached)
            invalidate(); // continue stepping - look above, in stepTowardTarget() for termination condition

        canvas.restoreToCount(saveCount);
    }

    /**
     * Asks for at least the design size, but resolveSize lets an exact or at-most spec from the
     * parent win. The result feeds onDraw's scale.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Check against our minimum height and width
        int minWidth = Math.max(designWidth, getSuggestedMinimumWidth());
        int minHeight = Math.max(designHeight, getSuggestedMinimumHeight());

        viewWidth = resolveSize(minWidth, widthMeasureSpec);
        viewHeight = resolveSize(minHeight, heightMeasureSpec);
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setSpeed(int val)
    {
        // The value goes straight in as degrees, with no conversion and no invalidate. A running
        // startup sweep overwrites it on the next frame.
        needleAngle = val;
    }
}
