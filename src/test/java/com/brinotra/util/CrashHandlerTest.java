/*
 * A Robolectric test of crash reports. An uncaught exception on a new thread leaves a report file
 * named Common.getCrashFile() in getFilesDir. A focus change on MainActivityV2 sends the report to
 * /app/logsystemerror. The file stays while the send fails and is deleted after a working server
 * accepts it.
 */
package com.brinotra.util;

import com.brinotra.Looping;
import com.brinotra.activity.MainActivityV2;
import com.brinotra.stub.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

	@Rule
	public final StubServer server = new StubServer();

	@Test
	public void aSavedReportIsSentOnFocusAndRemovedKeptWhileTheSendFails() throws Exception {
		Thread crash = new Thread(() -> {
			throw new IllegalStateException("crashed in a test");
		});
		crash.start();
		// join returns only after the thread has died and its uncaught exception has been handled,
		// so the file check comes after the report is written.
		crash.join();
		File report = new File(RuntimeEnvironment.getApplication().getFilesDir(), Common.getCrashFile());
		assertTrue(report.exists());

		// The server answers with an error: the report stays for the next focus change.
		server.route("/app/logsystemerror", p -> {
			throw new Exception("server error");
		});
		MainActivityV2 main = Robolectric.buildActivity(MainActivityV2.class).setup().get();
		main.onWindowFocusChanged(true);
		Looping.until(() -> server.requests.contains("/app/logsystemerror"));
		// The pause lets the failed reply be handled before the test checks that the file still
		// exists.
		Thread.sleep(300);
		assertTrue(report.exists());

		StubServer working = StubServer.start();
		// Pointing WebAPI.SERVER at a newly started server sends later requests there.
		System.setProperty(WebAPI.SERVER, working.url());
		Looping.until(() -> {
			// Each poll calls onWindowFocusChanged(false), so the send is retried until the file
			// is gone.
			main.onWindowFocusChanged(false);
			return !report.exists();
		});
		working.stop();
		// The first error the working server received holds the exception class and message from
		// the crash.
		assertTrue(working.errors.get(0).contains("IllegalStateException: crashed in a test"));
	}
}
