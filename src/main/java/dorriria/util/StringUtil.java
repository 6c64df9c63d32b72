package dorriria.util;

public class StringUtil {

  /** Pads with spaces on the left up to width; a longer string stays whole. */
  public static String lpad(int width, String s) {
    return s.length() >= width ? s : " ".repeat(width - s.length()) + s;
  }

  /** Pads with spaces on the right up to width; a longer string stays whole. */
  public static String rpad(int width, String s) {
    return s.length() >= width ? s : s + " ".repeat(width - s.length());
  }
}
