/*
 * Runs the example game as a JUnit test under Robolectric and turns it into a console. run gives
 * the device an Android ID, registers a share target app, builds and sets up ExampleGameActivity,
 * and then reads commands from standard input and dispatches each to a handler. After every
 * command, settle advances the main looper and the real clock together. It starts SDK activities
 * as they are requested and finishes them with their results, then prints new toasts, loaded pages
 * and scripts. call reaches any class by reflection: it picks an overload by how many words it
 * needs and fills Context and interface parameters itself. The screen helpers read the window list
 * from WindowManagerGlobal to find, draw, tap and type into views.
 */
package com.obterex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.obterex.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The start: runs the example game under Robolectric with the stand-in server, then reads commands from
 * standard input, one a line, and calls the SDK as Unity calls Java. See README.md for the commands.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-hdpi")
public class ExampleHost {
    /**
     * Default time, in milliseconds, that each command is given to settle; the wait command
     * replaces it for one line.
     */
    private static final long SETTLE_MS = 1500;
    private ActivityController<ExampleGameActivity> controller;
    /**
     * Objects built by instanceOf through a no-argument constructor, kept per class so later calls
     * reach the same object; results of getInstance, get or INSTANCE are not stored here.
     */
    private final Map<Class<?>, Object> instances = new HashMap<>();
    /**
     * Index into the shown-toast list up to which toasts have been printed; it only grows.
     */
    private int toastsSeen;
    /**
     * Last URL and last script printed for each web view; the weak keys let web views that are no
     * longer referenced drop out.
     */
    private final Map<WebView, String> pagesSeen = new WeakHashMap<>();
    private final Map<WebView, String> scriptsSeen = new WeakHashMap<>();
    /**
     * SDK activities started by activities(), each with the request code to report to the game
     * when it finishes, or -1 when it was started without one; insertion order is kept.
     */
    private final Map<ActivityController<? extends Activity>, Integer> started = new java.util.LinkedHashMap<>();

