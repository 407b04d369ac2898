/*
 * Runs with no layout of its own. onCreate reads the image at the Uri in the "data" extra, crops
 * it, sets the activity result and finishes at once. If the image cannot be opened or decoded, the
 * result is RESULT_CANCELED with no intent.
 */
package com.sybetia.diantui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/*
* 圆形裁剪头像：取图片中央最大的圆，缩放为头像大小，以 PNG 字节返回（crop_pic）
* */
public class MyCircleCrop extends Activity {
    /**
     * Side in pixels of the square output bitmap.
     */
    static final int HEADPIC_SIZE = 234;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bitmap picture = null;
        try {
            Uri uri = getIntent().getParcelableExtra("data");
            InputStream is = getContentResolver().openInputStream(uri);
            picture = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (picture == null) {
            setResult(RESULT_CANCELED);
        } else {
            // For a 300×200 image, side is 200, left is (300-200)/2 = 50 and top is 0. The source
            // square is therefore (50,0)-(250,200), which is scaled to 234×234.
            int side = Math.min(picture.getWidth(), picture.getHeight());
            int left = (picture.getWidth() - side) / 2, top = (picture.getHeight() - side) / 2;
            Bitmap circle = Bitmap.createBitmap(HEADPIC_SIZE, HEADPIC_SIZE, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(circle);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The opaque circle is drawn first. With SRC_IN, the picture then keeps only the
            // pixels where the circle has alpha, which leaves the four corners transparent.
            canvas.drawCircle(HEADPIC_SIZE / 2f, HEADPIC_SIZE / 2f, HEADPIC_SIZE / 2f, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(picture, new Rect(left, top, left + side, top + side), new Rect(0, 0, HEADPIC_SIZE, HEADPIC_SIZE), paint);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless and keeps the transparent corners; the quality argument has no
            // effect for this format.
            circle.compress(Bitmap.CompressFormat.PNG, 100, out);
            setResult(RESULT_OK, new Intent().putExtra("crop_pic", out.toByteArray()));
        }
        finish();
    }
}
