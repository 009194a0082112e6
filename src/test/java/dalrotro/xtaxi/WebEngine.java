package dalrotro.xtaxi;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * The phone's web engine, for the runner and the tests (@Config(shadows = WebEngine.class)): a
 * page a WebView loads (loadUrl) or posts a form to (postUrl) is fetched over HTTP(S) on a thread
 * of its own, its text is printed, its WebViewClient is told (onPageStarted, onPageFinished, on
 * the main looper), and the calls its scripts make into the app's JavaScript interfaces
 * ("name.method(args)", name one given to addJavascriptInterface, numbers or quoted strings as
 * arguments) are made, on a thread of their own as a WebView's bridge does. It runs no other
 * JavaScript: a javascript: URL the app loads into the page is printed, not run.
 */
@Implements(WebView.class)
public class WebEngine extends ShadowWebView {

    private static final Pattern SCRIPT = Pattern.compile("(?is)<script[^>]*>(.*?)</script>");
    private static final Pattern CALL = Pattern.compile("(\\w+)\\.(\\w+)\\(([^)]*)\\)");

    @RealObject private WebView view;

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        if (url.startsWith("javascript:")) System.out.println("--- web page script: " + url.substring("javascript:".length()));
        else load(url, null);
    }

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        load(url, postData);
    }

    private void load(String url, byte[] postData) {
        Thread t = new Thread(() -> {
            String page;
            try {
                page = fetch(url, postData);
            } catch (IOException e) {
                System.out.println("--- web page " + url + ": " + e);
                return;
            }
            System.out.println("--- web page " + url + ": " + page.replaceAll("(?is)<script.*?</script>", "")
                    .replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim());
            new Handler(Looper.getMainLooper()).post(() -> shown(url, page));
        }, "web-engine");
        t.setDaemon(true);
        t.start();
    }

    private static String fetch(String url, byte[] postData) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (postData != null) {
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(postData);
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** On the main looper: the page is shown, then its scripts call the app. */
    private void shown(String url, String page) {
        WebViewClient client = getWebViewClient();
        if (client != null) {
            client.onPageStarted(view, url, null);
            client.onPageFinished(view, url);
        }
        Matcher script = SCRIPT.matcher(page);
        while (script.find()) {
            Matcher call = CALL.matcher(script.group(1));
            while (call.find()) {
                Object target = getJavascriptInterface(call.group(1));
                if (target != null) bridge(target, call.group(2), call.group(3).trim());
            }
        }
    }

    private static void bridge(Object target, String name, String args) {
        String[] a = args.isEmpty() ? new String[0] : args.split("\\s*,\\s*");
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != a.length || !m.isAnnotationPresent(JavascriptInterface.class)) continue;
            Object[] values = new Object[a.length];
            for (int i = 0; i < a.length; i++) values[i] = value(m.getParameterTypes()[i], a[i]);
            m.setAccessible(true);
            Thread t = new Thread(() -> {
                try {
                    m.invoke(target, values);
                } catch (ReflectiveOperationException e) {
                    System.out.println("--- web page script: " + e);
                }
            }, "JavaBridge");
            t.setDaemon(true);
            t.start();
            return;
        }
    }

    private static Object value(Class<?> type, String arg) {
        String s = arg.matches("(['\"]).*\\1") ? arg.substring(1, arg.length() - 1) : arg;
        if (type == long.class) return Long.parseLong(s);
        if (type == int.class) return Integer.parseInt(s);
        if (type == double.class) return Double.parseDouble(s);
        if (type == boolean.class) return Boolean.parseBoolean(s);
        return s;
    }
}
