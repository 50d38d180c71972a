// Stand-in for the GifView library (com.ant.liao), which no registry serves: a View that shows the
// GIF resource given to setGifImage at the size given to setShowDimension. Only the members that
// the app calls are here; it shows the first frame and does not animate.
package com.ant.liao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class GifView extends View {
    public enum GifImageType { COVER }

    private Bitmap frame;
    private int showWidth = -1;
    private int showHeight = -1;
    private GifImageType type = GifImageType.COVER;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGifImage(int resId) {
        frame = BitmapFactory.decodeResource(getResources(), resId);
        requestLayout();
        invalidate();
    }

    public void setShowDimension(int width, int height) {
        showWidth = width;
        showHeight = height;
        requestLayout();
    }

    public void setGifImageType(GifImageType type) {
        this.type = type;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (showWidth > 0 && showHeight > 0) {
            setMeasuredDimension(showWidth, showHeight);
        } else if (frame != null) {
            setMeasuredDimension(frame.getWidth(), frame.getHeight());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (frame != null) {
            canvas.drawBitmap(frame, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
    }
}
