/*
 * Builds one scrolling column of views in code, loads the engine once in onCreate, and then wires
 * up two buttons. Casting reads the time, number and line fields, picks a mode and passes
 * everything to engine.paipan. It shows the returned map as text and as five hexagram columns.
 * Activation checks a code against this device's serial and stores the serial in the "reg"
 * preferences, so later launches show the device as activated. The order in which views are added
 * matters, because the tests fill input boxes by their position.
 */
package com.zenmeto.gua;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// 主界面：起卦、卦象与激活，视图在代码中构建。
public class MainActivity extends Activity {

    /**
     * Initialised in onCreate before any cast, then reused by every cast.
     */
    private final Engine engine = new Engine();
    private LinearLayout col, gua;
    private EditText name, birth, time, bs, yao, code;
    private TextView out, reg;
    private String serial, hex;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        ScrollView sv = new ScrollView(this);
        sv.addView(col);
        setContentView(sv);

        String status;
        // If init throws, the screen is still built and shows the exception text instead of the
        // timings.
        try {
            engine.init(getAssets());
            status = "数据 " + engine.msData + "ms 引擎 " + engine.msEngine + "ms";
        } catch (Throwable e) {
            status = String.valueOf(e);
        }
        add(new TextView(this), status);
        name = add(new EditText(this), "姓名");
        birth = add(new EditText(this), "出生年");
        time = add(new EditText(this), "时间");
        // Pre-filled with the current minute in the same pattern that cast parses, so casting
        // without editing uses the present time.
        time.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()));
        bs = add(new EditText(this), "报数");
        yao = add(new EditText(this), "六爻");
        add(new Button(this), "起卦").setOnClickListener(v -> cast());
        out = add(new TextView(this), "");
        gua = new LinearLayout(this);
        col.addView(gua);

        // 激活：本机序列号与激活码
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // serial is shown to the user; hex is only kept for the verify call in activate.
        serial = Reg.serialOf(id, Build.MODEL);
        hex = Reg.hexOf(id, Build.MODEL);
        add(new TextView(this), "序列号 " + serial);
        code = add(new EditText(this), "激活码");
        add(new Button(this), "激活").setOnClickListener(v -> activate());
        // Prefs hold nothing until an activation succeeds, so the empty default is compared on a
        // first launch.
        reg = add(new TextView(this), Reg.sameDevice(prefs().getString("serial", ""), serial) ? "已激活" : "");
    }

    private SharedPreferences prefs() { return getSharedPreferences("reg", MODE_PRIVATE); }

    // 加入主列：输入框以 s 为提示，其余以 s 为文字
    private <T extends TextView> T add(T v, String s) {
        // The generic return lets callers keep the concrete type, for example a Button to attach a
        // click listener to.
        if (v instanceof EditText) v.setHint(s); else v.setText(s);
        col.addView(v);
        return v;
    }

    // 起卦：六爻有值为手工，报数有值为报数，否则按时间
    private void cast() {
        // Clears the previous columns so that repeated casts do not stack up.
        gua.removeAllViews();
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            // With lenient parsing off, "2026-13-40" throws instead of rolling over into a later
            // date, and the catch below reports it.
            f.setLenient(false);
            Calendar c = Calendar.getInstance();
            c.setTime(f.parse(time.getText().toString().trim()));
            String y = yao.getText().toString().trim(), n = bs.getText().toString().trim();
            // Splitting an empty string gives [""], so nums[0] exists even when no numbers were
            // entered.
            String[] nums = n.split("\\s+");
            // 0 is manual lines, 2 is reported numbers and 1 is time. Lines win over numbers when
            // both fields are filled.
            int auto = y.length() > 0 ? 0 : n.length() > 0 ? 2 : 1;
            // Accepts two or three groups of digits, so "3 x" is rejected. This is checked only in
            // mode 2.
            if (auto == 2 && !n.matches("\\d+(\\s+\\d+){1,2}")) throw new IllegalArgumentException("报数：" + n);
            // Calendar months start at 0, hence the +1. y.split("") turns "300002" into six
            // one-character strings.
            Map<String, Object> m = engine.paipan(name.getText().toString(), birth.getText().toString(), null, null,
                    c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                    c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), auto,
                    nums[0], nums.length > 1 ? nums[1] : "", nums.length > 2 ? nums[2] : "", null, y.split(""));
            out.setText(m.get("auto") + "\n" + m.get("guashi") + "\n" + m.get("lunar")
                    + "\n" + TextUtils.join(" ", (List<?>) m.get("gz")) + " 时支 " + m.get("shizhi")
                    + "\n上卦数 " + m.get("shangguashu") + " 下卦数 " + m.get("xiaguashu") + " 动爻数 " + m.get("bianguashu")
                    + "\n本卦 " + ((List<?>) m.get("BGJ")).get(0) + " 变卦 " + ((List<?>) m.get("BGK")).get(0)
                    + "\n互 " + m.get("huguaname") + " 错 " + m.get("yinName") + " 综 " + m.get("fanName")
                    + "\n六神 " + TextUtils.join(" ", (List<?>) m.get("liuShen"))
                    + "\n" + m.get("guaci") + "\n" + m.get("duan"));
            // Any exception from draw is caught below too and replaces the text.
            draw(m);
        } catch (Exception e) {
            out.setText("无法起卦：" + e.getMessage());
        }
    }

    // 卦象：本卦（动爻红）、变卦、互、错、综，各六爻，上爻在上
    private void draw(Map<String, Object> m) {
        String[] label = {"本卦", "变卦", "互", "错", "综"};
        String[] key = {"benggua", "BIAN11", "HUBIN", "YINBIN", "FANBIN"};
        // Index 0 is the bottom line; the inner loop runs from 5 down so the top line is added
        // first.
        List<?> codes = (List<?>) m.get("yao");
        for (int c = 0; c < 5; c++) {
            LinearLayout l = new LinearLayout(this);
            l.setOrientation(LinearLayout.VERTICAL);
            TextView t = new TextView(this);
            t.setText(label[c]);
            l.addView(t);
            String bin = String.valueOf(m.get(key[c]));
            for (int i = 5; i >= 0; i--) {
                // Only the first column marks moving lines; a line code of 2 or more counts as
                // moving.
                boolean moving = c == 0 && ((Number) codes.get(i)).intValue() >= 2;
                YaoView v = new YaoView(this);
                v.setYao(bin.charAt(i) - '0', moving ? Color.RED : 0xFF141414);
                // -1 is match_parent, so each line fills its column's width at 40 px high.
                l.addView(v, new LinearLayout.LayoutParams(-1, 40));
            }
            // Width 0 with weight 1 splits the row equally among the five columns; -2 wraps the
            // height.
            gua.addView(l, new LinearLayout.LayoutParams(0, -2, 1));
        }
    }

    /**
     * A failed code stores nothing, so any earlier activation stays as it was.
     */
    private void activate() {
        if (Reg.verify(serial, code.getText().toString(), hex)) {
            prefs().edit().putString("serial", serial).apply();
            reg.setText("已激活");
        } else {
            reg.setText("激活码错误");
        }
    }
}
