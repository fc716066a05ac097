package com.melvirix.shylat.net;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.net.BindException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    AppHarness() throws Exception {
        try {
            Class.forName("StandInServer").getMethod("main", String[].class).invoke(null, (Object) new String[] {"8765", "stubs/media"});
        } catch (java.lang.reflect.InvocationTargetException e) {
            if (!(e.getCause() instanceof BindException)) throw e; // already serving
        }
        // The host's player knows no media: every source plays for 5 s, a live stream has no end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                String.valueOf(source).contains("/live") ? -1 : 5000, 0));
        ConnectivityChecker.init(app);
        for (String action : new String[] {"START", "PLAY"}) {
            bindable(new Intent("com.melvirix.shylat.net.audio.action." + action, null, app, AudioService.class));
        }
        bindable(new Intent(app, AudioCacheService.class));
    }

    private void bindable(Intent intent) {
        Service service = service(intent.getComponent().getClassName());
        shadow.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    <T extends Service> T service(Class<T> type) {
        return type.cast(service(type.getName()));
    }

    private Service service(String className) {
        try {
            Class<? extends Service> type = Class.forName(className).asSubclass(Service.class);
            return running.computeIfAbsent(type, t -> Robolectric.buildService(type).create()).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Delivers started intents and runs the main looper until done() holds; false when time ran out. */
    boolean settle(BooleanSupplier done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i; (i = shadow.getNextStartedService()) != null; ) deliver(i);
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return done.getAsBoolean();
    }

    private void deliver(Intent intent) throws Exception {
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        if (IntentService.class.isAssignableFrom(type)) {
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(controller.get(), intent);
            controller.destroy();
        } else {
            service(type.getName());
            running.get(type).withIntent(intent).startCommand(0, ++startId);
        }
    }

    void destroy() {
        for (ServiceController<? extends Service> c : running.values()) c.destroy();
    }
}
