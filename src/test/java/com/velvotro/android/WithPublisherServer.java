package com.velvotro.android;

import android.app.Application;

import com.velvotro.android.lcf.AppStart;
import com.velvotro.android.lcf.activities.core.PMDashBoardActivity;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import stubs.publisher.PublisherServer;

/**
 * The fixture the app's job tests share: the publisher's server serving a copy of the sample
 * content that a test may change, and the dashboard the app shows once launched.
 */
public abstract class WithPublisherServer {

	protected Application app;
	protected File content;
	protected PublisherServer server;
	protected PMDashBoardActivity dashboard;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Each test gets its own copy of the sample content, so one that edits ads or articles
		// leaves the other tests' content as it was.
		content = AppTestSupport.copyOfSampleContent();
		server = AppTestSupport.startServer(app, content);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Starts the app from its launcher and keeps the dashboard it shows. */
	protected void launch() throws Exception {
		// The launch waits at most thirty seconds. The cast fails if it stops on another activity,
		// such as one behind a dialog that waits for the user.
		dashboard = (PMDashBoardActivity) AppStart.launch(30);
	}
}
