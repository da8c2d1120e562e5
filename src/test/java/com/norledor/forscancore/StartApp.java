/*
 * Run as a test, this launches the main list screen and prints its title and entries. It then lays
 * the window's decor view out at 480 by 800 pixels, draws it into a bitmap and saves the bitmap as
 * a PNG under target. GraphicsMode NATIVE makes Robolectric draw real pixels for that picture.
 */
package com.norledor.forscancore;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric as the phone would (mvn test -Dtest=StartApp), prints what the
 * main screen lists and writes a picture of it to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainListActivity main = Host.launch().get();
        Host.waitFor(() -> true);
        ListView list = main.findViewById(android.R.id.list);
        System.out.println("Main screen: " + main.getTitle());
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            System.out.println("  " + i + ": " + list.getAdapter().getItem(i));
        View screen = main.getWindow().getDecorView();
        // The view is measured and laid out by hand at exactly the bitmap's size, because a view
        // that was never laid out has zero size and would draw nothing.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/main-screen.png");
    }
}
