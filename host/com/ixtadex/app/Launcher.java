package com.ixtadex.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host as AppTest does: the stand-in servers, then MainActivity from its launcher
 * intent in a phone-sized window. Once the menu and the first section have loaded, it prints the menu bar
 * and the current page's cards, and writes target/app.png.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends AppTest {
    @Test
    public void run() throws Exception {
        launch();
        String page = htmlWith(page(), "data-type");
        LinearLayout menu = menu();
        System.out.println("Menu bar:");
        for (int x = 0; x < menu.getChildCount(); x++) {
            System.out.println("  " + ((TextView) menu.getChildAt(x)).getText());
        }
        System.out.println("Cards on the current page:");
        Matcher card = Pattern.compile("<h2[^>]*>(.*?)</h2>").matcher(page);
        while (card.find()) {
            System.out.println("  " + card.group(1).replaceAll("<[^>]*>", ""));
        }
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", "app.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window: " + png.getAbsolutePath());
    }
}
