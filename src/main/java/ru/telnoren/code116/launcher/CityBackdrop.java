/*
 * Paints a decorative backdrop: a fixed region of the "city" drawable, scaled to cover the view,
 * clipped to rounded corners and shaded by a vertical gradient. The bitmap is decoded once in the
 * constructor. onDraw reuses one Paint and turns its shader on only for the overlay.
 */
package ru.telnoren.code116.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

final class CityBackdrop extends View {
    private final Bitmap city;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    CityBackdrop(Context context) {
        super(context);
        // The drawable is looked up by name at runtime; when decoding yields null, onDraw skips
        // the image and draws only the gradient.
        final int id = getResources().getIdentifier("city", "drawable", context.getPackageName());
        city = BitmapFactory.decodeResource(getResources(), id);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float width = getWidth();
        final float height = getHeight();
        final float density = getResources().getDisplayMetrics().density;
        final Path clip = new Path();
        clip.addRoundRect(new RectF(0, 0, width, height), 22 * density, 22 * density, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        if (city != null) {
            // The source crop is 960 by 470 pixels of the bitmap.
            final Rect crop = new Rect(190, 190, 1150, 660);
            // Taking the larger ratio makes the crop cover the view. For example, a 480 by 470
            // view gives max(0.5, 1) = 1, so the image is drawn at 960 by 470, centred, with 240
            // pixels cut off each side.
            final float scale = Math.max(width / crop.width(), height / crop.height());
            final float drawWidth = crop.width() * scale;
            final float drawHeight = crop.height() * scale;
            final RectF target = new RectF((width - drawWidth) / 2, (height - drawHeight) / 2,
                    (width + drawWidth) / 2, (height + drawHeight) / 2);
            canvas.drawBitmap(city, crop, target, paint);
        }
        // The gradient is dense at the top and bottom and mostly transparent at mid-height.
        paint.setShader(new LinearGradient(0, 0, 0, height,
                new int[]{0xC908171C, 0x1408171C, 0xE608171C},
                new float[]{0f, .5f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        // Clearing the shader keeps the next frame's bitmap draw unshaded.
        paint.setShader(null);
        canvas.restore();
    }
}
