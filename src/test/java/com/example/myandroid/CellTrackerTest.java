package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.view.Menu;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CellTrackerTest {
	private static final String GSM_HEADLINE = "id,source,mUTC,c_dt,PSC,LAC,CID,Cdma_Lat,Cdma_Lon,"
			+ "s_dt,gsmSignalStrength,gsmBitErrorRate,EvDo_dBm,EvDo_SNR,EvDo_ECIO,n_dt,NetworkType,"
			+ "g_dt,Provider,Phone_Lat,Phone_Lon,Phone_Alt,Accuracy,Speed,Bearing";
	private static final String CDMA_HEADLINE = "id,source,mUTC,c_dt,SID,NID,BID,Cdma_Lat,Cdma_Lon,"
			+ "s_dt,CDMA_dBm,CDMA_ECIO,EvDo_dBm,EvDo_SNR,EvDo_ECIO,n_dt,NetworkType,"
			+ "g_dt,Provider,Phone_Lat,Phone_Lon,Phone_Alt,Accuracy,Speed,Bearing";

	private static final int[] LINES = {R.id.txt_message_1, R.id.txt_message_2, R.id.txt_message_3,
			R.id.txt_message_4, R.id.txt_message_5};

	private ActivityController<CellTracker> mController;
	private CellTracker mActivity;
	private ShadowTelephonyManager mPhone;
	private ShadowLocationManager mLocations;

	// ---------------------------------------------------------------
	// driving the app
	// ---------------------------------------------------------------
	private void launch(int phoneType) {
		if (mController != null) {
			mController.pause().stop().destroy();
		}
		mController = Robolectric.buildActivity(CellTracker.class);
		mPhone = shadowOf((TelephonyManager) mController.get()
				.getSystemService(Context.TELEPHONY_SERVICE));
		mPhone.setPhoneType(phoneType);
		mActivity = mController.setup().get();
		mLocations = shadowOf((LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE));
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String line(int number) {
		return ((TextView) mActivity.findViewById(LINES[number - 1])).getText().toString();
	}

	private PhoneStateListener phone() {
		return mPhone.getListener();
	}

	private void gsmCell(int lac, int cid) {
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(lac, cid);
		mPhone.setCellLocation(cell);
	}

	private void cdmaCell(int bid, int latQuarterSeconds, int lonQuarterSeconds, int sid, int nid) {
		CdmaCellLocation cell = new CdmaCellLocation();
		cell.setCellLocationData(bid, latQuarterSeconds, lonQuarterSeconds, sid, nid);
		mPhone.setCellLocation(cell);
	}

	private void signal(CellSignalStrengthCdma cdma, CellSignalStrengthGsm gsm) {
		mPhone.setSignalStrength(new SignalStrength(cdma, gsm, new CellSignalStrengthWcdma(),
				new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(),
				new CellSignalStrengthNr()));
	}

	private void fix(String provider, double lat, double lon) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAltitude(120.5);
		location.setAccuracy(8.7f);
		location.setSpeed(1.23456f);
		location.setBearing(271.26f);
		location.setTime(System.currentTimeMillis());
		// the updates are asked for at most once a second
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		mLocations.simulateLocation(location);
		idle();
	}

	private void broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		idle();
	}

	private Menu menu() {
		return shadowOf(mActivity).getOptionsMenu();
	}

	private void choose(int itemId) {
		menu().performIdentifierAction(itemId, 0);
		idle();
	}

	private String title(int itemId) {
		return menu().findItem(itemId).getTitle().toString();
	}

	private static File[] csvFiles() {
		File[] files = new File(Environment.getExternalStorageDirectory(), "CellTracker").listFiles();
		Arrays.sort(files);
		return files;
	}

	private static List<String> csv() throws Exception {
		File[] files = csvFiles();
		return Files.readAllLines(files[files.length - 1].toPath());
	}

	private static String[] lastRow() throws Exception {
		List<String> rows = csv();
		return rows.get(rows.size() - 1).split(",", -1);
	}

	private List<String> requested(String provider) {
		List<String> requests = new ArrayList<String>();
		for (LocationRequest request : mLocations.getLocationRequests(provider)) {
			requests.add(request.getIntervalMillis() + " ms " + request.getMinUpdateDistanceMeters() + " m");
		}
		return requests;
	}

	private SharedPreferences settings() {
		return mActivity.getPreferences(Context.MODE_PRIVATE);
	}

	/** Waits for the clock's next second, as the file names count time in seconds. */
	private static void nextSecond() throws InterruptedException {
		long second = System.currentTimeMillis() / 1000;
		while (System.currentTimeMillis() / 1000 == second) {
			Thread.sleep(10);
		}
	}

	private static boolean logged(String start) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CellTracker")) {
			if (item.msg.startsWith(start)) {
				return true;
			}
		}
		return false;
	}

	private static boolean wakeLockHeld() {
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		return lock != null && lock.isHeld();
	}

	/** Runs what ends in Runtime.exit, with the exit caught, and gives its status. */
	private static int exitStatus(Runnable work) {
		final int[] status = {-1};
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit " + code);
			}
		});
		try {
			work.run();
			fail("no exit");
		} catch (SecurityException e) {
			// the process would end here
		} finally {
			System.setSecurityManager(previous);
		}
		return status[0];
	}

	// ---------------------------------------------------------------
	// job 1: start
	// ---------------------------------------------------------------
	@Test
	public void startShowsTheScreenAndOpensAFileWithThePhoneTypesHeadline() throws Exception {
		launch(TelephonyManager.PHONE_TYPE_GSM);
		assertEquals(1, csvFiles().length);
		assertTrue(csvFiles()[0].getName().matches("cell_data_\\d{8}_\\d{6}\\.csv"));
		assertEquals(Arrays.asList(GSM_HEADLINE), csv());
		for (int id : LINES) {
			assertTrue(mActivity.findViewById(id).isShown());
		}
		assertEquals("Waiting for cell, signal and position...", line(1));
		assertTrue(mActivity.findViewById(R.id.mapview) instanceof MapView);
		assertTrue(wakeLockHeld());
		assertEquals(2, mLocations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

		launch(TelephonyManager.PHONE_TYPE_CDMA);
		assertEquals(Arrays.asList(CDMA_HEADLINE), csv());
	}

	// ---------------------------------------------------------------
	// job 7: save
	// ---------------------------------------------------------------
	@Test
	public void saveClosesTheFileToastsItsPathAndRowsAndOpensANewOne() throws Exception {
		launch(TelephonyManager.PHONE_TYPE_GSM);
		gsmCell(1, 2);
		gsmCell(1, 3);
		File saved = csvFiles()[0];
		nextSecond();
		choose(mActivity.iSave);
		assertEquals("Saved: " + saved.getPath() + " with 2 lines", ShadowToast.getTextOfLatestToast());
		assertEquals(3, Files.readAllLines(saved.toPath()).size());
		assertEquals(GSM_HEADLINE, Files.readAllLines(saved.toPath()).get(0));
		assertEquals(2, csvFiles().length);
		assertEquals(Arrays.asList(GSM_HEADLINE), csv());
	}

	@Test
	public void saveWithNoOpenFileSaysSo() throws Exception {
		// a plain file where the folder should be: the file can't be opened
		assertTrue(new File(Environment.getExternalStorageDirectory(), "CellTracker").createNewFile());
		launch(TelephonyManager.PHONE_TYPE_GSM);
		choose(mActivity.iSave);
		assertEquals("No file to save?", ShadowToast.getTextOfLatestToast());
	}

	// ---------------------------------------------------------------
	// job 12: menu
	// ---------------------------------------------------------------
	@Test
	public void theMenuMarksFollowEachChoice() throws Exception {
		launch(TelephonyManager.PHONE_TYPE_GSM);
		assertEquals("Map View *", title(mActivity.iMapView));
		assertEquals("Satellite ", title(mActivity.iSatellite));
		choose(mActivity.iSatellite);
		assertEquals("Satellite *", title(mActivity.iSatellite));
		assertEquals("Map View ", title(mActivity.iMapView));
		choose(mActivity.iMapView);
		assertEquals("Map View *", title(mActivity.iMapView));
		assertEquals("Satellite ", title(mActivity.iSatellite));
	}
}
