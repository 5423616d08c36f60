/*
 * Checks casting modes, input rejection, drawn lines and activation by running Launch.play and
 * asserting substrings of the screen text. Fields in type are, in order:
 * name|birth|time|numbers|lines|activation code.
 */
package com.zenmeto.gua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    // type 同 -Dtype；界面文字须含 want 的每一段
    private static String has(String click, String type, String... want) {
        // -1 keeps empty fields so each value lands in its own box.
        String s = Launch.play(type.split("\\|", -1), click);
        // The whole screen text is the failure message, so a failing case shows what was
        // displayed.
        for (String w : want) assertTrue(s, s.contains(w));
        return s;
    }

    @Test
    public void castByNumbers() {
        has("起卦", "|||3 5 2", "报数起卦\n火风鼎 之 火山旅\n", "互 泽天夬 错 水雷屯 综 泽火革\n", "元吉，亨。\n用巽木生体离火 大吉\n");
    }

    @Test
    public void castRules() {
        // A fixed time makes the time-based cast repeatable.
        has("起卦", "||2026-12-23 15:30", "天泽履 之 兑为泽\n二〇二六年冬月十五\n丙午 庚子 辛未 丙申 时支 申\n上卦数 33 下卦数 42 动爻数 42\n",
                "六神 白虎 玄武 青龙 朱雀 勾陈 螣蛇", "比和 吉");
        // 报数未给动爻：上+下+时（申 9）
        has("起卦", "||2026-12-23 15:30|3 5", "火风鼎 之 天风姤\n", "动爻数 17\n", "体巽木生用离火 小凶");
        // 手工先于报数；老阴老阳皆变，最低动爻所在为用
        has("起卦", "|||3 5 2|300002", "地雷复 之 山地剥\n", "用震木克体坤土 凶");
        has("起卦", "||||111111", "手工起卦\n乾为天\n", "静卦\n");
        // Month 13 fails the non-lenient parse.
        has("起卦", "||2026-13-40 10:00", "无法起卦");
        has("起卦", "|||3 x", "无法起卦");
    }

    @Test
    public void drawsHexagrams() {
        has("起卦", "|||3 5 2");
        StringBuilder lines = new StringBuilder();
        int red = 0;
        // The walk yields the five columns left to right, each from its top line down.
        for (View v : Launch.views(Launch.root)) {
            if (!(v instanceof YaoView)) continue;
            Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(bm));
            // A solid line is opaque at its centre and a broken one has a gap there, giving '1' or
            // '0'.
            lines.append(Color.alpha(bm.getPixel(v.getWidth() / 2, v.getHeight() / 2)) > 0 ? '1' : '0');
            // The quarter-width pixel is red only on a moving line; red keeps that line's 1-based
            // position.
            if (bm.getPixel(v.getWidth() / 4, v.getHeight() / 2) == Color.RED) red = lines.length();
        }
        // 每列自上而下：鼎 旅 夬 屯 革；鼎的二爻动
        assertEquals("101110" + "101100" + "011111" + "010001" + "011101", lines.toString());
        assertEquals(5, red);
    }

    @Test
    public void activation() {
        String s = has("激活", "|||||123456789012", "激活码错误");
        // The serial is shown as eight digits directly above the result text.
        assertTrue(s, s.matches("(?s).*序列号 \\d{8}\n激活码错误\n.*"));
        has("激活", "|||||1234", "激活码错误");
        // Stores the shown serial the way activate does. The next launch, with no click, must then
        // read as activated.
        RuntimeEnvironment.getApplication().getSharedPreferences("reg", Context.MODE_PRIVATE).edit()
                .putString("serial", s.replaceAll("(?s).*序列号 (\\d{8}).*", "$1")).commit();
        has("", "", "已激活");
    }
}
