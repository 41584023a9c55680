package com.solvetro.photos.background.changer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;

/**
 * Shows the photo with every finished stroke erased to transparency, so whatever lies behind the
 * view shows through. In manual mode a finger drag erases a stroke, set off above the finger by
 * the cursor distance; in zoom mode a pinch scales the photo and a drag moves it.
 */
public class DrawView extends View {
    /**
     * Finished strokes, each with the width it was erased with. Static, so the history outlives
     * each DrawView that undo, redo and reset build.
     */
    public static ArrayList<Pair<Path, Float>> paths = new ArrayList<>();
    public static ArrayList<Pair<Path, Float>> undonePaths = new ArrayList<>();
    public boolean isManualSelected = true;
    public boolean isZoomSelected = false;
    // The starting values match the seek bars' starting progress in main.xml.
    private int cursorDistance = 40;
    private int strokeWidth = 20;
    private final Bitmap photo;
    // The photo with the strokes erased, as shown.
    private final Bitmap bitmap;
    private final Canvas bitmapCanvas;
    private final Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Maps the photo onto the view; pinches and drags in zoom mode change it.
    private final Matrix matrix = new Matrix();
    private final Matrix inverse = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private Path path;
    private float cursorX;
    private float cursorY;
    private float lastX;
    private float lastY;

    public DrawView(Context context, Bitmap bitmap) {
        super(context);
        photo = bitmap;
        this.bitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(this.bitmap);
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setColor(Color.RED);
        redraw();
        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                                detector.getFocusX(), detector.getFocusY());
                        return true;
                    }
                });
    }

    /**
     * Draws the photo afresh and erases the strokes in paths from it, in order.
     */
    private void redraw() {
        bitmap.eraseColor(Color.TRANSPARENT);
        bitmapCanvas.drawBitmap(photo, 0, 0, null);
        for (Pair<Path, Float> stroke : paths) {
            erase(stroke.first, stroke.second);
        }
    }

    private void erase(Path stroke, float width) {
        erasePaint.setStrokeWidth(width);
        bitmapCanvas.drawPath(stroke, erasePaint);
    }

    public void onCursorDistance(int distance) {
        cursorDistance = distance;
        invalidate();
    }

    public void onStrokeWidth(int width) {
        strokeWidth = width;
        invalidate();
    }

    /**
     * Empties both stroke lists, undoes any zoom or move, and redraws.
     */
    public void resetView() {
        paths.clear();
        undonePaths.clear();
        matrix.reset();
        redraw();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, matrix, null);
        if (path != null) {
            canvas.drawCircle(cursorX, cursorY, strokeWidth / 2f, cursorPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isManualSelected) {
            cursorX = event.getX();
            cursorY = event.getY() - cursorDistance;
            // The erased point is taken back from the view into the photo's own coordinates.
            float[] point = {cursorX, cursorY};
            matrix.invert(inverse);
            inverse.mapPoints(point);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    path = new Path();
                    path.moveTo(point[0], point[1]);
                    break;
                case MotionEvent.ACTION_MOVE:
                    path.lineTo(point[0], point[1]);
                    erase(path, strokeWidth);
                    break;
                case MotionEvent.ACTION_UP:
                    path.lineTo(point[0], point[1]);
                    erase(path, strokeWidth);
                    paths.add(new Pair<>(path, (float) strokeWidth));
                    undonePaths.clear();
                    path = null;
                    break;
            }
        } else if (isZoomSelected) {
            scaleDetector.onTouchEvent(event);
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1) {
                matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            }
            lastX = event.getX();
            lastY = event.getY();
        }
        invalidate();
        return true;
    }
}
