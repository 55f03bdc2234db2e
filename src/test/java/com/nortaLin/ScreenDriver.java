package com.nortaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * What the screen tests share: a ScreenHost for the screen's services, the screen started (and
 * stopped after each test, so its receivers leave the process-wide LocalBroadcastManager), its
 * views, menus and dialogs, and a loopback web server started on first use.
 */
abstract class ScreenDriver<A extends AppCompatActivity> {
	private final Class<A> cls;
	ScreenHost host;
	ActivityController<A> controller;
	A screen;
	HttpServer server;
	final AtomicInteger requests = new AtomicInteger();

	ScreenDriver(Class<A> cls) {
		this.cls = cls;
	}

	@Before
	public void startHost() {
		host = new ScreenHost();
	}

	@After
	public void stopScreen() {
		if (controller != null && !screen.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		if (server != null) {
			server.stop(0);
		}
		DataSource.reset();
	}

	A start(Intent intent) throws Exception {
		controller = Robolectric.buildActivity(cls, intent).setup();
		screen = controller.get();
		loaded();
		return screen;
	}

	A start() throws Exception {
		return start(new Intent(Intent.ACTION_MAIN));
	}

	/** Starts the screen as the launcher would, through its launcher entry. */
	A startFromLauncher() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
		Intent launch = null;
		for (ResolveInfo entry : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
			if (entry.activityInfo.name.equals(cls.getName())) {
				launch = new Intent(launcher).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
			}
		}
		assertNotNull("no launcher entry", launch);
		return start(launch);
	}

	/** Turns the screen: a new one takes the old one's place. */
	void recreate() throws Exception {
		controller.recreate();
		screen = controller.get();
		loaded();
	}

	/** Holds back the screen's background tasks, which run one at a time, until counted down. */
	CountDownLatch holdTasks() {
		final CountDownLatch hold = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		return hold;
	}

	/** Waits until a started screen shows its list. */
	void loaded() throws Exception {
		host.settle();
	}

	/** What a tap lets happen before the test looks again. */
	void afterTap() throws Exception {
		host.idle();
	}

	View view(int id) {
		return screen.findViewById(id);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	RecyclerView list() {
		return (RecyclerView) view(R.id.recycler);
	}

	String rows() {
		return ScreenHost.rows(list());
	}

	AudioItem item(int row) {
		return ((TrackListAdapter) list().getAdapter()).getItem(row);
	}

	/** The player bar: title, times and the button shown (play or pause). */
	String bar() {
		return text(R.id.track_title) + " " + text(R.id.time_current) + "/" + text(R.id.time_total)
				+ (view(R.id.pause).getVisibility() == View.VISIBLE ? " [pause]" : " [play]");
	}

	void click(int id) throws Exception {
		view(id).performClick();
		afterTap();
	}

	void tap(int row) throws Exception {
		list().getChildAt(row).performClick();
		afterTap();
	}

	/** Moves the seek bar's thumb to the given time, as the user does. */
	void seekTo(int millis) {
		SeekBar seekBar = (SeekBar) view(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, millis, true);
		host.idle();
	}

	void menuClick(int id) {
		shadowOf(screen).clickMenuItem(id);
		host.idle();
	}

	/** The options menu of the screen's toolbar, created and prepared again. */
	Menu optionsMenu() {
		screen.invalidateOptionsMenu();
		host.idle();
		return ((Toolbar) view(R.id.action_bar)).getMenu();
	}

	/** Long-presses a row and returns the context menu that comes up. */
	ListView contextMenu(int row) {
		assertTrue(list().getChildAt(row).performLongClick());
		host.idle();
		return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	List<String> contextMenuTitles(int row) {
		ListAdapter entries = contextMenu(row).getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < entries.getCount(); i++) {
			titles.add(((MenuItem) entries.getItem(i)).getTitle().toString());
		}
		ShadowDialog.getLatestDialog().dismiss();
		return titles;
	}

	/** Long-presses a row and picks the entry with the given title. */
	void contextClick(int row, int titleResId) {
		ListView menu = contextMenu(row);
		String title = screen.getString(titleResId);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			MenuItem item = (MenuItem) menu.getAdapter().getItem(i);
			if (item.getTitle().toString().equals(title)) {
				assertEquals(row, item.getItemId());
				shadowOf(menu).performItemClick(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no entry " + title);
	}

	Dialog shownDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** Waits for the track-info dialog (after any progress dialog) and returns it. */
	Dialog awaitTrackInfo() throws Exception {
		host.await("track info", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return shownDialog();
	}

	/** The track-info dialog's sections that are shown, as "name: text" lines. */
	static String trackInfo(Dialog dialog) {
		StringBuilder info = new StringBuilder(((TextView) dialog.findViewById(R.id.title_text)).getText());
		String[] names = {"artist", "album", "year", "shoutcast", "description"};
		int[] ids = {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
		for (int i = 0; i < ids.length; i++) {
			TextView section = (TextView) dialog.findViewById(ids[i]);
			if (section.getVisibility() == View.VISIBLE) {
				info.append('\n').append(names[i]).append(": ").append(section.getText());
			}
		}
		return info.toString();
	}

	/** Closes the track-info dialog with its OK button. */
	void closeTrackInfo(Dialog info) {
		((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		assertFalse(info.isShowing());
	}

	/** Gives a bundled asset its tags, as the media retriever reads them. */
	void tagAsset(String path, String artist, String album, String year) throws IOException {
		AssetFileDescriptor asset = host.app.getAssets().openFd(path);
		final long offset = asset.getStartOffset();
		asset.close();
		// Robolectric's retriever tells files apart by descriptor; every opening of the asset
		// starts at the same offset in the app's package.
		DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
		DataSource source = DataSource.toDataSource("asset@" + offset);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	/** The loopback web server, started on first use. */
	HttpServer server() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		return server;
	}

	/** Where the server's paths are reached. */
	String site() throws IOException {
		return "http://127.0.0.1:" + server().getAddress().getPort();
	}

	/** Answers site() + path; the answer waits for release, after counting down received. */
	String serve(String path, final int status, final byte[] body, final CountDownLatch received, final CountDownLatch release) throws IOException {
		server().createContext(path, exchange -> {
			requests.incrementAndGet();
			received.countDown();
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		return site() + path;
	}

	String serve(String path, int status, String body) throws IOException {
		return serve(path, status, body.getBytes("UTF-8"), new CountDownLatch(1), new CountDownLatch(0));
	}
}
