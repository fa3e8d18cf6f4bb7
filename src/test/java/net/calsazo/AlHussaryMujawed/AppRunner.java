/*
 * Everything runs inside one Robolectric test. run launches the launcher activity and then loops
 * over commands; each command acts on the top activity, or on a showing dialog, by finding views
 * and clicking them. settle repeats step, which idles the main looper and does the host's
 * bookkeeping of started and stopped services, started activities and finishing activities, until
 * nothing moves. show prints the view tree, menus, a new toast and changed default sounds. The
 * activity stack, the service and binder maps, the pending request and the counters are state
 * shared by these steps. main runs the test through JUnit and exits with its outcome.
 */
package net.calsazo.AlHussaryMujawed;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ActivityReflector;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric (not a test: the name keeps Surefire away). Prints each screen as
 * text, writes a PNG where the machine can draw one, and takes commands typed on stdin or given as
 * -Dcommands="tap x;back;quit". Robolectric runs no service: this class does the host's part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppRunner.Binds.class, AppRunner.Dialogs.class})
public class AppRunner {

    // Printed at start and for any unknown verb; it should list the verbs that command handles.
    static final String HELP = "commands: tap <id|text>[#n], longtap <id|text>[#n], ctx <title>, menu <id|title|home>,"
            + " dialog <text>, grant, deny, back, wait <ms>, show, quit";
    // Milliseconds each step sleeps in real time and also advances the main looper clock by; wait
    // and settle proceed in these slices.
    static final long STEP = 20;
    // Extra key read for the permission names of a request intent, and written back with the
    // results in answer.
    static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    public static void main(String[] args) {
        // Real drawing (for the PNGs) needs Robolectric's native library, which exists for x86-64.
        String arch = System.getProperty("os.arch");
        // An explicit -Drobolectric.graphicsMode always wins. On other architectures Robolectric's
        // default mode applies, and png draws only under NATIVE.
        if (System.getProperty("robolectric.graphicsMode") == null && (arch.equals("amd64") || arch.equals("x86_64"))) {
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        }
        org.junit.runner.Result result = new JUnitCore().run(AppRunner.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit status is 0 only when the test passed, that is, no command crashed and no assertion
        // failed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    // Services the runner created, by class name, and the binders they gave (one onBind per intent).
    static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    // Keyed by FilterComparison, so intents equal in action, data, type, component and categories
    // share one binder; extras do not count.
    static final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();

    /** Robolectric hands a connection only a binder registered in advance: create the service on its first bind. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Binds extends ShadowContextImpl {
        @Implementation
        protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
            // service() creates and caches the service on first use. Null means the intent
            // resolves outside the app or to no loadable class, and the bind fails.
            final ServiceController<? extends Service> service = service(intent);
            if (service == null) {
                return false;
            }
            Intent.FilterComparison key = new Intent.FilterComparison(intent);
            // onBind runs once per distinct intent, and later equal binds reuse the stored binder,
            // even a null one.
            if (!binders.containsKey(key)) {
                say("(service " + service.get().getClass().getSimpleName() + " bound: " + intent.getAction() + ")");
                binders.put(key, service.get().onBind(intent));
            }
            final IBinder binder = binders.get(key);
            final ComponentName name = new ComponentName(service.get(), service.get().getClass());
            // The connection is called later from the main looper, not inside bindService, so a
            // bind answers asynchronously. A null binder gives onNullBinding.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (binder != null) {
                    connection.onServiceConnected(name, binder);
                } else {
                    connection.onNullBinding(name);
                }
            });
            return true;
        }
    }

    /**
     * Robolectric's removeDialog forgets a managed dialog; Android also dismisses it. Robolectric's showDialog
     * prepares a dialog only when it creates it; Android prepares it on every show.
     */
    @Implements(Activity.class)
    public static class Dialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle bundle) {
            Dialog dialog = getDialogById(id);
            // With no bundle, the one-argument onPrepareDialog runs. A dialog not created yet is
            // left to super, which creates and prepares it.
            if (dialog != null && bundle == null) {
                reflector(ActivityReflector.class, realActivity).onPrepareDialog(id, dialog);
            } else if (dialog != null) {
                reflector(ActivityReflector.class, realActivity).onPrepareDialog(id, dialog, bundle);
            }
            return super.showDialog(id, bundle);
        }

        @Implementation
        protected void removeDialog(int id) {
            // The dismiss happens before super forgets the dialog, because afterwards
            // getDialogById can no longer find it.
            if (getDialogById(id) != null) {
                getDialogById(id).dismiss();
            }
            super.removeDialog(id);
        }
    }

