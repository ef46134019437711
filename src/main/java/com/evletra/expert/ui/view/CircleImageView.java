package com.evletra.expert.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * NetworkImageView that shows its picture cut to a circle, with a ring of the border colour
 * around it. The picture is drawn as ImageView would draw it (scale type, colour filter), then
 * clipped.
 */
public class CircleImageView extends NetworkImageView {

    private static final float BORDER_WIDTH_DP = 3;

    private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap mBitmap;
    private Canvas mBitmapCanvas;

    public CircleImageView(Context context) {
        super(context);
        init();
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(BORDER_WIDTH_DP * getResources().getDisplayMetrics().density);
        mBorderPaint.setColor(Color.WHITE);
    }

    /**
     * Takes effect on the next draw.
     */
    public void setBorderColor(int color) {
        mBorderPaint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (getDrawable() == null || width == 0 || height == 0) {
            return;
        }

        // One off-screen bitmap of the view's size, made again only when the size changes
        if (mBitmap == null || mBitmap.getWidth() != width || mBitmap.getHeight() != height) {
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mBitmapCanvas = new Canvas(mBitmap);
            mBitmapPaint.setShader(new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
        mBitmap.eraseColor(Color.TRANSPARENT);
        super.onDraw(mBitmapCanvas);

        float borderWidth = mBorderPaint.getStrokeWidth();
        float centerX = width / 2f;
        float centerY = height / 2f;
        float outerRadius = Math.min(width, height) / 2f;

        canvas.drawCircle(centerX, centerY, outerRadius - borderWidth, mBitmapPaint);
        canvas.drawCircle(centerX, centerY, outerRadius - borderWidth / 2f, mBorderPaint);
    }
}
