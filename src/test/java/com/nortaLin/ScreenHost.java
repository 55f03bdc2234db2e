package com.nortaLin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the system's part for a screen under Robolectric: its bindService calls reach the real
 * AudioService and AudioCacheService, and every service it (or they) start gets its intent, as
 * on a device. Media files open as two-minute tracks (Robolectric's MediaPlayer).
 */
final class ScreenHost {
	static final int TRACK_MILLIS = 125000;

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audio;
	final AudioCacheService cache;
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private int startId;

	ScreenHost() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		audio = (AudioService) create(AudioService.class);
		cache = (AudioCacheService) create(AudioCacheService.class);
		ShadowApplication shadowApp = shadowOf(app);
		// The intents the screens bind with: START in onStart, PLAY when a track is played unbound.
		for (String action : new String[]{"com.nortaLin.audio.action.START", "com.nortaLin.audio.action.PLAY"}) {
			Intent bind = new Intent(action, null, app, AudioService.class);
			shadowApp.setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), audio.onBind(bind));
		}
		Intent bindCache = new Intent(app, AudioCacheService.class);
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(), cache.onBind(bindCache));
	}

	private Service create(Class<? extends Service> cls) {
		ServiceController<? extends Service> controller = Robolectric.buildService(cls).create();
		services.put(cls.getName(), controller);
		return controller.get();
	}

	/** Runs the main looper and hands every started service its intent, until nothing is left. */
	void idle() {
		for (int round = 0; round < 100; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			deliver(intent);
		}
	}

	private void deliver(Intent intent) {
		ComponentName component = intent.getComponent();
		try {
			Class<? extends Service> cls = Class.forName(component.getClassName()).asSubclass(Service.class);
			if (IntentService.class.isAssignableFrom(cls)) {
				// A worker: a fresh instance handles the one intent, as its own thread would.
				ServiceController<? extends Service> worker = Robolectric.buildService(cls, intent).create();
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(worker.get(), intent);
				worker.destroy();
			} else {
				ServiceController<? extends Service> controller = services.get(cls.getName());
				if (controller == null) {
					controller = Robolectric.buildService(cls).create();
					services.put(cls.getName(), controller);
				}
				controller.get().onStartCommand(intent, 0, ++startId);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError("cannot run " + component, e);
		}
	}

	/** Idles (letting background tasks run) until the condition holds; fails after ten seconds. */
	void await(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000; i++) {
			idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out waiting for: " + what);
	}

	/** The rows the list shows: title, then " | description" and " [state]" where present. */
	static String rows(RecyclerView list) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			text.append(((TextView) row.findViewById(R.id.title_text)).getText());
			TextView description = (TextView) row.findViewById(R.id.description_text);
			if (description.getVisibility() == View.VISIBLE) {
				text.append(" | ").append(description.getText());
			}
			TextView state = (TextView) row.findViewById(R.id.track_state);
			if (state.getVisibility() == View.VISIBLE) {
				text.append(" [").append(state.getText()).append(']');
			}
			text.append('\n');
		}
		return text.toString();
	}
}