    public static void main(String[] args) {
        // Exit status 0 when the test run succeeds and 1 otherwise, so a script feeding commands
        // can check it.
        System.exit(new JUnitCore().run(ExampleHost.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // With -Dexample.log=true, Robolectric's log output goes to standard output.
        if (Boolean.getBoolean("example.log")) {
            ShadowLog.stream = System.out;
        }
        // a device has an Android ID (a guest account is kept by it)
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "e1a2b3c4d5e6f708");
        // Registered before the game activity is built, so the app is present for any package
        // query the game makes from its first start.
        shareApp();
        controller = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        settle(SETTLE_MS);
        System.out.println("ready (stand-in server " + StubServer.get().host() + ")");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Reading stops at end of input; blank lines and lines starting with # are skipped.
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Each command settles for SETTLE_MS after it unless wait sets another time for this
            // line; quit returns without settling.
            long settle = SETTLE_MS;
            try {
                // $SERVER is replaced by the host before splitting, so a command can pass the
                // server address as an argument. Missing words raise IndexOutOfBoundsException,
                // which the catch below prints like any other error.
                List<String> words = split(line.replace("$SERVER", StubServer.get().host()));
                String arg = words.size() > 1 ? words.get(1) : null;
                switch (words.get(0)) {
                    case "call": call(words.get(1), words.get(2), words.subList(3, words.size())); break;
                    case "screen": screen(arg); break;
                    case "tap": tap(arg); break;
                    case "type": type(arg, words.size() > 2 ? words.get(2) : ""); break;
                    // back sends a down and then an up key event to the topmost visible window, as
                    // one key press.
                    case "back": topWindow().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                        topWindow().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)); break;
                    case "url": case "finished": case "failed": web(words.get(0), arg); break;
                    case "js": js(arg, words.get(2), words.subList(3, words.size())); break;
                    case "activity": activity(arg); break;
                    // Delivers a VIEW intent with the given URI through the game's onNewIntent and
                    // then resumes the activity.
                    case "intent": controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(arg))).resume(); break;
                    case "alarms": alarms(); break;
                    case "wait": settle = Long.parseLong(arg); break;
                    case "quit": return;
                    default: System.out.println("unknown command: " + words.get(0));
                }
            } catch (Throwable t) {
                // Reflective calls wrap the method's own exception in InvocationTargetException,
                // so its cause is printed instead; any failure leaves the loop running.
                Throwable cause = t instanceof java.lang.reflect.InvocationTargetException ? t.getCause() : t;
                System.out.println("error: " + cause);
            }
            settle(settle);
        }
    }

    /** A chat app on the device that takes a shared picture (the CMS share panel lists it; KGCMSTest's device has it too). */
    public static void shareApp() throws Exception {
        ActivityInfo chat = new ActivityInfo();
        chat.packageName = "org.example.chat";
        chat.name = "org.example.chat.ShareActivity";
        chat.nonLocalizedLabel = "Chat";
        chat.applicationInfo = new ApplicationInfo();
        chat.applicationInfo.packageName = chat.packageName;
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packages).addOrUpdateActivity(chat);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(packages).addIntentFilterForActivity(new ComponentName(chat.packageName, chat.name), filter);
    }

    /** Runs the main looper, with the clock kept in step, while the SDK's background work goes on. */
    private void settle(long millis) throws Exception {
        // Works in steps of 50 ms: the looper's clock advances 50 ms and the thread really sleeps
        // 50 ms, so background threads get real time while posted main-thread work runs in order.
        // For example, settle(1500) makes 30 steps. Activities are checked at every step, so a
        // started one is set up before the next messages run.
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            activities();
        }
        // A final idle runs whatever is due now; toasts and pages then print what the whole wait
        // produced.
        shadowOf(Looper.getMainLooper()).idle();
        toasts();
        pages();
    }

    /** Prints the page each web view shown loads, and the script the SDK runs in it, when they change (Robolectric's WebView shows none). */
    private void pages() throws Exception {
        List<WebView> found = new ArrayList<>();
        for (View window : windows()) {
            webViews(window, found);
        }
        for (WebView view : found) {
            String url = shadowOf(view).getLastLoadedUrl();
            // put returns the previous URL, so a URL prints only when it differs from the last one
            // seen for that view; a view's first URL always prints, because equals with null is
            // false.
            if (url != null && !url.equals(pagesSeen.put(view, url))) {
                System.out.println("page " + url);
            }
            String script = shadowOf(view).getLastEvaluatedJavascript();
            if (script != null && !script.equals(scriptsSeen.put(view, script))) {
                System.out.println("page script " + script);
            }
        }
    }

    /** Prints the toasts shown since the last time. */
    private void toasts() {
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < shown.size(); toastsSeen++) {
            Toast toast = shown.get(toastsSeen);
            // A toast with a TextView as its view gives that view's text; otherwise the text is
            // read from the shadow's text field.
            CharSequence text = toast.getView() instanceof TextView ? ((TextView) toast.getView()).getText() : ReflectionHelpers.<String>getField(shadowOf(toast), "text");
            System.out.println("toast " + text);
        }
    }

    /** Starts the SDK's own activities that were asked for, and ends those that finished, with their results. */
    private void activities() {
        // Only one started activity is taken per call; settle calls this every 50 ms, so any
        // others queued are handled on later steps.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent != null) {
            ShadowActivity.IntentForResult forResult = shadowOf(controller.get()).getNextStartedActivityForResult();
            // The request code counts only when the next for-result start has the same intent by
            // filterEquals; otherwise -1 marks a start without a result.
            int requestCode = forResult != null && forResult.intent.filterEquals(intent) ? forResult.requestCode : -1;
            try {
                // An intent with no explicit component, or one naming a class that cannot be
                // loaded or is not an Activity, ends in the catch and is only printed.
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                System.out.println("started " + cls.getName());
                started.put(Robolectric.buildActivity(cls, intent).setup(), requestCode);
            } catch (RuntimeException | ClassNotFoundException notOurs) {
                System.out.println("started " + intent);
            }
        }
        for (Iterator<Map.Entry<ActivityController<? extends Activity>, Integer>> it = started.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<ActivityController<? extends Activity>, Integer> entry = it.next();
            Activity activity = entry.getKey().get();
            // A finishing activity is removed through the iterator first, then paused, stopped and
            // destroyed.
            if (activity.isFinishing()) {
                it.remove();
                entry.getKey().pause().stop().destroy();
                System.out.println("finished " + activity.getClass().getName());
                // Only activities started for a result report back: the game's onActivityResult
                // gets the stored request code with the finished activity's result code and data.
                if (entry.getValue() >= 0) {
                    shadowOf(controller.get()).callOnActivityResult(entry.getValue(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
            }
        }
    }

    /** Runs the alarms that are set, as their time had come, and prints the notifications shown. */
    private void alarms() throws Exception {
        AlarmManager alarms = (AlarmManager) controller.get().getSystemService(Context.ALARM_SERVICE);
        // Every scheduled alarm is fired at once, whatever its time; the SDK then gets SETTLE_MS
        // to react before the notifications are listed.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            shadowOf(alarms).fireAlarm(alarm);
        }
        settle(SETTLE_MS);
        NotificationManager shown = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // All notifications present are printed as title: text, not only new ones.
        for (Notification n : shadowOf(shown).getAllNotifications()) {
            System.out.println("notification " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    /**
     * Each word maps to one controller step on the game activity; any other word is reported and
     * ignored.
     */
    private void activity(String step) {
        switch (step) {
            case "start": controller.start(); break;
            case "resume": controller.resume(); break;
            case "pause": controller.pause(); break;
            case "stop": controller.stop(); break;
            case "restart": controller.restart(); break;
            case "destroy": controller.destroy(); break;
            default: System.out.println("unknown step: " + step);
        }
    }

    // ---- calls, as Unity makes them ----

    private void call(String className, String methodName, List<String> args) throws Exception {
        // className must be fully qualified; getMethods returns only public methods, inherited
        // ones included.
        Class<?> cls = Class.forName(className);
        Method[] methods = cls.getMethods();
        // of overloads that take the same words, the one taking the JSON as text comes before the one taking a Map
        Arrays.sort(methods, Comparator.comparing((Method m) -> Arrays.stream(m.getParameterTypes()).anyMatch(Map.class::isAssignableFrom)));
        // The sort is stable, so within each group methods keep the getMethods order, which is not
        // fixed. The first method whose name and word count fit and whose words convert is called.
        for (Method method : methods) {
            // The word count leaves out Context and SDK interface parameters, which fill supplies;
            // for example, call Foo bar 1 matches bar(Activity, int, Listener).
            if (!method.getName().equals(methodName) || tokensTaken(method.getParameterTypes()) != args.size()) {
                continue;
            }
            Object[] values;
            // A conversion failure, such as a word that is not a number for an int, means this
            // overload wants another form, so the next candidate is tried.
            try {
                values = convert(method.getParameterTypes(), args);
            } catch (RuntimeException wrongForm) {
                continue;
            }
            // Static methods are invoked with no target; instance methods go to the object that
            // instanceOf finds or builds.
            Object target = Modifier.isStatic(method.getModifiers()) ? null : instanceOf(cls);
            Object result = method.invoke(target, values);
            // Results print only for non-void methods; a null result prints as => null.
            if (method.getReturnType() != void.class) {
                System.out.println("=> " + result);
            }
            return;
        }
        System.out.println("no method " + methodName + " of " + className + " takes " + args.size() + " arguments");
    }

    /**
     * Tries in order: an object built earlier, a public static getInstance or get that takes no
     * words, a public static INSTANCE field, and last a new object from a public no-argument
     * constructor, which is the only case cached.
     */
    private Object instanceOf(Class<?> cls) throws Exception {
        Object instance = instances.get(cls);
        if (instance != null) {
            return instance;
        }
        for (String name : new String[]{"getInstance", "get"}) {
            for (Method m : cls.getMethods()) {
                if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers()) && tokensTaken(m.getParameterTypes()) == 0) {
                    // convert with no words fills any Context or interface parameters the factory
                    // method takes.
                    return m.invoke(null, convert(m.getParameterTypes(), List.of()));
                }
            }
        }
        try {
            Field field = cls.getField("INSTANCE");
            return field.get(null);
        } catch (NoSuchFieldException notSingleton) {
            instance = cls.getConstructor().newInstance();
            instances.put(cls, instance);
            return instance;
        }
    }

    /** Activity and Context parameters, and the SDK's own interfaces, take no word of the command. */
    private static boolean filled(Class<?> type) {
        // Context covers Activity and Application. Any interface outside java.* counts, so a
        // java.util.Map or List parameter still takes a word.
        return Context.class.isAssignableFrom(type) || type.isInterface() && !type.getName().startsWith("java.");
    }

    /**
     * Counts the parameters that take a word; for example, (Activity, String, int, Callback) takes
     * 2 when Callback is an interface outside java.*.
     */
    private static int tokensTaken(Class<?>[] types) {
        int n = 0;
        for (Class<?> type : types) {
            n += filled(type) ? 0 : 1;
        }
        return n;
    }

    private Object[] convert(Class<?>[] types, List<String> args) {
        Object[] values = new Object[types.length];
        Iterator<String> words = args.iterator();
        for (int i = 0; i < types.length; i++) {
            // words.next() is reached only for parameters that take a word, and callers pass
            // exactly that many words, so the words line up with those parameters in order.
            values[i] = filled(types[i]) ? fill(types[i]) : value(types[i], words.next());
        }
        return values;
    }

    private Object fill(Class<?> type) {
        if (Context.class.isAssignableFrom(type)) {
            // The game activity when the parameter type accepts it, else the Application. A plain
            // Context parameter gets the activity; an Application parameter gets the application.
            return type.isInstance(controller.get()) ? controller.get() : controller.get().getApplication();
        }
        // Any other filled parameter is an interface: a dynamic proxy prints each call on it as
        // callback Type.method(args).
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                // Object methods are answered here: toString names the proxy, equals is identity
                // and hashCode is the identity hash, so the proxy works as a map or set key.
                return method.getName().equals("toString") ? type.getSimpleName() + " proxy" : method.getName().equals("equals") ? proxy == args[0] : System.identityHashCode(proxy);
            }
            System.out.println("callback " + type.getSimpleName() + "." + method.getName()
                    + "(" + (args == null ? "" : Arrays.deepToString(args).replaceAll("^\\[|\\]$", "")) + ")");
            Class<?> r = method.getReturnType();
            // Returns false for boolean, the zero of any other primitive (read from a new
            // one-element array), and null for void or object types, so callers never unbox null.
            return r == boolean.class ? Boolean.FALSE : r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object value(Class<?> type, String word) {
        try {
            // The word null gives null for any non-primitive type before other rules apply, so a
            // String parameter cannot receive the literal text null.
            if (word.equals("null") && !type.isPrimitive()) {
                return null;
            } else if (type == String.class || type == Object.class || type == CharSequence.class) {
                return word;
            } else if (type == int.class || type == Integer.class) {
                return Integer.parseInt(word);
            } else if (type == long.class || type == Long.class) {
                return Long.parseLong(word);
            } else if (type == boolean.class || type == Boolean.class) {
                // Only exactly true or false are accepted, because parseBoolean would read any
                // other word as false and let a wrong overload match.
                if (!word.equals("true") && !word.equals("false")) {
                    throw new IllegalArgumentException(word);
                }
                return Boolean.parseBoolean(word);
            } else if (type == JSONObject.class) {
                return new JSONObject(word);
            } else if (type == JSONArray.class) {
                return new JSONArray(word);
            } else if (type.isEnum()) {
                // The word must match the constant's name exactly, case included.
                return Enum.valueOf((Class) type, word);
            } else if (Map.class.isAssignableFrom(type) || type == Bundle.class) {
                // Both a Map and a Bundle are built from one JSON object. The Map keeps nested
                // objects and arrays as JSONObject and JSONArray and turns other values into
                // strings, while the Bundle stores every value as a string. For
                // {"a":1,"b":{"c":2}}, the Map gets "1" and a JSONObject, and the Bundle gets "1"
                // and the text {"c":2}.
                JSONObject json = new JSONObject(word);
                Map<String, Object> map = new HashMap<>();
                Bundle bundle = new Bundle();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, json.get(key) instanceof JSONObject || json.get(key) instanceof JSONArray ? json.get(key) : json.get(key).toString());
                    bundle.putString(key, json.get(key).toString());
                }
                return type == Bundle.class ? bundle : map;
            } else if (type == String[].class) {
                // A JSON array word in which each element becomes its string form, so [1,"x"]
                // gives the array "1", "x".
                JSONArray json = new JSONArray(word);
                List<String> list = new ArrayList<>();
                for (int i = 0; i < json.length(); i++) {
                    list.add(json.get(i).toString());
                }
                return list.toArray(new String[0]);
            }
        } catch (org.json.JSONException e) {
            // Bad JSON becomes IllegalArgumentException, a RuntimeException, so call moves on to
            // the next overload.
            throw new IllegalArgumentException(e);
        }
        // Types with no rule here, such as double, also throw, so overloads taking them are never
        // chosen.
        throw new IllegalArgumentException("no conversion to " + type);
    }

    /** Words split on blanks; a "quoted string", {object} or [array] stays whole. */
    static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            // Only spaces separate words; a tab stays inside a word.
            if (c == ' ') {
                i++;
                continue;
            }
            int start = i;
            // A word that opens with a quote runs to the next quote, with no escapes, and the
            // quotes are dropped: "a b" gives a b. When no closing quote follows, indexOf gives -1
            // and substring throws, which run prints as an error.
            if (c == '"') {
                int end = line.indexOf('"', i + 1);
                words.add(line.substring(i + 1, end));
                i = end + 1;
                continue;
            }
            // Other words end at the first space outside brackets. depth counts open { and [, and
            // quotes matter only inside them, where a backslash skips the next character. So {"a":
            // "b c"} x gives {"a": "b c"} and x.
            int depth = 0;
            boolean inString = false;
            for (; i < line.length(); i++) {
                char d = line.charAt(i);
                if (inString) {
                    if (d == '\\') {
                        i++;
                    } else if (d == '"') {
                        inString = false;
                    }
                } else if (d == '"' && depth > 0) {
                    inString = true;
                } else if (d == '{' || d == '[') {
                    depth++;
                } else if (d == '}' || d == ']') {
                    depth--;
                } else if (d == ' ' && depth == 0) {
                    break;
                }
            }
            // The brackets stay in the word, so value can parse it as JSON.
            words.add(line.substring(start, i));
        }
        return words;
    }

    // ---- the screen ----

    @SuppressWarnings("unchecked")
    private static List<View> windows() throws Exception {
        // mViews is WindowManagerGlobal's private list of the root views of added windows. It is
        // copied so that filtering leaves the manager's list unchanged.
        Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> all = new ArrayList<>((List<View>) views.get(WindowManagerGlobal.getInstance()));
        // Hidden windows, and windows not laid out yet (width 0), are dropped.
        all.removeIf(v -> v.getVisibility() != View.VISIBLE || v.getWidth() == 0);
        return all;
    }

    private static View topWindow() throws Exception {
        List<View> all = windows();
        // The last window in the list is taken as the top one; when no window is left, get throws
        // and run prints the error.
        return all.get(all.size() - 1);
    }

    private void screen(String file) throws Exception {
        View game = controller.get().getWindow().getDecorView();
        // The bitmap has the game window's size; every other window is drawn into it at its
        // gravity position.
        Bitmap bitmap = Bitmap.createBitmap(game.getWidth(), game.getHeight(), Bitmap.Config.ARGB_8888);
        // a drawing starts what animates (a list's layout animation ...): it is drawn again until that has ended (5 s at most)
        draw(new Canvas(bitmap), game);
        // Each round settles 100 ms and draws again, so at most 50 rounds fit in the 5000 ms
        // limit.
        for (int waited = 0; waited < 5000 && windows().stream().anyMatch(ExampleHost::animating); waited += 100) {
            settle(100);
            draw(new Canvas(bitmap), game);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The PNG format is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }

    /** Whether the view, or one it shows, runs an animation that has started and not ended. */
    private static boolean animating(View view) {
        // Animations not yet started, or already ended, do not count.
        if (view.getAnimation() != null && view.getAnimation().hasStarted() && !view.getAnimation().hasEnded()) {
            return true;
        }
        // Children are searched only in visible groups, so a hidden group hides any animation
        // under it.
        for (int i = 0; view instanceof ViewGroup && view.getVisibility() == View.VISIBLE && i < ((ViewGroup) view).getChildCount(); i++) {
            if (animating(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static void draw(Canvas canvas, View game) throws Exception {
        Field attachInfo = View.class.getDeclaredField("mAttachInfo");
        attachInfo.setAccessible(true);
        Rect screen = new Rect(0, 0, game.getWidth(), game.getHeight());
        canvas.drawColor(Color.BLACK);
        for (View root : windows()) {
            // Each root's attach info gets the current uptime as its drawing time, so animations
            // step to the clock that settle advances.
            Object info = attachInfo.get(root);
            Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
            drawingTime.setAccessible(true);
            drawingTime.setLong(info, SystemClock.uptimeMillis());
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            // A window that dims what is behind it first covers everything drawn so far with black
            // at its dimAmount; for example, 0.6 gives alpha 153.
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
            }
            // Each window is drawn at its screen position, and the translation is undone before
            // the next window.
            Rect at = where(root, screen);
            canvas.save();
            canvas.translate(at.left, at.top);
            root.draw(canvas);
            canvas.restore();
        }
    }

    /** Where the window sits on the screen. */
    private static Rect where(View root, Rect screen) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
        Rect at = new Rect();
        // When no gravity is set it is read as top-start, so x and y offset from the top-left
        // corner.
        int gravity = params.gravity == 0 ? Gravity.TOP | Gravity.START : params.gravity;
        // Gravity.apply places a window of its own size inside the screen rect; for example,
        // CENTER with a 200 by 100 window on a 960 by 540 screen gives left 380 and top 220.
        Gravity.apply(gravity, root.getWidth(), root.getHeight(), screen, params.x, params.y, at, root.getLayoutDirection());
        return at;
    }

    /**
     * Searches depth first for a visible view whose text, link text or id resource name equals
     * key. Children are tried last first, so the one drawn on top wins.
     */
    private static View find(View view, String key) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && (key.equals(((TextView) view).getText().toString()) || link(view, key) != null)) {
            return view;
        }
        // Only ids with a nonzero top byte are taken as resource ids; ids from View.generateViewId
        // have 0 there and are skipped.
        if (view.getId() != View.NO_ID && (view.getId() >>> 24) != 0) {
            try {
                if (key.equals(view.getResources().getResourceEntryName(view.getId()))) {
                    return view;
                }
            } catch (RuntimeException notAResource) {
                // a generated id
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Where the link (a ClickableSpan) with this text sits in a text view, or null. */
    private static float[] link(View view, String key) {
        if (!(view instanceof TextView) || !(((TextView) view).getText() instanceof Spanned) || ((TextView) view).getLayout() == null) {
            return null;
        }
        TextView text = (TextView) view;
        Spanned spanned = (Spanned) text.getText();
        // The first ClickableSpan whose covered text equals key is used.
        for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
            int start = spanned.getSpanStart(span);
            if (key.equals(spanned.subSequence(start, spanned.getSpanEnd(span)).toString())) {
                Layout layout = text.getLayout();
                int line = layout.getLineForOffset(start);
                // x is the link's start plus half the text size, a point just inside its first
                // character; y is the middle of its line. Both are relative to the view and
                // include its padding.
                return new float[]{text.getTotalPaddingLeft() + layout.getPrimaryHorizontal(start) + text.getTextSize() / 2,
                        text.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f};
            }
        }
        return null;
    }

    private void tap(String key) throws Exception {
        List<View> all = windows();
        // A key such as 120,80 is a pixel of the saved screen; when no window contains it, the key
        // is then tried as a name.
        if (key.matches("\\d+,\\d+")) {
            // a point of the saved screen: the top window there takes the touch
            View game = controller.get().getWindow().getDecorView();
            Rect screen = new Rect(0, 0, game.getWidth(), game.getHeight());
            int x = Integer.parseInt(key.split(",")[0]), y = Integer.parseInt(key.split(",")[1]);
            // Windows are tried from the top down, and the point is made relative to the window
            // that contains it.
            for (int w = all.size() - 1; w >= 0; w--) {
                Rect at = where(all.get(w), screen);
                if (at.contains(x, y)) {
                    touch(all.get(w), x - at.left, y - at.top);
                    System.out.println("tapped " + key);
                    return;
                }
            }
        }
        for (int w = all.size() - 1; w >= 0; w--) {
            View view = find(all.get(w), key);
            if (view == null) {
                continue;
            }
            // A view with a click listener is clicked directly. Otherwise a touch goes to its
            // window at the view's centre, or at the link when key names a link, so touch handlers
            // and spans receive it.
            if (view.hasOnClickListeners()) {
                view.performClick();
            } else {
                int[] at = new int[2];
                view.getLocationInWindow(at);
                float[] link = link(view, key);
                // getLocationInWindow gives the view's offset in its window, to which the point
                // inside the view is added.
                float x = at[0] + (link == null ? view.getWidth() / 2f : link[0]);
                float y = at[1] + (link == null ? view.getHeight() / 2f : link[1]);
                touch(all.get(w), x, y);
            }
            System.out.println("tapped " + view.getClass().getSimpleName() + " " + key);
            return;
        }
        System.out.println("no view " + key + " on the screen");
    }

    private static void touch(View window, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap; both share the same down
        // time.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Types the text into the field (by id name or text) on the top window that has it. */
    private void type(String key, String text) throws Exception {
        List<View> all = windows();
        for (int w = all.size() - 1; w >= 0; w--) {
            View view = find(all.get(w), key);
            // A match that is not a TextView (EditText included) is passed over and lower windows
            // are tried. setText replaces the whole content in one step, not key by key.
            if (view instanceof TextView) {
                ((TextView) view).setText(text);
                System.out.println("typed into " + view.getClass().getSimpleName() + " " + key);
                return;
            }
        }
        System.out.println("no view " + key + " on the screen");
    }

    // ---- web pages: Robolectric's WebView runs no page, so the page's links are played here ----

    /** The web views of a window, topmost first. */
    private static void webViews(View view, List<WebView> found) {
        // A WebView's own children are not searched; children are visited last first, so views
        // drawn on top come first in the list.
        if (view instanceof WebView) {
            found.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                webViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** The web view loading this URL (shown or not yet), else the topmost one shown. */
    private static WebView webView(String url) throws Exception {
        List<WebView> found = new ArrayList<>();
        List<View> all = windows();
        for (int w = all.size() - 1; w >= 0; w--) {
            webViews(all.get(w), found);
        }
        for (WebView view : found) {
            // A view whose last loaded URL matches wins even when hidden, since a page can be
            // reported before its window shows.
            if (url != null && url.equals(shadowOf(view).getLastLoadedUrl())) {
                return view;
            }
        }
        for (WebView view : found) {
            if (view.isShown()) {
                return view;
            }
        }
        throw new IllegalStateException("no web view on the screen");
    }

    private static void web(String what, String url) throws Exception {
        WebView view = webView(url);
        // Robolectric's WebView keeps no frame (it goes to a provider that is absent): it gets its parent's size,
        // as a device would lay it out (a page's screenshot needs it)
        View parent = (View) view.getParent();
        // Only a view with zero width takes its parent's size; a view that already has a size is
        // left as it is.
        if (view.getWidth() == 0 && parent != null) {
            ReflectionHelpers.setField(view, "mRight", parent.getWidth());
            ReflectionHelpers.setField(view, "mBottom", parent.getHeight());
        }
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The request describes a main-frame GET navigation with a user gesture and no redirect,
        // which is what the client's handlers are given.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        if (what.equals("url")) {
            // Prints whether the client takes over the navigation (true) or lets the web view load
            // it (false).
            System.out.println("=> " + client.shouldOverrideUrlLoading(view, request));
        } else if (what.equals("finished")) {
            client.onPageFinished(view, url);
        } else {
            // failed reports a host lookup error for the page, the error a device gives when a
            // host name does not resolve.
            client.onReceivedError(view, request, new WebResourceError() {
                public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
                public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
            });
        }
    }

    private void js(String name, String methodName, List<String> args) throws Exception {
        // The bridge is the object that was registered with addJavascriptInterface under name on
        // the topmost shown web view.
        Object bridge = shadowOf(webView(null)).getJavascriptInterface(name);
        for (Method method : bridge.getClass().getMethods()) {
            // Unlike call, every parameter takes a word and the first method with the right name
            // and count is used; a conversion failure ends the command as an error. A void result
            // prints as => null.
            if (method.getName().equals(methodName) && method.getParameterCount() == args.size()) {
                Object result = method.invoke(bridge, convert(method.getParameterTypes(), args));
                System.out.println("=> " + result);
                return;
            }
        }
        System.out.println("no method " + methodName + " on " + name);
    }
}
