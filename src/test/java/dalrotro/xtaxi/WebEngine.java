package dalrotro.xtaxi;

import android.os.Handler;
import android.os.HandlerThread;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * The phone's web engine, for the runner and the tests (@Config(shadows = WebEngine.class)): a
 * page a WebView loads (loadUrl) or posts a form to (postUrl) is fetched over HTTP(S) on a thread
 * of its own, its text is printed, its WebViewClient is told (onPageStarted, onPageFinished, on
 * the main looper), then its scripts run in a JavaScript engine (Rhino), on the engine's own
 * thread ("JavaBridge", with a looper, as a WebView's bridge has), with the app's JavaScript
 * interfaces (addJavascriptInterface; their @JavascriptInterface methods) and a document whose
 * getElementById gives an element whose textContent, when a script changes it, is printed as
 * "--- web page <id>: <text>". A javascript: URL the app loads runs in the page after the loads
 * before it, as its scripts do.
 */
@Implements(WebView.class)
public class WebEngine extends ShadowWebView {

    /**
     * Case-insensitive and dot-matches-newline, so upper-case tags and scripts spanning lines
     * match. The lazy group keeps each script block separate.
     */
    private static final Pattern SCRIPT = Pattern.compile("(?is)<script[^>]*>(.*?)</script>");
    /**
     * getElementById creates an element on first use and keeps it, so run can find every id a
     * script touched under document.elements.
     */
    private static final String DOCUMENT = "var document = {elements: {}, getElementById: function (id) {"
            + " return this.elements[id] || (this.elements[id] = {textContent: ''}); }};";

    @RealObject private WebView view;
    /**
     * Names in registration order; all of them are bound again into each new page's scope.
     */
    private final List<String> interfaces = new ArrayList<>();
    private Handler engine;
    private Scriptable page;
    /**
     * The last printed text per element id. It is cleared with each page, so a text is printed
     * again only when it changes.
     */
    private final Map<String, String> shownTexts = new HashMap<>();

    @Implementation
    @Override
    protected void addJavascriptInterface(Object object, String name) {
        // The superclass keeps the object, which is how getJavascriptInterface(name) finds it when
        // a page is shown.
        super.addJavascriptInterface(object, name);
        interfaces.add(name);
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        // A javascript: URL joins the same queue as page loads, so it runs after the loads posted
        // before it. With no page yet, run drops it.
        if (url.startsWith("javascript:")) engine().post(() -> run(url.substring("javascript:".length())));
        else load(url, null);
    }

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        load(url, postData);
    }

    private void load(String url, byte[] postData) {
        // Fetching and scripts run on the engine's thread, never on the main looper the tests
        // idle.
        engine().post(() -> {
            String text;
            try {
                text = fetch(url, postData);
            } catch (IOException e) {
                System.out.println("--- web page " + url + ": " + e);
                return;
            }
            // Printed text has scripts removed, each tag replaced by a space and whitespace
            // collapsed: "<p>Hi</p>\n<b>there</b>" prints "Hi there".
            System.out.println("--- web page " + url + ": " + text.replaceAll("(?is)<script.*?</script>", "")
                    .replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim());
            // Scripts wait until the client has been told on the main looper. This thread blocks
            // until the main looper runs that message.
            CountDownLatch told = new CountDownLatch(1);
            new Handler(Looper.getMainLooper()).post(() -> {
                WebViewClient client = getWebViewClient();
                if (client != null) {
                    client.onPageStarted(view, url, null);
                    client.onPageFinished(view, url);
                }
                told.countDown();
            });
            try {
                told.await();
            } catch (InterruptedException e) {
                // If interrupted while waiting, the page's scripts never run.
                return;
            }
            shown(text);
        });
    }

    /** the engine's thread, started with the first page */
    private synchronized Handler engine() {
        // Synchronized, so two first loads cannot start two threads. The thread is a daemon and
        // does not keep the test JVM alive.
        if (engine == null) {
            HandlerThread thread = new HandlerThread("JavaBridge");
            thread.setDaemon(true);
            thread.start();
            engine = new Handler(thread.getLooper());
        }
        return engine;
    }

    /**
     * A form POST when postData is given, otherwise a GET. A failing request's IOException is
     * printed by load, and the body is read as UTF-8 whatever the page declares.
     */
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

    /** On the engine's thread, once the app was told: the page's scripts run in a new scope. */
    private void shown(String text) {
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1); // interpreted: no classes generated in the sandbox
            // A fresh scope per page: globals of the previous page are gone.
            page = cx.initStandardObjects();
            cx.evaluateString(page, DOCUMENT, "document", 1, null);
            shownTexts.clear();
            for (String name : interfaces) bind(name, getJavascriptInterface(name));
        } finally {
            Context.exit();
        }
        // Scripts run in document order, one evaluation each. A script error is printed by run and
        // the following scripts still run.
        Matcher script = SCRIPT.matcher(text);
        while (script.find()) run(script.group(1));
    }

    /** On the engine's thread: a script runs in the page, and the texts it changed are printed. */
    private void run(String script) {
        if (page == null) return; // no page yet
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            cx.evaluateString(page, script, "page", 1, null);
            Scriptable elements = (Scriptable) ((Scriptable) page.get("document", page)).get("elements", page);
            for (Object id : elements.getIds()) {
                String content = Context.toString(((Scriptable) elements.get(id.toString(), elements)).get("textContent", elements));
                // put returns the previous text. An id touched for the first time counts as
                // changed, so it is printed even when its text is empty.
                if (!content.equals(shownTexts.put(id.toString(), content))) System.out.println("--- web page " + id + ": " + content);
            }
        } catch (RhinoException e) {
            System.out.println("--- web page script: " + e.getMessage());
        } finally {
            Context.exit();
        }
    }

    /** the interface as the page sees it: its @JavascriptInterface methods, by name */
    private void bind(String name, Object target) {
        NativeObject object = new NativeObject();
        // Only methods the class itself declares are bound, not inherited ones. setAccessible lets
        // methods of non-public classes be called.
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (!m.isAnnotationPresent(JavascriptInterface.class)) continue;
            m.setAccessible(true);
            object.put(m.getName(), object, new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    Object[] values = new Object[m.getParameterCount()];
                    for (int i = 0; i < values.length; i++) {
                        // Missing arguments are passed as null, converted to the parameter type;
                        // extra arguments are ignored.
                        values[i] = Context.jsToJava(i < args.length ? args[i] : null, m.getParameterTypes()[i]);
                    }
                    try {
                        return Context.javaToJS(m.invoke(target, values), scope);
                    } catch (ReflectiveOperationException e) {
                        // A failing call becomes a script error, which run prints.
                        throw Context.throwAsScriptRuntimeEx(e);
                    }
                }
            });
        }
        page.put(name, page, object);
    }
}
