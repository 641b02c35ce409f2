/*
 * Keeps a set of key/value string pairs in one browser cookie, reached from an applet through the
 * JavaScript bridge to document.cookie. The constructor loads the pairs at once with readCookie,
 * which finds the cookie called name, decodes its value and splits it into pairs held in a linked
 * list. putValue and getValue work on that list, and writeCookie packs it back with a one-year
 * expiry. Keys match without regard to case, and each key and value is percent-encoded twice on
 * write and decoded twice on read, so '=' and ';' inside them survive.
 */
import java.applet.Applet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

import netscape.javascript.JSObject;

public class CookieManager {

  /**
   * Source of the browser window for every cookie read and write.
   */
  public Applet applet = null;
  public String name;
  /**
   * Newest pair first, since putValue prepends keys it has not seen before.
   */
  private KeyValueNode head = null;

  public CookieManager(Applet applet, String name) {
    this.name = name;
    this.applet = applet;
    readCookie();
  }

  /**
   * Escapes every char that is not an ASCII letter or digit as '%' plus its lowercase hex code,
   * padded to two digits below 16: "a b" gives "a%20b" and a newline gives "%0a".
   */
  String encode(String s) {
    int length = s.length();
    String result = "";
    for (int i = 0; i < length; i++) {
      char c = s.charAt(i);
      if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z')
          && (c < '0' || c > '9')) {
        String prefixed = new StringBuffer().append(result).append("%").toString();
        if (c < 16) {
          prefixed = new StringBuffer().append(prefixed).append("0").toString();
        }
        result =
            new StringBuffer().append(prefixed).append(Integer.toHexString(c)).toString();
      } else {
        result = new StringBuffer().append(result).append(c).toString();
      }
    }
    return result;
  }

  /**
   * Reverses encode: a digit outside 0-9 is read as lowercase a-f, which is what encode emits. A
   * '%' with fewer than two chars after it ends decoding, so "a%2" yields "a".
   */
  String decode(String s) {
    int length = s.length();
    String result = "";
    for (int i = 0; i < length; i++) {
      char c = s.charAt(i);
      if (c != '%') {
        result = new StringBuffer().append(result).append(c).toString();
      } else {
        if (i >= length - 2) {
          return result;
        }
        char highDigit = s.charAt(i + 1);
        char high;
        if (highDigit >= '0' && highDigit <= '9') {
          high = (char) (highDigit - '0');
        } else {
          high = (char) (highDigit - 'a' + 10);
        }
        char lowDigit = s.charAt(i + 2);
        char low;
        if (lowDigit >= '0' && lowDigit <= '9') {
          low = (char) (lowDigit - '0');
        } else {
          low = (char) (lowDigit - 'a' + 10);
        }
        i += 2;
        result = new StringBuffer().append(result).append((char) ((high << 4) + low)).toString();
      }
    }
    return result;
  }

  /**
   * Returns false when the bridge call throws, the cookie string is null or shorter than the name
   * prefix, or no cookie has the name; an empty cookie string returns true. In those cases the
   * list is left as it was, and it is cleared and refilled only after the value is extracted.
   */
  public boolean readCookie() {
    Object unused = null;
    String cookies;
    try {
      String all =
          ((JSObject) JSObject.getWindow(applet).getMember("document")).getMember("cookie")
              .toString();
      if (all == null) {
        return false;
      }
      if (all.length() == 0) {
        return true;
      }
      String prefix = new StringBuffer().append(name).append("=").toString();
      int prefixLength = prefix.length();
      int limit = all.length() - prefixLength;
      if (limit < 0) {
        return false;
      }
      int valueStart = 0;
      int valueEnd = 0;
      int i;
      for (i = 0; i < limit; i++) {
        // The name is matched without regard to case, and only where a cookie starts.
        if ((i == 0 || all.charAt(i - 1) == ' ' || all.charAt(i - 1) == ';')
            && all.substring(i, i + prefixLength).equalsIgnoreCase(prefix)) {
          valueStart = i + prefixLength;
          break;
        }
      }
      // Reaching the end of the search means no cookie starts with the name.
      if (i == limit) {
        return false;
      }
      int allLength = all.length();
      int j;
      // The value runs to the next ';' or to the end of the string.
      for (j = valueStart; j < allLength; j++) {
        if (all.charAt(j) == ';') {
          valueEnd = j;
          break;
        }
      }
      if (j == allLength) {
        valueEnd = allLength;
      }
      // This decode undoes the outer encode that writeCookie applies to the whole packed string.
      cookies = decode(all.substring(valueStart, valueEnd));
    } catch (Exception e) {
      return false;
    }
    head = null;
    if (cookies == null) {
      return true;
    }
    int length = cookies.length();
    // inName is 1 while reading a key and 0 after that key's '='.
    int inName = 1;
    String key = "";
    String value = "";
    for (int i = 0; i < length; i++) {
      char c = cookies.charAt(i);
      if (c == '=') {
        // A second '=' in one pair returns false, and pairs already stored in the cleared list
        // stay.
        if (inName == 0) {
          return false;
        }
        inName = 0;
      } else if (c == ';') {
        // This decode undoes the per-key and per-value encode. A pair is stored only when its ';'
        // is reached, which writeCookie always emits, and putValue drops empty keys.
        putValue(decode(key), decode(value));
        inName = 1;
        value = "";
        key = "";
      } else if (inName != 0) {
        key = new StringBuffer().append(key).append(c).toString();
      } else {
        value = new StringBuffer().append(value).append(c).toString();
      }
    }
    return true;
  }

  /**
   * Packs every pair as "key=value;" with key and value encoded, so an '=' or ';' in them is kept,
   * encodes the whole string and stores it under the name.
   * Returns false if the browser call throws.
   */
  public boolean writeCookie() {
    try {
      JSObject member = (JSObject) JSObject.getWindow(applet).getMember("document");
      String all = "";
      for (KeyValueNode node = head; node != null; node = node.next) {
        all = new StringBuffer()
            .append(new StringBuffer().append(all).append(encode(node.key)).toString())
            .append("=").append(encode(node.value))
            .append(";").toString();
      }
      String encoded = encode(all);
      Date date = new Date();
      DateFormat format = new SimpleDateFormat("EEE, dd-MMM-yy HH:mm:ss z");
      // An offset of 0 formats the expiry in UTC.
      format.setTimeZone(new SimpleTimeZone(0, "London"));
      // Cookie expires one year from now
      date.setTime(System.currentTimeMillis() + 31536000000L);
      String expires = format.format(date);
      member.setMember("cookie",
          new StringBuffer().append(new StringBuffer().append(name).append("=").toString())
              .append(encoded)
              .append("; expires=").append(expires).append(";").toString());
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * An existing key, found case-insensitively, keeps its stored spelling and gets the new value;
   * an empty key is ignored.
   */
  public void putValue(String key, String value) {
    if ("".equals(key)) {
      return;
    }
    KeyValueNode node = findNode(key);
    if (node == null) {
      node = new KeyValueNode();
      node.key = key;
      node.next = head;
      head = node;
    }
    node.value = value;
  }

  /**
   * Returns null when no key matches, ignoring case.
   */
  public String getValue(String key) {
    KeyValueNode node = findNode(key);
    if (node != null) {
      return node.value;
    }
    return null;
  }

  /**
   * Linear walk from head. key must not be null, since equalsIgnoreCase is called on it.
   */
  private KeyValueNode findNode(String key) {
    KeyValueNode node = head;
    while (node != null) {
      if (key.equalsIgnoreCase(node.key)) {
        return node;
      }
      node = node.next;
    }
    return null;
  }
}