    // An explicit component always wins; otherwise the package manager resolves the intent as an
    // activity or a service, and the result is null when nothing matches.
    static ComponentName component(Intent intent, boolean activity) {
        Application app = RuntimeEnvironment.getApplication();
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        ResolveInfo info = activity ? app.getPackageManager().resolveActivity(intent, 0)
                : app.getPackageManager().resolveService(intent, 0);
        if (info == null) {
            return null;
        }
        return activity ? new ComponentName(info.activityInfo.packageName, info.activityInfo.name)
                : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    static ServiceController<? extends Service> service(Intent intent) {
        ComponentName name = component(intent, false);
        // Services of other packages are never run; they are reported and the caller gets null.
        if (name == null || !name.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            say("(service outside the app: " + intent + ")");
            return null;
        }
        // Keyed by class name, so every intent to the same service reaches one instance until step
        // stops it.
        ServiceController<? extends Service> service = services.get(name.getClassName());
        if (service == null) {
            try {
                // create() runs onCreate now with this intent; starts and binds arrive later
                // through step and Binds.
                service = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                say("(no class " + name.getClassName() + ")");
                return null;
            }
            services.put(name.getClassName(), service);
        }
        return service;
    }

    static void say(String line) {
        System.out.println(line);
    }

    final Application app = RuntimeEnvironment.getApplication();
    // Bottom first; the last entry is the top activity that commands and show use, and run's loop
    // ends when the list empties.
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    // Built by the last longtap; ctx chooses from it and then clears it.
    ContextMenuBuilder contextMenu;
    // Incremented for each onStartCommand, so every start gets a new id.
    int startId;
    // Number of toasts already seen, so show reports only a newer one.
    int toasts;
    // Numbers the PNG files; in non-native mode it only ensures the note prints once.
    int shots;
    // Set by any throwable from a command. The session goes on, but run fails at the end.
    boolean crashed;
    // What the app asked the system and waits for (a permission request or the write-settings screen), and who asked.
    Intent asked;
    Activity asker;
    // Last default sound uri printed per type. On the first show a type prints only if its uri is
    // not null, since the map starts empty.
    final Map<Integer, Uri> sounds = new HashMap<>();

    @Test
    public void run() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Assert.assertNotNull("no MAIN/LAUNCHER activity in the manifest", launch);
        // Robolectric's MediaPlayer plays only sources it was told about: each plays as 60 s of audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
        allowWriteSettings(false); // as on a fresh install
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a device's shared storage
        say("start " + launch.getComponent().getShortClassName() + "   (" + HELP + ")");
        launch(launch);
        settle();
        show();
        String script = System.getProperty("commands", "");
        // A -Dcommands script, split at semicolons, replaces stdin. When the script runs out the
        // session quits as if quit were typed.
        Iterator<String> commands = script.trim().isEmpty() ? null : Arrays.asList(script.split(";")).iterator();
        BufferedReader in = commands == null ? new BufferedReader(new InputStreamReader(System.in)) : null;
        // The loop also stops once every activity has finished, i.e. the app closed itself.
        while (!stack.isEmpty()) {
            String line;
            if (commands != null) {
                line = commands.hasNext() ? commands.next().trim() : "quit";
                say("> " + line);
            } else {
                System.out.print("> ");
                System.out.flush();
                line = in.readLine();
                // End of stdin ends the session like quit.
                if (line == null) {
                    break;
                }
                line = line.trim();
            }
            if (line.isEmpty()) {
                continue;
            }
            if (line.equals("quit")) {
                break;
            }
            try {
                // show runs only when the command asks for it and an activity remains to print.
                if (command(line) && !stack.isEmpty()) {
                    show();
                }
            } catch (Throwable t) {
                crashed = true;
                say("CRASH in '" + line + "':");
                t.printStackTrace(System.out);
            }
        }
        say(stack.isEmpty() ? "(the app closed)" : "bye");
        // Fails the test, and so main exits with 1, when any command crashed.
        Assert.assertFalse("the app crashed (see above)", crashed);
    }

