/*
 * Derives a device fingerprint and activation codes from MD5 digests and checks entered codes
 * against them. hexOf hashes the Android ID and a name to 8 hex characters, and serialOf maps
 * those to 8 digits. codeOf and codeDigits hash the normalized fingerprint with SALT into a
 * 12-character code, and verify compares a normalized user entry against either form. Every method
 * is static and stateless.
 */
package com.zenmeto.gua;

import java.security.MessageDigest;
import java.util.Locale;

// 激活码生成 + 校验。
// MD5 用 JDK MessageDigest，返回小写 hex。
public final class Reg {
    private static final String SALT = "YOUR_SALT_HERE";

    private Reg() {}

    public static String md5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] d = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < d.length; i++) {
                int b = d[i] & 0xff;
                // Pads bytes below 16 with a leading zero so the digest is always 32 hex
                // characters.
                if (b < 16) sb.append('0');
                sb.append(Integer.toHexString(b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // 16 进制串 -> n 位十进制数字串（十六进制按位等比映射到 0~9）
    public static String h2d(String hex, int n) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < n && i < hex.length(); i++) {
            int v = Character.digit(hex.charAt(i), 16);
            if (v < 0) v = 0;
            out.append((v * 10) / 16);
        }
        return out.toString();
    }

    public static String normalize(String s) {
        if (s == null) return "";
        // Strips every non-alphanumeric character and uppercases, so "abcd-1234" becomes
        // "ABCD1234".
        return s.replaceAll("[^0-9A-Za-z]", "").toUpperCase(Locale.US);
    }

    // 设备指纹 8 位 hex（大写）
    public static String hexOf(String androidId, String name) {
        String seed = androidId + "|" + name;
        return md5(seed).substring(0, 8).toUpperCase(Locale.US);
    }

    // 设备指纹 8 位 hex -> 8 位数字序列号
    public static String serialOf(String androidId, String name) {
        return h2d(hexOf(androidId, name), 8);
    }

    // 激活码：规范化后的指纹拼接 "#" 与两遍 SALT，取 MD5 前 12 位大写，排版为 XXXX-XXXX-XXXX。
    public static String codeOf(String fp) {
        String s = md5(normalize(fp) + "#" + SALT + SALT).substring(0, 12).toUpperCase(Locale.US);
        return s.substring(0, 4) + "-" + s.substring(4, 8) + "-" + s.substring(8, 12);
    }

    // 12 位数字激活码。
    public static String codeDigits(String fp) {
        // Hashes the same input as codeOf but maps the 12 hex characters to digits, giving a
        // purely numeric code.
        return h2d(md5(normalize(fp) + "#" + SALT + SALT).substring(0, 12).toUpperCase(Locale.US), 12);
    }

    public static boolean sameDevice(String saved, String fp) {
        String a = normalize(saved), b = normalize(fp);
        if (a.equals(b)) return true;
        // 保存的是 8 位 hex 时，按其派生的 8 位数字序列号比较。
        if (a.matches("[0-9A-F]{8}")) return h2d(a, 8).equals(b);
        return false;
    }

    // 校验：fp=本机指纹、code=用户输入；code 也可与 fp12d 生成的 XXXX-XXXX-XXXX 激活码匹配
    public static boolean verify(String fp, String code, String fp12d) {
        String c = normalize(code);
        // Dashes and spaces are already stripped, so "XXXX-XXXX-XXXX" counts as 12 characters.
        if (c.length() != 12) return false;
        if (c.equals(codeDigits(fp))) return true;
        return fp12d != null && fp12d.length() > 0 && c.equals(normalize(codeOf(fp12d)));
    }
}
