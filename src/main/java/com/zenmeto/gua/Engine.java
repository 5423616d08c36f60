/*
 * Loads the data and engine scripts from the app assets into one Rhino scope, then answers each
 * paipan() call by writing its inputs into that scope as globals, running a fixed script that
 * calls window.STGua.paipan and adds derived fields, and converting the returned object to Java
 * collections. init must finish before paipan is called, because paipan uses the Context and scope
 * that init stores and checks the ready flag it sets last. The Context entered in init is tied by
 * Rhino to the thread that entered it.
 */
package com.zenmeto.gua;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

// 起卦引擎：加载 assets/widget/data.js + engine.js 到 Rhino 并提供 paipan()。
public class Engine {

    /**
     * Holds the standard objects, window, and every global the scripts and paipan define; each
     * paipan call overwrites the same p_* globals, so calls share this state.
     */
    private ScriptableObject scope;
    private Context cx;
    /**
     * Assigned only after cx and scope are set; volatile makes that write visible to other threads
     * reading it.
     */
    public volatile boolean ready = false;
    /**
     * msData covers reading plus parsing or running data.js; msEngine covers reading and running
     * engine.js.
     */
    public long msData = 0, msEngine = 0; // 各环节耗时（毫秒）

    private static String read(AssetManager am, String name) throws Exception {
        InputStream in = am.open(name);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
        in.close();
        return new String(b.toByteArray(), "UTF-8");
    }

    public void init(AssetManager am) throws Exception {
        Context c = Context.enter();
        // Level -1 runs scripts in Rhino's interpreter, so no JVM bytecode is generated at
        // runtime.
        c.setOptimizationLevel(-1); // 解释执行
        c.setLanguageVersion(Context.VERSION_1_7);

        ScriptableObject sc = c.initStandardObjects();
        // 提供 window 对象，数据与引擎脚本挂在其上
        ScriptableObject.putProperty(sc, "window", c.newObject(sc));

        long t0 = System.currentTimeMillis();
        String data = read(am, "widget/data.js");
        // 优先从第一个 '{' 起截取并按 JSON 解析；失败再整段执行 data.js。
        boolean viaJson = false;
        try {
            // Without a '{', indexOf gives -1 and substring throws, which sends control to the
            // full-script fallback.
            int s = data.indexOf('{');
            String json = data.substring(s).trim();
            // JSON.parse rejects a trailing semicolon, so "window.ST_DATA = {...};" is cut down to
            // "{...}".
            if (json.endsWith(";")) json = json.substring(0, json.length() - 1).trim();
            // Handing the text over as a property lets JSON.parse read it without escaping it into
            // script source.
            ScriptableObject.putProperty(sc, "__stDataText", json);
            c.evaluateString(sc, "window.ST_DATA = JSON.parse(__stDataText);", "data.parse", 1, null);
            ScriptableObject.deleteProperty(sc, "__stDataText");
            viaJson = true;
        } catch (Throwable ignore) {
            viaJson = false;
        }
        // Runs the whole file as script when the JSON route threw for any reason.
        if (!viaJson) c.evaluateString(sc, data, "data.js", 1, null);
        msData = System.currentTimeMillis() - t0;

        long t1 = System.currentTimeMillis();
        // Runs after ST_DATA has been placed on window.
        c.evaluateString(sc, read(am, "widget/engine.js"), "engine.js", 1, null);
        msEngine = System.currentTimeMillis() - t1;

        // Reached only when both scripts ran without throwing; otherwise ready stays false and
        // paipan refuses to run.
        cx = c;
        scope = sc;
        ready = true;
    }

