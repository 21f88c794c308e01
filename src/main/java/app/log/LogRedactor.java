/*
 * Masks sensitive parts of log text using five regex replacements in a fixed order. DETAIL lines
 * are removed and Key (...)=(...) values masked; then emails, phone-like digit runs and three-part
 * eyJ tokens become placeholders.
 */
package app.log;

import kotlin.text.Regex;

public abstract class LogRedactor {
    public static boolean enabled = false;
    public static final Regex detailPattern = new Regex("\\s*DETAIL:[^\\n]*");
    public static final Regex keyValuePattern = new Regex("Key \\([^)]*\\)=\\([^)]*\\)");
    public static final Regex emailPattern = new Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    public static final Regex phonePattern = new Regex("\\+?\\d[\\d\\s().\\-]{8,}\\d");
    public static final Regex jwtPattern = new Regex("eyJ[A-Za-z0-9_\\-]{10,}\\.[A-Za-z0-9_\\-]{10,}\\.[A-Za-z0-9_\\-]{10,}");

    public static String redact(String str) {
        // Null or empty input is returned unchanged.
        if (str == null || str.length() == 0) {
            return str;
        }
        String result = detailPattern.e(str, "");
        result = keyValuePattern.e(result, "Key (***)=(***)");
        result = emailPattern.e(result, "<email>");
        // For example, "+1 (555) 123-4567" matches and becomes "<phone>".
        result = phonePattern.e(result, "<phone>");
        return jwtPattern.e(result, "<jwt>");
    }
}
