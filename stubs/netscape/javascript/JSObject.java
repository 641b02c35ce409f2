/*
 * Stand-in for the browser window that an applet reached through LiveConnect. The JDK's
 * jdk.jsobject no longer has getWindow(Applet); this class is patched into that module in its
 * place. Its window has one member, document, whose cookie member behaves as a browser's
 * document.cookie: reading gives "name=value; name2=value2", and setting "name=value; expires=...;"
 * adds or replaces that cookie. The cookies are kept in a file (the system property cookie.file,
 * by default .applet-cookies in the user's home), so a later start reads what an earlier one saved.
 */
package netscape.javascript;

import java.applet.Applet;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.LinkedHashMap;
import java.util.Map;

public class JSObject {
    private final boolean window;

    private JSObject(boolean window) {
        this.window = window;
    }

    public static JSObject getWindow(Applet applet) {
        return new JSObject(true);
    }

    public Object getMember(String name) {
        if (window) {
            return "document".equals(name) ? new JSObject(false) : null;
        }
        if (!"cookie".equals(name)) {
            return null;
        }
        StringBuilder all = new StringBuilder();
        for (Map.Entry<String, String> cookie : read().entrySet()) {
            all.append(all.length() > 0 ? "; " : "").append(cookie.getKey()).append('=').append(cookie.getValue());
        }
        return all.toString();
    }

    public void setMember(String name, Object value) {
        if (window || !"cookie".equals(name)) {
            return;
        }
        // Only the first name=value is kept, and expires is dropped. A past expiry therefore
        // stores the cookie here, where a browser deletes it.
        String pair = value.toString().split(";", 2)[0];
        int equals = pair.indexOf('=');
        if (equals > 0) {
            Map<String, String> cookies = read();
            cookies.put(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
            write(cookies);
        }
    }

    private static File file() {
        return AccessController.doPrivileged((PrivilegedAction<File>) () ->
            new File(System.getProperty("cookie.file", System.getProperty("user.home") + File.separator + ".applet-cookies")));
    }

    private static Map<String, String> read() {
        Map<String, String> cookies = new LinkedHashMap<>();
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            try {
                for (String line : Files.readAllLines(file().toPath(), StandardCharsets.UTF_8)) {
                    int equals = line.indexOf('=');
                    if (equals > 0) {
                        cookies.put(line.substring(0, equals), line.substring(equals + 1));
                    }
                }
            } catch (IOException e) {
                // no cookies yet
            }
            return null;
        });
        return cookies;
    }

    private static void write(Map<String, String> cookies) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            text.append(cookie.getKey()).append('=').append(cookie.getValue()).append('\n');
        }
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            try {
                Files.write(file().toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // the cookie is not kept, as when a browser refuses it
            }
            return null;
        });
    }
}
