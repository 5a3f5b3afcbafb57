/*
 * Runs UpdateService once under Robolectric against an external update server named by system
 * properties, then prints each broadcast it sent.
 */
package com.sysalix.ota.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Start: hosts UpdateService against the update server at -Dota.url (see README). */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceHost {

	@Test
	public void run() throws Exception {
		// ota.apps is required and is split on ':' or ','; for example, a:1.0:7,b:2:8 gives two
		// triples of package, version and webshop id.
		UpdateServiceTest.setUp(System.getProperty("ota.url"),
				System.getProperty("ota.apps").split("[:,]"));
		Intent intent = new Intent();
		if (System.getProperty("ota.package") != null) {
			intent.putExtra("PackegeName", System.getProperty("ota.package"));
		}
		ServiceController<UpdateService> service = Robolectric
				.buildService(UpdateService.class, intent).create().startCommand(0, 0);
		UpdateServiceTest.runTasks();
		// The service is destroyed before printing so that the broadcast it sends on destroy is
		// listed too.
		service.destroy();
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			System.out.println("broadcast " + sent.getAction() + (sent.hasExtra("APK_URL")
					? " APK_URL=" + sent.getStringExtra("APK_URL") : ""));
		}
	}
}
