/*
 * Stand-in for the kathline barcode SDK's tappable code marker (not served by any registry): a
 * dot with an icon at the code's centre; a tap on it calls the listener with the code.
 */
package com.kathline.barcode.barcodescanner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.kathline.barcode.GraphicOverlay;

public class WxGraphic extends GraphicOverlay.Graphic {

    public interface OnClickListener {
        void onClick(Barcode barcode);
    }

    private static final float RADIUS = 40f;
    private final Barcode barcode;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private OnClickListener onClickListener;

    public WxGraphic(GraphicOverlay overlay, Barcode barcode) {
        super(overlay);
        this.barcode = barcode;
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect box = barcode.getBoundingBox();
        float cx = scale(box.exactCenterX()), cy = scale(box.exactCenterY());
        canvas.drawCircle(cx, cy, RADIUS, paint);
        if (bitmap != null) {
            float r = RADIUS / 2;
            canvas.drawBitmap(bitmap, null, new Rect((int) (cx - r), (int) (cy - r), (int) (cx + r), (int) (cy + r)), null);
        }
    }

    @Override
    protected boolean onTap(float x, float y) {
        Rect box = barcode.getBoundingBox();
        float dx = scale(x - box.exactCenterX()), dy = scale(y - box.exactCenterY());
        if (onClickListener == null || dx * dx + dy * dy > RADIUS * RADIUS) {
            return false;
        }
        onClickListener.onClick(barcode);
        return true;
    }
}
