/*
 * Stand-in for the kathline barcode SDK's overlay view (not served by any registry): draws its
 * graphics over the preview, in frame coordinates scaled to the view, and passes taps to them.
 */
package com.kathline.barcode;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class GraphicOverlay extends View {

    public abstract static class Graphic {
        protected final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /** A tap at a point of the frame; true when the graphic took it. */
        protected boolean onTap(float x, float y) {
            return false;
        }

        public float scale(float frameValue) {
            return frameValue * overlay.scale;
        }
    }

    private final List<Graphic> graphics = new ArrayList<>();
    private float scale = 1f;
    private int imageWidth;
    private int imageHeight;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
        updateScale();
    }

    private void updateScale() {
        if (imageWidth > 0 && getWidth() > 0) {
            scale = Math.min((float) getWidth() / imageWidth, (float) getHeight() / imageHeight);
        }
    }

    public void add(Graphic graphic) {
        graphics.add(graphic);
        postInvalidate();
    }

    public void clear() {
        graphics.clear();
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        updateScale();
        for (Graphic graphic : new ArrayList<>(graphics)) {
            graphic.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            updateScale();
            for (Graphic graphic : new ArrayList<>(graphics)) {
                if (graphic.onTap(event.getX() / scale, event.getY() / scale)) {
                    return true;
                }
            }
        }
        return !graphics.isEmpty();
    }
}
