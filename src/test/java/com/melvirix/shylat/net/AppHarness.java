/*
 * Runs the app's screens and services inside one Robolectric process. The constructor starts
 * StandInServer, fixes every media source at 5 s, and registers bind results for AudioService's
 * START and PLAY intents and for AudioCacheService. Each service is created once and kept in
 * running. launch builds a screen through its manifest launcher entry and records its controller
 * for rotate and destroy. settle drives the app: it idles the main looper and passes each started
 * intent to deliver. deliver drops binds, runs IntentServices one-shot and hands other intents to
 * the shared running service.
 */
package com.melvirix.shylat.net;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.lang.reflect.Method;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays Android's part for the app in Robolectric: the stand-in server runs on 127.0.0.1:8765 (where the
 * track arrays point), binds connect to the running services, and started intents reach their services.
 */
final class AppHarness {
    final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadow = shadowOf(app);
    /**
     * One controller per service class, created on first use; binds and started intents both reach
     * that same instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Every screen launched here, in launch order; rotate and destroy search this list.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Increases with each delivered start, so every startCommand gets a distinct id.
     */
    private int startId;

    AppHarness() throws Exception {
        try {
            // Calls StandInServer's main reflectively with port 8765 and the stubs/media folder.
            // Anything main throws arrives wrapped in InvocationTargetException, and only a
            // BindException cause is ignored.
            Class.forName("StandInServer").getMethod("main", String[].class).invoke(null, (Object) new String[] {"8765", "stubs/media"});
        } catch (java.lang.reflect.InvocationTargetException e) {
            if (!(e.getCause() instanceof BindException)) throw e; // already serving
        }
        // The host's player knows no media: every source plays for 5 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                5000, 0));
        // Initialised before bindable below creates any service.
        ConnectivityChecker.init(app);
        // Both actions bind to the one AudioService instance that the first bindable call creates.
        for (String action : new String[] {"START", "PLAY"}) {
            bindable(new Intent("com.melvirix.shylat.net.audio.action." + action, null, app, AudioService.class));
        }
        // An intent without an action, the same shape deliver treats as a bind and drops.
        bindable(new Intent(app, AudioCacheService.class));
    }

    /** The five screens, as the parameters of the screen tests. */
    static Collection<Object[]> screens() {
        // Each row is one parameter set holding a single screen class.
        return Arrays.asList(new Object[][] {{Audio169437.class}, {Audio169440.class}, {Audio170415.class}, {Audio201050.class}, {Audio619198.class}});
    }

    /** Builds the row's context menu as the framework does and returns its first item that matches. */
    static MenuItem rowMenuItem(Activity activity, View row, Predicate<MenuItem> match) {
        // createContextMenu lets the row and its listeners fill the menu, as a long press would,
        // without showing anything.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (match.test(menu.getItem(i))) return menu.getItem(i);
        }
        throw new AssertionError("no such context menu item");
    }

    /** The titles of the rows a user sees, after the list lays itself out again. */
    static List<String> rowTitles(RecyclerView list) {
        // measure(0, 0) is UNSPECIFIED in both directions; the fixed 480 by 4000 layout then gives
        // room for many rows. Only children laid out in that space are read.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row must hold a TextView with id row_title, or this throws.
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return out;
    }

    private void bindable(Intent intent) {
        // Creates or reuses the service, then registers its onBind result so that a bindService
        // with an equal intent connects to it.
        Service service = service(intent.getComponent().getClassName());
        shadow.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** Starts the screen as the launcher does, through its MAIN/LAUNCHER entry in the manifest. */
    <T extends Activity> T launch(Class<T> screen) {
        // The package restriction limits the query to this app's activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(screen.getName())) {
                // Started only when the manifest lists the class as a launcher activity; setup
                // runs it through create, start, postCreate, resume and visible.
                ActivityController<T> controller = Robolectric.buildActivity(screen, main.setClassName(app, screen.getName())).setup();
                screens.add(controller);
                return controller.get();
            }
        }
        throw new AssertionError("no launcher entry for " + screen.getName());
    }

    /** Launches the screen and runs until its list shows at least the given number of rows. */
    <T extends Activity> T launch(Class<T> screen, int rows) throws Exception {
        T activity = launch(screen);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // settle also delivers started intents, so services the screen starts can fill the list
        // within the 10000 ms limit.
        if (!settle(() -> list.getChildCount() >= rows, 10000)) throw new AssertionError("fewer than " + rows + " rows");
        return activity;
    }

    /** Rotates the screen: Android saves its state, destroys it and creates it again from that state. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T rotate(T activity) {
        for (ActivityController<? extends Activity> c : screens) {
            // The old instance is found by identity; the new activity is taken from its controller
            // after recreate.
            if (c.get() == activity) return (T) c.recreate().get();
        }
        throw new AssertionError("not launched here");
    }

    <T extends Service> T service(Class<T> type) {
        // Class.cast throws when the stored service is not of the requested type.
        return type.cast(service(type.getName()));
    }

    private Service service(String className) {
        try {
            Class<? extends Service> type = Class.forName(className).asSubclass(Service.class);
            // The service is created and onCreate runs only on the first request per class; later
            // calls return the same instance.
            return running.computeIfAbsent(type, t -> Robolectric.buildService(type).create()).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Delivers started intents and runs the main looper until done() holds; false when time ran out. */
    boolean settle(BooleanSupplier done, long millis) throws Exception {
        // The deadline is in wall time, because the sleeps and background threads run in real
        // time.
        long end = System.currentTimeMillis() + millis;
        do {
            // The first idle runs posted work that may start services; the second runs what those
            // services posted, before done is checked.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i; (i = shadow.getNextStartedService()) != null; ) deliver(i);
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            // The short sleep gives worker threads, such as downloads, time to progress between
            // rounds.
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        // One last check after the deadline, so a condition met during the final sleep still
        // counts.
        return done.getAsBoolean();
    }

    private void deliver(Intent intent) throws Exception {
        // The started intent must carry an explicit component, or getComponent is null here.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // The host lists binds with the started services: the screens bind with these two intents.
        boolean bind = type == AudioService.class ? "com.melvirix.shylat.net.audio.action.START".equals(intent.getAction())
                : type == AudioCacheService.class && intent.getAction() == null;
        // E.g. an AudioService START intent or an action-less AudioCacheService intent is dropped
        // here, while a PLAY intent goes on as a start.
        if (bind) return;
        if (IntentService.class.isAssignableFrom(type)) {
            // Each IntentService intent gets a fresh service. Its onHandleIntent runs directly on
            // this thread, and the service is destroyed afterwards.
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            // onHandleIntent is protected, so it is reached through reflection with setAccessible.
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(controller.get(), intent);
            controller.destroy();
        } else {
            // Makes sure the service exists before its controller is read from running.
            service(type.getName());
            running.get(type).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Closes the screens (their receivers leave the process-wide broadcast manager), then the services. */
    void destroy() {
        // Screens pass through pause, stop and destroy in lifecycle order.
        for (ActivityController<? extends Activity> c : screens) c.pause().stop().destroy();
        for (ServiceController<? extends Service> c : running.values()) c.destroy();
    }
}
