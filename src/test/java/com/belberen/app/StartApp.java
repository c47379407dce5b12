/*
 * Starts the launcher activity from the launch Intent the package manager returns for the app's
 * own package. It then prints the API address and the class of the activity that ends up showing,
 * and lists every visible, non-empty text in the window. Finally it draws the whole decor view
 * into a bitmap and writes it out as a PNG.
 */
package com.belberen.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belberen.app.activity.main;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: builds the launcher activity from its launch Intent, with the API stand-in running,
 * prints the texts of the screen that shows and saves it as target/start.png.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppFlow {
    @Test
    public void start() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = launch(main.class, intent);
        System.out.println("API stand-in: " + com.belberen.app.helper.VersionServer.apiUrl);
        System.out.println("Screen: " + screen.getClass().getName());
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        // The bitmap takes the decor view's laid-out size, so the window must already be measured;
        // a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Hidden views are skipped, including those under a hidden ancestor, and the tree is
        // walked depth-first so texts print in child order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