    // 排盘。返回由脚本结果转换得到的 Map（值为 String、Boolean、Double、List、Map 或 null）。
    public Map<String, Object> paipan(String name, String birthyear, String sex, String reason,
                                      int sely, int selmo, int seld, int selh, int selm,
                                      int auto, String bsUp, String bsDown, String bsDong, String dy,
                                      String[] yao) {
        if (!ready) throw new IllegalStateException("engine not ready");
        // Null strings become "" for name, birth year and the three bsnums fields, and "1" for
        // sex, reason and dy.
        ScriptableObject.putProperty(scope, "p_name", name == null ? "" : name);
        ScriptableObject.putProperty(scope, "p_by", birthyear == null ? "" : birthyear);
        ScriptableObject.putProperty(scope, "p_sex", sex == null ? "1" : sex);
        ScriptableObject.putProperty(scope, "p_reason", reason == null ? "1" : reason);
        // Ints are wrapped as Double so the script sees plain JS numbers.
        ScriptableObject.putProperty(scope, "p_sely", new Double(sely));
        ScriptableObject.putProperty(scope, "p_selmo", new Double(selmo));
        ScriptableObject.putProperty(scope, "p_seld", new Double(seld));
        ScriptableObject.putProperty(scope, "p_selh", new Double(selh));
        ScriptableObject.putProperty(scope, "p_selm", new Double(selm));
        ScriptableObject.putProperty(scope, "p_auto", new Double(auto));
        ScriptableObject.putProperty(scope, "p_up", bsUp == null ? "" : bsUp);
        ScriptableObject.putProperty(scope, "p_down", bsDown == null ? "" : bsDown);
        ScriptableObject.putProperty(scope, "p_dong", bsDong == null ? "" : bsDong);
        ScriptableObject.putProperty(scope, "p_dy", dy == null ? "1" : dy);
        for (int i = 0; i < 6; i++) {
            // Exactly six globals p_y1..p_y6 are set; a missing, null or empty entry becomes "0"
            // and entries past six are ignored, so {"1","2"} gives p_y1="1", p_y2="2" and "0" for
            // the rest.
            String y = (yao != null && i < yao.length && yao[i] != null && yao[i].length() > 0) ? yao[i] : "0";
            ScriptableObject.putProperty(scope, "p_y" + (i + 1), y);
        }
        // 调用 STGua.paipan，并附加派生字段：
        // 互卦/阴卦/反卦的二进制位（HUBIN/YINBIN/FANBIN）、变卦第 11 列（BIAN11）及上下卦表行（BGJ/BGK）。
        String js =
            "function __bn(n){if(!n)return '';n=String(n).replace(/[\\s\\u3000]/g,'');if(!n)return '';var B=window.ST_DATA.BAGUA;for(var i=0;i<B.length;i++){if(String(B[i][0]).replace(/[\\s\\u3000]/g,'')===n)return B[i][11]||'';}return '';}"
          + "var __p={name:p_name,birthyear:p_by,sex:p_sex,reason:p_reason,sely:p_sely,selmo:p_selmo,seld:p_seld,selh:p_selh,selm:p_selm,auto:p_auto,addhour:0,"
          + "bsnums_up:p_up,bsnums_down:p_down,bsnums_dong:p_dong,dy:p_dy,Y1:p_y1,Y2:p_y2,Y3:p_y3,Y4:p_y4,Y5:p_y5,Y6:p_y6};"
          + "var __r=window.STGua.paipan(__p);"
          + "var __bg=__r.benggua||'';var __bb=__r.tables.BIAN;var __bi=(__bb&&__bb[__r.k-1])?String(__bb[__r.k-1][11]||''):'';"
          + "var __yin=__bn(__r.yinName);if(!__yin){var __s='';for(var __i=0;__i<6;__i++){__s+=(__bg.charAt(__i)==='1'?'0':'1');}__yin=__s;}"
          + "var __fan=__bn(__r.fanName);if(!__fan){var __f='';for(var __j=5;__j>=0;__j--){__f+=__bg.charAt(__j);}__fan=__f;}"
          + "var __hu=(__bg.length>=5)?(''+__bg.charAt(1)+__bg.charAt(2)+__bg.charAt(3)+__bg.charAt(2)+__bg.charAt(3)+__bg.charAt(4)):'';"
          + "var __o={input:__r.input,auto:__r.auto,guashi:__r.guashi,lunar:__r.lunar,gz:__r.gz,shizhi:__r.shizhi,shangguashu:__r.shangguashu,xiaguashu:__r.xiaguashu,bianguashu:__r.bianguashu,yao:__r.yao,benggua:__r.benggua,biangua:__r.biangua,isbiangua:__r.isbiangua,j:__r.j,k:__r.k,huguaname:__r.huguaname,yinName:__r.yinName,fanName:__r.fanName,liuShen:__r.liuShen,duan:__r.duan,guaci:__r.guaci,TG:__r.TG,DZ:__r.DZ,"
          + "BGJ:__r.tables.BAGUA[__r.j-1],BGK:__r.tables.BAGUA[__r.k-1],HUBIN:__hu,YINBIN:__yin,FANBIN:__fan,BIAN11:__bi};"
          + "__o;";
        // The value of the last expression, __o, is the result. __bn strips whitespace and
        // ideographic spaces and returns column 11 of the matching BAGUA row. When no row matches,
        // YINBIN flips each of the six benggua characters and FANBIN reverses them. HUBIN takes
        // characters 1,2,3,2,3,4. For benggua "101100" that gives YINBIN "010011", FANBIN "001101"
        // and HUBIN "011110".
        Object res = cx.evaluateString(scope, js, "paipan", 1, null);
        Object java = toJava(res);
        // A result that does not convert to a Map yields an empty map.
        if (java instanceof Map) return (Map<String, Object>) java;
        return new HashMap<String, Object>();
    }

    // 递归地把 Rhino 值转成 Java 的 Map/List/String/Boolean/Number
    private static Object toJava(Object v) {
        // JS undefined and missing properties both become Java null.
        if (v == null || v == Scriptable.NOT_FOUND || v == Context.getUndefinedValue()) return null;
        if (v instanceof NativeArray) {
            NativeArray arr = (NativeArray) v;
            List<Object> list = new ArrayList<Object>();
            // Length is a long in Rhino and is narrowed to int for indexing.
            int len = (int) arr.getLength();
            for (int i = 0; i < len; i++) {
                list.add(toJava(arr.get(i, arr)));
            }
            return list;
        }
        // NativeArray is tested first because arrays are also Scriptable; any other object becomes
        // a map keyed by its ids.
        if (v instanceof Scriptable) {
            Scriptable s = (Scriptable) v;
            Map<String, Object> map = new HashMap<String, Object>(); // 允许 null 值
            Object[] ids = s.getIds();
            for (int i = 0; i < ids.length; i++) {
                Object key = ids[i];
                if (key instanceof String) {
                    map.put((String) key, toJava(ScriptableObject.getProperty(s, (String) key)));
                } else if (key instanceof Integer) {
                    // Integer ids become string keys, so {0:"a"} maps to "0" -> "a".
                    map.put(String.valueOf(key), toJava(ScriptableObject.getProperty(s, ((Integer) key).intValue())));
                }
            }
            return map;
        }
        if (v instanceof Boolean) return v;
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            // Whole numbers come back as Double, so an Integer 3 becomes 3.0. NaN fails the floor
            // test and infinities are excluded, so both are returned unchanged.
            if (d == Math.floor(d) && !Double.isInfinite(d)) return new Double(d); // 整数值统一为 Double
            return v;
        }
        // Strings and any remaining value types go through Rhino's JS string conversion.
        return Context.toString(v); // String 等走这里
    }
}
