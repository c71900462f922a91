package com.bravemex.ghostsoundringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Runs the app's services in the screen tests as Android would, which Robolectric does not do by
 * itself: one instance of each service, made when first needed; bindService hands the connection
 * that service's own binder; every startService intent reaches the service's onStartCommand on the
 * main thread, and an IntentService does the work on its own thread.
 */
final class ServiceRunner {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> running =
            new LinkedHashMap<Class<?>, ServiceController<? extends Service>>();
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<Intent.FilterComparison>();
    private int startId;

    /**
     * A bindService call for cls with one of these actions (null: no action) connects to cls. The app
     * starts no service with these intents, so they are taken for binds only.
     */
    ServiceRunner bindable(Class<? extends Service> cls, String... actions) {
        Service service = get(cls);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, cls);
            bindIntents.add(new Intent.FilterComparison(intent));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    service.onBind(intent));
        }
        return this;
    }

    /** The running instance of a service. */
    <S extends Service> S get(Class<S> cls) {
        ServiceController<? extends Service> c = running.get(cls);
        if (c == null) {
            c = Robolectric.buildService(cls).create();
            running.put(cls, c);
        }
        return cls.cast(c.get());
    }

    /** Hands the services the intents started so far, without waiting for IntentService work. */
    void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric also lists the bindService calls among the started services.
            if (!bindIntents.contains(new Intent.FilterComparison(intent))) {
                try {
                    get(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                            .onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Delivers, and waits for the IntentServices' work and what it starts, until all is done. */
    void run() {
        do {
            deliver();
            for (ServiceController<? extends Service> c : running.values().toArray(new ServiceController<?>[0])) {
                if (c.get() instanceof IntentService) {
                    shadowOf((Looper) ReflectionHelpers.getField(c.get(), "mServiceLooper")).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /** Destroys the services, which also ends the IntentServices' threads. */
    void stop() {
        for (ServiceController<? extends Service> c : running.values()) {
            c.destroy();
        }
    }
}
