package ru.telnoren.code116.launcher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start's example: MainActivity in Robolectric, the host, against the stand-in server that
 * ./start runs. It does the phone's part and no more, lets the screen's background work finish,
 * prints the visible texts and saves a screenshot as target/screen.png. Run by ./start, not by the
 * test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Host.phone();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await(() -> !activity.busy && !activity.checkingHealth);
        final View screen = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        final View content = ((ViewGroup) screen).getChildAt(0);
        System.out.println(String.join("\n", Host.texts(content)));
        final Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
