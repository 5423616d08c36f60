/*
 * Drives MainActivity under Robolectric like a user would. It fills input boxes from the
 * pipe-separated type property, clicks the buttons named in click, then prints every plain text
 * view and saves the drawn screen to target/screen.png. MainActivityTest reuses play and reads
 * root afterwards.
 */
package com.zenmeto.gua;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

// 启动：Robolectric 扮演手机，按 -Dtype 填写、-Dclick 点击，打印界面文字并存为 target/screen.png。
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    /**
     * Set by each play call so callers can inspect the views it left behind.
     */
    static View root;

    /**
     * Pre-order walk, parent before children, so the order matches the order in which views were
     * added.
     */
    static List<View> views(View v) {
        List<View> all = new ArrayList<View>();
        all.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) all.addAll(views(((ViewGroup) v).getChildAt(i)));
        return all;
    }

    // 依次填写输入框（空值不动）、点击按钮，返回其余文字
    static String play(String[] type, String... click) {
        root = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        int n = 0;
        // n moves past empty entries as well, so "||2026-12-23 15:30" leaves the first two boxes
        // alone and fills the third. Boxes beyond the array keep their defaults.
        for (View v : views(root)) if (v instanceof EditText && n < type.length && !type[n++].isEmpty()) ((EditText) v).setText(type[n - 1]);
        for (String c : click) {
            // Clicks every button with that text, then idles the main looper so posted work
            // finishes before the next click.
            for (View v : views(root)) if (v instanceof Button && ((Button) v).getText().toString().equals(c)) v.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        StringBuilder s = new StringBuilder();
        // EditText and Button are TextViews too, so they are excluded explicitly. Each text ends
        // with '\n', which the tests match on.
        for (View v : views(root)) if (v instanceof TextView && !(v instanceof EditText) && !(v instanceof Button)) s.append(((TextView) v).getText()).append('\n');
        return s.toString();
    }

    @Test
    public void run() throws Exception {
        // -1 keeps trailing empty fields, so positions after the last filled box still count.
        System.out.print(play(System.getProperty("type", "").split("\\|", -1), System.getProperty("click", "").split("\\|")));
        // The root already has a size after setup, here 400dp by 1600dp from the config
        // qualifiers.
        Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        try (FileOutputStream o = new FileOutputStream("target/screen.png")) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }
}
