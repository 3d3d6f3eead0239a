/*
 * pump() drives everything: it takes each intent Robolectric recorded as started and passes it to
 * start(). start() skips the intents the constructor recorded as bind-only. pump() then idles the
 * background loopers and the main looper, repeating until a round finds no work. service() creates
 * each class once, and the map shares that instance with bind(), start() and the tests. The
 * constructor's media and AsyncTask settings are static, so they apply to the whole test once a
 * host exists.
 */
package com.mivorio.dev702818.app766183;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part under Robolectric: runs the services the app starts, binds the ones it
 * binds, and runs looper and AsyncTask work until the app is idle. Every source plays 3 s.
 */
final class ServiceHost {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	private final List<Intent> bindOnly = new ArrayList<Intent>();
	private int startId;

	ServiceHost() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The START intent and the cache intent are only bound, and recording them lets start()
		// ignore the start entries Robolectric logs for these binds. The play-action bind is not
		// recorded, so a start with that intent still reaches onStartCommand.
		bindOnly.add(bind(new Intent("com.mivorio.dev702818.app766183.audio.action.START", null, app, AudioService.class)));
		bind(new Intent(service(AudioService.class).getActionPlay(), null, app, AudioService.class));
		bindOnly.add(bind(new Intent(app, AudioCacheService.class)));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		Service service = services.get(type);
		if (service == null) {
			// create() runs onCreate once; later calls return this same instance.
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return (T) service;
	}

	private Intent bind(Intent intent) {
		Service service = service(byName(intent));
		// A later bindService with an intent equal to this one connects to this instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, service.getClass()), service.onBind(intent));
		return intent;
	}

	/**
	 * Starts an intent's service as Android would; Robolectric lists bindings as starts too.
	 */
	void start(Intent intent) {
		for (Intent bound : bindOnly) {
			// filterEquals compares action, data, type, class and categories but not extras, so a
			// bound intent with different extras still matches.
			if (bound.filterEquals(intent)) {
				return;
			}
		}
		// startId counts up from 1 across all services.
		service(byName(intent)).onStartCommand(intent, 0, ++startId);
	}

	private static Class<? extends Service> byName(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * A web server on this machine that answers every request with this page.
	 */
	static HttpServer pageServer(final String page) throws IOException {
		// Port 0 lets the system pick a free port, which callers read back through getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	/**
	 * Collects the broadcasts with these actions from now on.
	 */
	List<Intent> listen(String... actions) {
		final List<Intent> received = new ArrayList<Intent>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// With the default category in the filter, broadcasts carrying it still match. They are
		// delivered only when the main looper runs, as in pump().
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}

	/**
	 * Delivers started services, worker-thread jobs and main-thread messages until none is left.
	 */
	void pump() {
		// Capped at 100 rounds so work that keeps reposting cannot hang a test. idle() runs only
		// tasks already due, so delayed timers wait until a test advances the clock.
		for (int round = 0; round < 100; round++) {
			boolean busy = false;
			for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
				start(intent);
				busy = true;
			}
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				// Background loopers do not mark the round busy; anything they post to the main
				// looper or start as a service is caught by the checks that follow.
				if (looper != Looper.getMainLooper()) {
					shadowOf(looper).idle();
				}
			}
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).idle();
				busy = true;
			}
			if (!busy) {
				return;
			}
		}
	}
}
