package com.ixtadex.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import stubservers.StandInServers;

/**
 * Starts the app in its host: the stand-in servers, then MainActivity from its launcher intent in
 * a phone-sized window. It runs the main looper, its clock keeping pace, until the menu and the first section have loaded
 * (at most 30 s), prints the menu bar and the current page's cards, and writes target/app.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void run() throws Exception {
        StandInServers.start();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.ixtadex.app");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        LinearLayout menu = (LinearLayout) activity.findViewById(R.id.menu);
        String page = "";
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && !page.contains("data-type"); Thread.sleep(100)) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
            View current = ((MainActivity.MainPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
            ShadowWebView.LoadDataWithBaseURL loaded = current == null ? null
                    : ((ShadowWebView) org.robolectric.shadow.api.Shadow.extract(current.findViewById(R.id.web))).getLastLoadDataWithBaseURL();
            page = loaded == null ? "" : loaded.data;
        }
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
