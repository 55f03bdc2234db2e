package com.nortaLin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
 * on a device: one instance per service, an IntentService working on its own thread. Media files open as two-minute tracks (Robolectric's MediaPlayer).
 */
final class ScreenHost {
	static final int TRACK_MILLIS = 125000;

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audio;
	final AudioCacheService cache;
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private final List<Intent> bindIntents = new ArrayList<Intent>();
	private int startId;

	ScreenHost() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		audio = (AudioService) create(AudioService.class);
		cache = (AudioCacheService) create(AudioCacheService.class);
		ShadowApplication shadowApp = shadowOf(app);
		// The intents the screens bind with: START and the cache's in onStart, PLAY when a track is
		// played while unbound (that one is started too).
		Intent bindAudio = new Intent("com.nortaLin.audio.action.START", null, app, AudioService.class);
		Intent bindPlay = new Intent("com.nortaLin.audio.action.PLAY", null, app, AudioService.class);
		Intent bindCache = new Intent(app, AudioCacheService.class);
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(bindAudio, bindAudio.getComponent(), audio.onBind(bindAudio));
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(bindPlay, bindPlay.getComponent(), audio.onBind(bindPlay));
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(), cache.onBind(bindCache));
		bindIntents.add(bindAudio);
		bindIntents.add(bindCache);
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
		// Robolectric lists a bound intent among the started ones; binding starts no command.
		for (Intent bind : bindIntents) {
			if (bind.filterEquals(intent)) {
				return;
			}
		}
		ComponentName component = intent.getComponent();
		ServiceController<? extends Service> controller = services.get(component.getClassName());
		if (controller == null) {
			try {
				controller = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class)).create();
			} catch (ClassNotFoundException e) {
				throw new AssertionError("no service " + component, e);
			}
			services.put(component.getClassName(), controller);
		}
		// An IntentService hands the intent to its own worker thread, as on a device.
		controller.get().onStartCommand(intent, 0, ++startId);
	}

	/** Lets background work (tasks, worker services) finish: idles for a third of a second. */
	void settle() throws InterruptedException {
		for (int i = 0; i < 30; i++) {
			idle();
			Thread.sleep(10);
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
