package com.velvotro.android.lcf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velvotro.android.AppTestSupport;
import com.velvotro.android.editorial.activities.PMActivity;
import com.velvotro.android.lcf.activities.PMLauncherActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import stubs.publisher.PublisherServer;

/**
 * The host of the app here: it plays Android's part, starting the app from its launcher under
 * Robolectric against the publisher's server of stubs/, moving time on so that alarms fire and
 * background threads finish, and printing what the dashboard shows. Run it with
 * {@code mvn -q -B test -Dtest=AppStart}: it starts the app twice on the same app data, the
 * first run through activation, the second from the splash.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	/** The activities that the host started, oldest first. */
	static final List<Activity> STARTED = new ArrayList<Activity>();
	/**
	 * Where the last launch began in STARTED; path() lists from here.
	 */
	private static int launchStart;

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PublisherServer server = AppTestSupport.startServer(app);
		try {
			// The second run sees the data the first stored, so both must run in one test.
			for (int run = 1; run <= 2; run++) {
				Activity shown = launch(30);
				System.out.println("== Run " + run + ": " + path() + "\n" + describe(shown));
			}
		} finally {
			server.stop();
		}
	}

	/**
	 * Starts PMLauncherActivity, and each activity it starts in turn, until one stays up: the
	 * dashboard with its content, or a dialog that waits for the user.
	 */
	public static Activity launch(int seconds) throws Exception {
		// The receiver shadow reads STARTED as well, so every access holds its lock.
		synchronized (STARTED) {
			launchStart = STARTED.size();
		}
		Application app = RuntimeEnvironment.getApplication();
		// Set only when none is, so a handler installed earlier stays.
		if (Thread.getDefaultUncaughtExceptionHandler() == null) {
			// Android's own last handler: it reports the crash (and would end the process).
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				public void uncaughtException(Thread t, Throwable e) {
					System.err.println("FATAL EXCEPTION: " + t.getName());
					e.printStackTrace();
				}
			});
		}
		// A fixed device id, the same on every run.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
		// Alarms then fire on their own once idle() moves the clock past their time.
		ShadowAlarmManager.setAutoSchedule(true);
		Activity current = start(Robolectric.buildActivity(PMLauncherActivity.class));
		// The limit is in wall time; with idle() sleeping 50 ms a step, that is at most about 600
		// steps.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			idle();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				// Each activity the current one starts takes its place, so the chain is followed
				// to where it stops.
				current = start(next);
			} else if (!current.isFinishing() && (hasContent(current) || waitsForUser())) {
				return current;
			}
		}
		// On timeout the last activity started is returned as it is, so callers must check what
		// they got.
		return current;
	}

	/**
	 * Starts the activity an intent names, as Android does: the intent reaches it parcelled.
	 */
	public static Activity start(Intent intent) throws Exception {
		// Only an intent that names its component works here; otherwise this throws.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return start(Robolectric.buildActivity(type, parcelled(intent)));
	}

	/** The intent as Android hands it on from one component to another: through a parcel. */
	static Intent parcelled(Intent intent) {
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		// Rewound so the intent is read from the start of what was written.
		parcel.setDataPosition(0);
		Intent delivered = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return delivered;
	}

	/** Starts the activity that the app asked for last, and lets it settle. */
	public static Activity startNext() throws Exception {
		// getNextStartedActivity takes the intent off the queue, so each is started once. This
		// throws if nothing was started.
		Activity started = start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		settle();
		return started;
	}

	/** Hands the result that a finished activity set to the activity that started it. */
	public static void returnResult(Activity finished, Activity caller, int requestCode) throws Exception {
		ShadowActivity done = shadowOf(finished);
		// Called by reflection since onActivityResult is protected.
		ReflectionHelpers.callInstanceMethod(Activity.class, caller, "onActivityResult",
				ReflectionHelpers.ClassParameter.from(int.class, requestCode),
				ReflectionHelpers.ClassParameter.from(int.class, done.getResultCode()),
				ReflectionHelpers.ClassParameter.from(Intent.class, done.getResultIntent()));
		settle();
	}

	/** Gives the app's threads and looper two seconds to finish what they started. */
	public static void settle() throws Exception {
		// 20 steps: two seconds of clock and about one second of real time for the threads.
		for (int i = 0; i < 20; i++) {
			idle();
		}
	}

	private static Activity start(ActivityController<? extends Activity> controller) {
		synchronized (STARTED) {
			// Recorded before setup, so the receiver shadow can find the activity if a broadcast
			// reaches it while it is being created.
			STARTED.add(controller.get());
		}
		return controller.setup().get();
	}

	/** Moves the clock on, runs what is due on the main looper and lets background threads work. */
	public static void idle() throws InterruptedException {
		// Delayed messages and alarms due within these 100 ms run now.
		ShadowSystemClock.advanceBy(Duration.ofMillis(100));
		shadowOf(Looper.getMainLooper()).idle();
		// The real sleep gives background threads time, as the shadow clock does not drive them.
		Thread.sleep(50);
	}

	/** Lets the main looper and background threads work, for up to ten seconds, until the condition holds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 100 steps, ten seconds of clock. It returns quietly when the condition still
		// fails, so callers assert afterwards.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			idle();
		}
	}

	/** The names of the activities started by the last launch, in order. */
	public static String path() {
		StringBuilder sb = new StringBuilder();
		synchronized (STARTED) {
			for (Activity a : STARTED.subList(launchStart, STARTED.size())) {
				sb.append(sb.length() > 0 ? " -> " : "").append(a.getClass().getSimpleName());
			}
		}
		return sb.toString();
	}

	private static boolean hasContent(Activity a) {
		View content = a.findViewById(R.id.content_layout);
		// An activity counts as showing content once its content layout has a child.
		return content instanceof ViewGroup && ((ViewGroup) content).getChildCount() > 0;
	}

	/** An alert, other than a progress dialog, is up. */
	public static boolean waitsForUser() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
	}

	/** The section tabs and the titles of the current list. */
	public static String describe(Activity a) {
		return a.getClass().getSimpleName() + "\n  tabs: " + texts(a.findViewById(R.id.tab_sections_layout), Button.class)
				+ "\n  list: " + titles(a.findViewById(R.id.content_layout));
	}

	/** The first view of the type under v showing the text, or, for "", the first of the type. */
	public static <T extends View> T find(View v, Class<T> type, String text) {
		// Depth first, v before its children. With a text, only TextViews and their subclasses
		// showing exactly that text match.
		if (type.isInstance(v) && (text.isEmpty() || (v instanceof TextView && ((TextView) v).getText().toString().equals(text)))) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static List<String> texts(View v, Class<? extends TextView> type) {
		List<String> out = new ArrayList<String>();
		if (type.isInstance(v)) {
			out.add(((TextView) v).getText().toString());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) v).getChildAt(i), type));
			}
		}
		return out;
	}

	/** The section headers (in brackets) and article titles of the lists under v. */
	public static List<String> titles(View v) {
		List<String> out = new ArrayList<String>();
		if (v instanceof ListView) {
			ListView list = (ListView) v;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				// Rows come from the adapter, so those off screen are listed too.
				View row = list.getAdapter().getView(i, null, list);
				TextView title = row.findViewById(R.id.article_title);
				TextView header = row.findViewById(R.id.header_text);
				// The title is checked first, so a row with both counts as an article.
				if (title != null) {
					out.add(title.getText().toString());
				} else if (header != null) {
					out.add("[" + header.getText() + "]");
				}
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(titles(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}

	/**
	 * Android hands a receiver that an activity registered that activity as its context;
	 * Robolectric hands it the sender's context, since its activities share one base context. This
	 * shadow, named in robolectric.properties, finds the activity that registered the receiver
	 * (the one it belongs to, or that holds it) among those the host started; it delivers nothing
	 * to a receiver that is no longer registered, and the intent through a parcel, as Android does.
	 */
	@Implements(BroadcastReceiver.class)
	public static class RegisteringContextShadow extends ShadowBroadcastReceiver {
		@RealObject
		private BroadcastReceiver self;

		@Override
		public void onReceive(Context sender, Intent intent, AtomicBoolean abort) {
			// Android drops a broadcast that reaches a receiver after it was unregistered.
			for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
				if (w.broadcastReceiver == self) {
					try {
						// Both the context and the intent are replaced before the receiver runs.
						super.onReceive(registrant(sender), parcelled(intent), abort);
					} catch (IllegalStateException e) {
						// Robolectric gives a receiver the result of its next ordered broadcast
						// when it queues it, so two queued at once share one: the receiver has run.
						if (!"Broadcast already finished".equals(e.getMessage())) {
							throw e;
						}
					}
					// Delivered once, even if the receiver is registered more than once.
					return;
				}
			}
		}

		private Context registrant(Context sender) {
			// A receiver declared inside an activity holds that activity in a this$ field; the
			// first such field that is a Context is taken.
			for (Field f : self.getClass().getDeclaredFields()) {
				if (f.getName().startsWith("this$") && Context.class.isAssignableFrom(f.getType())) {
					return (Context) ReflectionHelpers.getField(self, f.getName());
				}
			}
			// Otherwise the owner is the PMActivity that holds the receiver in its receivers list.
			synchronized (STARTED) {
				for (Activity a : STARTED) {
					if (a instanceof PMActivity && ((List<?>) ReflectionHelpers.getField(a, "receivers")).contains(self)) {
						return a;
					}
				}
			}
			// With no owner found, the receiver gets the sender's context as before.
			return sender;
		}
	}
}
