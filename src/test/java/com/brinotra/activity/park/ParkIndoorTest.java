package com.brinotra.activity.park;

import com.brinotra.Looping;
import com.brinotra.Screens;
import com.brinotra.activity.R;
import com.brinotra.stub.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/** The parking place in the mall's car park, on the indoor map: saving it, the parked car, leaving. */
@RunWith(RobolectricTestRunner.class)
public class ParkIndoorTest {

	@Rule
	public final StubServer server = new StubServer();

	@Test
	public void savingWithoutAChosenSpaceIsRefused() throws Exception {
		Screens.user("1");
		ParkListActivityV2 list = ParkTest.openList();
		list.findViewById(R.id.park_list_btn_save).performClick();
		ParkSaveMyIndoorLocActivity save = ParkTest.until(Screens.next(list), "B1停车场|");
		save.findViewById(R.id.btnsaveloc).performClick();
		Looping.until(() -> "车位保存失败，请重试!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, server.data.getJSONObject("parkLogs").getJSONArray("1001").length());
	}
}