    /** Runs one command; true when the screen is to be printed again. */
    boolean command(String line) throws Exception {
        // The verb is the first word. The rest, with one pair of enclosing double quotes removed,
        // is the argument, e.g. tap "Play all" gives Play all.
        String[] parts = line.split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1].trim().replaceAll("^\"(.*)\"$", "$1") : "";
        Activity activity = top();
        switch (parts[0]) {
            case "tap":
            // dialog behaves exactly like tap, since find already searches the showing dialog
            // first.
            case "dialog":
                View view = find(arg);
                if (view == null) {
                    say("no view '" + arg + "'");
                    return false;
                }
                tap(view);
                break;
            case "longtap":
                View target = find(arg);
                if (target == null) {
                    say("no view '" + arg + "'");
                    return false;
                }
                // The context menu is built from the view's listeners without being shown and is
                // then printed. ctx picks from it later, so no reprint is needed now.
                contextMenu = new ContextMenuBuilder(activity);
                target.createContextMenu(contextMenu);
                say(contextMenu.size() == 0 ? "(no context menu)" : "context menu:");
                printMenu(contextMenu, "  ");
                return false;
            case "ctx":
                MenuItem choice = contextMenu == null ? null : findItem(contextMenu, arg);
                if (choice == null) {
                    say("no context menu item '" + arg + "'");
                    return false;
                }
                contextMenu = null;
                // Sent as a context-menu selection, which Activity routes to
                // onContextItemSelected.
                activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, choice);
                break;
            case "menu":
                Toolbar toolbar = toolbar(activity.getWindow().getDecorView());
                // home or up taps the toolbar's navigation button, found by its content
                // description. If there is none, the word falls through to a normal menu lookup.
                if (toolbar != null && (arg.equals("home") || arg.equals("up"))) {
                    View up = find(String.valueOf(toolbar.getNavigationContentDescription()));
                    if (up != null) {
                        tap(up);
                        break;
                    }
                }
                Menu menu = optionsMenu(activity);
                MenuItem item = menu == null ? null : findItem(menu, arg);
                if (item == null) {
                    say("no menu item '" + arg + "'");
                    return false;
                }
                // With a toolbar the item is performed through its menu; without one,
                // Robolectric's shadow clicks the activity's options menu item.
                if (toolbar != null) {
                    menu.performIdentifierAction(item.getItemId(), 0);
                } else {
                    shadowOf(activity).clickMenuItem(item.getItemId());
                }
                break;
            case "back":
                Dialog dialog = dialog();
                // Back goes to the top showing dialog if there is one, otherwise to the activity.
                if (dialog != null) {
                    dialog.onBackPressed();
                } else {
                    activity.onBackPressed();
                }
                break;
            case "grant":
            case "deny":
                // Only a request that step recorded can be answered.
                if (asked == null) {
                    say("nothing is asked");
                    return false;
                }
                answer(parts[0].equals("grant"));
                break;
            case "wait":
                // wait steps in STEP slices until the real time has passed, running services and
                // activities meanwhile. A non-numeric argument throws and counts as a crash.
                long end = System.currentTimeMillis() + Long.parseLong(arg);
                while (System.currentTimeMillis() < end) {
                    step();
                }
                break;
            case "show":
                return true;
            default:
                say(HELP);
                return false;
        }
        // Every command that acted lets the app settle before the screen is printed.
        settle();
        return true;
    }

    Activity top() {
        // Expects a non-empty stack; run's loop checks this before each command.
        return stack.get(stack.size() - 1).get();
    }

    /** The top dialog that is showing, or null. */
    static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches newest first and skips dialogs that were shown but are now hidden or dismissed.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** A view by id name, text or description, in the dialog when one shows, else on the screen; "key#n" takes the n-th match. */
    View find(String key) {
        int nth = 0;
        // Only a trailing # followed by digits selects a match index, e.g. Play#1 is the second
        // match, while Play# stays the key as written.
        if (key.matches(".+#\\d+")) {
            nth = Integer.parseInt(key.substring(key.lastIndexOf('#') + 1));
            key = key.substring(0, key.lastIndexOf('#'));
        }
        if (key.isEmpty()) {
            return null;
        }
        Dialog dialog = dialog();
        List<View> found = new ArrayList<>();
        // Only the dialog is searched when one shows, so the screen behind it cannot be tapped.
        collect(dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView(), key, found);
        return found.size() > nth ? found.get(nth) : null;
    }

    static void collect(View view, String key, List<View> found) {
        // Views that are not VISIBLE are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? String.valueOf(((TextView) view).getText()) : null;
        // Id name, text and content description are compared ignoring case, and any one of them
        // can match. Matches are collected depth first, which is the order the #n index counts.
        if (key.equalsIgnoreCase(idName(view.getId())) || key.equalsIgnoreCase(text)
                || key.equalsIgnoreCase(String.valueOf(view.getContentDescription()))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), key, found);
            }
        }
    }

    /** Clicks the view or its nearest clickable parent; a list row is clicked through its list. */
    static void tap(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            // A row inside a list goes through performItemClick, so the list's item listener gets
            // the row's position and id.
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.isClickable()) {
                v.performClick();
                return;
            }
        }
        // With no clickable ancestor, the view's own performClick still runs.
        view.performClick();
    }

    /** Lets the app run: main looper, started services and activities, until quiet for 300 ms (5 s at most). */
    void settle() throws Exception {
        long now = System.currentTimeMillis();
        // The quiet window restarts each time a step moves something, and the 5 s cap ends
        // settling even if the app keeps moving.
        long quiet = now + 300;
        long cap = now + 5000;
        while (now < quiet && now < cap) {
            if (step()) {
                quiet = System.currentTimeMillis() + 300;
            }
            now = System.currentTimeMillis();
        }
    }

    /** One turn of the host, STEP ms of real and looper time; true when a service or activity moved. */
    boolean step() throws Exception {
        Thread.sleep(STEP);
        // Advances the looper clock by the same STEP as the real sleep, so both posted delays and
        // background threads get time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
        boolean moved = false;
        Intent intent;
        // Services started since the last step get onStartCommand in start order; those outside
        // the app are only reported.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            moved = true;
            ServiceController<? extends Service> service = service(intent);
            if (service != null) {
                say("(service " + service.get().getClass().getSimpleName() + " <- " + (intent.getAction() == null ? "start" : intent.getAction()) + ")");
                service.withIntent(intent).startCommand(0, ++startId);
            }
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ComponentName name = component(intent, false);
            ServiceController<? extends Service> service = name == null ? null : services.remove(name.getClassName());
            if (service != null) {
                moved = true;
                // Drops every stored binder of the stopped service, so a later bind calls onBind
                // on a fresh instance.
                binders.keySet().removeIf(key -> name.equals(key.getIntent().getComponent()));
                service.destroy();
            }
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            moved = true;
            // Permission requests and the write-settings screen are never launched. They are kept,
            // together with the activity that asked, until grant or deny.
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())
                    || Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(intent.getAction())) {
                asked = intent;
                asker = top();
                say("(the app asks for " + (intent.getAction().equals(Settings.ACTION_MANAGE_WRITE_SETTINGS) ? "WRITE_SETTINGS"
                        : String.join(", ", intent.getStringArrayExtra(PERMISSION_NAMES)))
                        + ": grant or deny answers)");
            } else {
                launch(intent);
            }
        }
        // Walks from the top down, so removing an entry does not shift the ones not yet visited.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing()) {
                moved = true;
                stack.remove(i);
                // After the removal, i equal to the new size means the finished activity was the
                // top one. It is paused, the one below restarts and resumes, and only then is the
                // finished one stopped. A lower entry is only destroyed.
                if (i == stack.size()) {
                    controller.pause();
                    if (!stack.isEmpty()) {
                        stack.get(stack.size() - 1).restart().resume();
                    }
                    controller.stop();
                }
                controller.destroy();
            }
        }
        // A final idle runs whatever the lifecycle calls above posted.
        shadowOf(Looper.getMainLooper()).idle();
        return moved;
    }

    void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED makes the app op refuse writing system settings and MODE_ALLOWED permits
        // it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Answers what the app asked last, as the system's permission dialog or its write-settings screen does. */
    void answer(boolean yes) {
        Intent request = asked;
        Activity from = asker;
        // Cleared first, so each request is answered once and a new one can be recorded while the
        // result is delivered.
        asked = null;
        asker = null;
        if (Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(request.getAction())) {
            allowWriteSettings(yes);
            // The write-settings screen always returns RESULT_CANCELED; only the app op changed
            // above carries the outcome.
            shadowOf(from).receiveResult(request, Activity.RESULT_CANCELED, null);
            return;
        }
        String[] permissions = request.getStringArrayExtra(PERMISSION_NAMES);
        int[] results = new int[permissions.length];
        // Every requested permission gets the same answer.
        Arrays.fill(results, yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (yes) {
            // Granted permissions are also recorded in the shadow application, so later permission
            // checks see them.
            shadowOf(app).grantPermissions(permissions);
        }
        // Through the activity's result path, which also ends its pending request, as the permission dialog's result does
        shadowOf(from).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(PERMISSION_NAMES, permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** Starts an activity of the app as the host would: singleTop and CLEAR_TOP reuse one below. */
    void launch(Intent intent) throws Exception {
        ComponentName name = component(intent, true);
        // Activities of other packages are reported and not started.
        if (name == null || !name.getPackageName().equals(app.getPackageName())) {
            say("(activity outside the app: " + intent + ")");
            return;
        }
        Class<? extends Activity> cls = Class.forName(name.getClassName()).asSubclass(Activity.class);
        ActivityInfo info = app.getPackageManager().getActivityInfo(name, 0);
        // Single top comes either from the manifest launch mode or from the intent flag.
        boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        int at = stack.size() - 1;
        // Finds the highest stack entry of the same class, or -1 when there is none.
        while (at >= 0 && stack.get(at).get().getClass() != cls) {
            at--;
        }
        // Only the top activity is resumed; those below it are stopped.
        boolean top = at >= 0 && at == stack.size() - 1;
        if (at >= 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            if (!top) {
                // The current top is resumed, so it is paused and stopped before being destroyed.
                // The other entries above the target are already stopped and are only destroyed.
                ActivityController<? extends Activity> above = stack.remove(stack.size() - 1);
                above.get().finish();
                above.pause().stop().destroy();
                while (stack.size() > at + 1) {
                    above = stack.remove(stack.size() - 1);
                    above.get().finish();
                    above.destroy();
                }
            }
            // A single-top target keeps its instance and receives the intent through onNewIntent;
            // if it was below the top, it also restarts.
            if (singleTop) {
                if (top) {
                    stack.get(at).pause().newIntent(intent).resume();
                } else {
                    stack.get(at).newIntent(intent).restart().resume();
                }
                return;
            }
            // Otherwise the old instance is finished and replaced by a fresh one built from the
            // intent.
            ActivityController<? extends Activity> old = stack.remove(at);
            old.get().finish();
            if (top) {
                old.pause().stop();
            }
            old.destroy();
            stack.add(Robolectric.buildActivity(cls, intent).setup());
            return;
        } else if (top && singleTop) {
            stack.get(at).pause().newIntent(intent).resume();
            return;
        }
        // Standard launch: the old top pauses before the new activity is set up and stops after
        // it.
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) {
            below.pause();
        }
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        if (below != null) {
            below.stop();
        }
    }

    void show() {
        Activity activity = top();
        Toolbar toolbar = toolbar(activity.getWindow().getDecorView());
        // The title comes from the toolbar when the activity has one, else from the activity.
        CharSequence title = toolbar != null ? toolbar.getTitle() : activity.getTitle();
        say("== " + activity.getClass().getSimpleName() + " \"" + title + "\" (" + stack.size() + " on the stack)");
        // Only the content area is printed, not the decor around it.
        print(activity.findViewById(android.R.id.content), "  ");
        Menu menu = optionsMenu(activity);
        if (menu != null && menu.size() > 0) {
            say("  menu:");
            printMenu(menu, "    ");
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            say("  -- dialog --");
            print(dialog.getWindow().getDecorView().findViewById(android.R.id.content), "    ");
        }
        // Only the latest toast is printed, even if several appeared since the last show.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            say("  toast: \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
        String[] names = {"ringtone", "notification sound", "alarm sound"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // put returns the previous uri, so a line prints only when the default changed since
            // the last show.
            if (!Objects.equals(uri, sounds.put(types[i], uri))) {
                say("  default " + names[i] + ": " + soundTitle(uri) + " (" + uri + ")");
            }
        }
        png(activity, dialog);
    }

    String soundTitle(Uri uri) {
        // The title is read from the uri's media store row; a missing row or a failing query
        // prints ?.
        try (Cursor row = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.TITLE}, null, null, null)) {
            return row != null && row.moveToFirst() ? "\"" + row.getString(0) + "\"" : "?";
        } catch (RuntimeException e) {
            return "?";
        }
    }

    static void print(View view, String indent) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent);
        // Children of a RecyclerView or AdapterView are labelled with their adapter position,
        // which can differ from the child index.
        if (view.getParent() instanceof RecyclerView) {
            line.append("row ").append(((RecyclerView) view.getParent()).getChildAdapterPosition(view)).append(": ");
        } else if (view.getParent() instanceof AdapterView) {
            line.append("row ").append(((AdapterView<?>) view.getParent()).getPositionForView(view)).append(": ");
        }
        line.append(view.getClass().getSimpleName());
        if (!idName(view.getId()).isEmpty()) {
            line.append(" #").append(idName(view.getId()));
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        if (text != null && text.length() > 0) {
            line.append(" \"").append(shorten(text)).append('"');
        } else if (view.getContentDescription() != null) {
            line.append(" desc=\"").append(shorten(view.getContentDescription())).append('"');
        }
        if (view instanceof Checkable) {
            line.append(((Checkable) view).isChecked() ? " [x]" : " [ ]");
        }
        // Indeterminate bars are skipped, so value/max shows only for determinate ones.
        if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) {
            line.append(' ').append(((ProgressBar) view).getProgress()).append('/').append(((ProgressBar) view).getMax());
        }
        // [tap] and [longtap] show where those commands act, [current] marks activated views and
        // [off] marks disabled ones.
        line.append(view.isClickable() ? " [tap]" : "").append(view.isLongClickable() ? " [longtap]" : "")
                .append(view.isActivated() ? " [current]" : "").append(view.isEnabled() ? "" : " [off]");
        say(line.toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    static void printMenu(Menu menu, String indent) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Hidden items are left out together with their submenus.
            if (item.isVisible()) {
                say(indent + "#" + idName(item.getItemId()) + " \"" + item.getTitle() + "\""
                        + (item.isCheckable() ? (item.isChecked() ? " [x]" : " [ ]") : "") + (item.isEnabled() ? "" : " [off]"));
                if (item.hasSubMenu()) {
                    printMenu(item.getSubMenu(), indent + "  ");
                }
            }
        }
    }

    static MenuItem findItem(Menu menu, String key) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Returns the first match in menu order, searching depth first into submenus; hidden
            // items can match too.
            if (key.equalsIgnoreCase(idName(item.getItemId())) || key.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                return item;
            }
            MenuItem inner = item.hasSubMenu() ? findItem(item.getSubMenu(), key) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** The toolbar's menu (else the activity's), prepared as when its overflow opens. */
    static Menu optionsMenu(Activity activity) {
        Toolbar toolbar = toolbar(activity.getWindow().getDecorView());
        if (toolbar == null) {
            return shadowOf(activity).getOptionsMenu();
        }
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, toolbar.getMenu());
        return toolbar.getMenu();
    }

    static Toolbar toolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        // Searches depth first, and the first Toolbar in child order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Toolbar found = toolbar(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static String idName(int id) {
        if (id == View.NO_ID || id == 0) {
            return "";
        }
        if (id >>> 24 == 0) {
            return String.valueOf(id); // an id made in code, not a resource
        }
        try {
            android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
            // Framework ids get an android: prefix so they differ from app ids with the same entry
            // name.
            return ("android".equals(res.getResourcePackageName(id)) ? "android:" : "") + res.getResourceEntryName(id);
        } catch (RuntimeException e) {
            return String.valueOf(id);
        }
    }

    static String shorten(CharSequence text) {
        String s = text.toString().replace("\n", "\\n");
        // Newlines become \n so each view prints on one line. Text over 80 characters keeps 77 and
        // adds ..., 80 in total.
        return s.length() > 80 ? s.substring(0, 77) + "..." : s;
    }

    /** Draws the screen (and the dialog over it, centred) into build-dir/screens/NN-Activity.png. */
    void png(Activity activity, Dialog dialog) {
        // Only NATIVE mode can draw; otherwise the note prints once, while shots is still 0.
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
            if (shots++ == 0) {
                say("  (no PNG: Robolectric's legacy graphics draw nothing)");
            }
            return;
        }
        try {
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            root.draw(canvas);
            if (dialog != null) {
                View window = dialog.getWindow().getDecorView();
                // A translucent black wash dims the screen before the dialog is drawn centred over
                // it.
                canvas.drawColor(0x99000000);
                canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
            }
            // The folder comes from -Dscreens and defaults to target/screens. Numbers are
            // zero-padded to two digits, e.g. 03-SectionListActivity.png.
            File file = new File(System.getProperty("screens", "target/screens"),
                    String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            say("  (screen: " + file + ")");
        } catch (Throwable t) {
            say("  (no PNG: " + t + ")");
        }
    }
}
