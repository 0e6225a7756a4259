/*
 * Robolectric tests that run CellTracker against shadow telephony, location, power and broadcast
 * services, then check its five screen lines, toasts, log, preferences and the CSV files it writes
 * under external storage. Each event helper hands a value to a shadow and then idles the main
 * looper, so the activity's reaction has finished before any assertion. The csv helpers always
 * read the newest file, judged by sorted name, and names carry the time to the second, so
 * nextSecond must run before any step that opens a second file. The two exit paths call
 * Runtime.exit, which exitStatus catches with a SecurityManager so that the test process survives.
 */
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
	/**
	 * Twenty-five columns for a GSM phone; lastRow indexes count from 0, so 5 is LAC, 6 is CID, 10
	 * is gsmSignalStrength, 16 is NetworkType, 18 is Provider and 24 is Bearing.
	 */
	private static final String GSM_HEADLINE = "id,source,mUTC,c_dt,PSC,LAC,CID,Cdma_Lat,Cdma_Lon,"
			+ "s_dt,gsmSignalStrength,gsmBitErrorRate,EvDo_dBm,EvDo_SNR,EvDo_ECIO,n_dt,NetworkType,"
			+ "g_dt,Provider,Phone_Lat,Phone_Lon,Phone_Alt,Accuracy,Speed,Bearing";
	/**
	 * Matches the GSM headline except in columns 4 to 6 (SID, NID, BID) and 10 to 11 (CDMA_dBm,
	 * CDMA_ECIO), so both headlines split into the same number of fields.
	 */
	private static final String CDMA_HEADLINE = "id,source,mUTC,c_dt,SID,NID,BID,Cdma_Lat,Cdma_Lon,"
			+ "s_dt,CDMA_dBm,CDMA_ECIO,EvDo_dBm,EvDo_SNR,EvDo_ECIO,n_dt,NetworkType,"
			+ "g_dt,Provider,Phone_Lat,Phone_Lon,Phone_Alt,Accuracy,Speed,Bearing";

	/**
	 * Screen order; line(n) maps n from 1 to 5 onto this 0-based array.
	 */
	private static final int[] LINES = {R.id.txt_message_1, R.id.txt_message_2, R.id.txt_message_3,
			R.id.txt_message_4, R.id.txt_message_5};

	/**
	 * Replaced by every launch and kept so the next launch can tear down the previous activity.
	 */
	private ActivityController<CellTracker> mController;
	private CellTracker mActivity;
	/**
	 * Cells and signal strengths set on this shadow reach the listener that CellTracker
	 * registered.
	 */
	private ShadowTelephonyManager mPhone;
	private ShadowLocationManager mLocations;

	// ---------------------------------------------------------------
	// driving the app
	// ---------------------------------------------------------------
	private void launch(int phoneType) {
		// Pausing, stopping and destroying the previous activity lets it close its file and
		// release its wake lock and listeners before a new instance starts.
		if (mController != null) {
			mController.pause().stop().destroy();
		}
		mController = Robolectric.buildActivity(CellTracker.class);
		// The activity object exists before setup, so the phone type can be set on its
		// TelephonyManager before onCreate reads it and picks a headline.
		mPhone = shadowOf((TelephonyManager) mController.get()
				.getSystemService(Context.TELEPHONY_SERVICE));
		mPhone.setPhoneType(phoneType);
		// setup runs create, start, resume and visible in one call.
		mActivity = mController.setup().get();
		mLocations = shadowOf((LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE));
		// Runs anything the activity posted during startup.
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String line(int number) {
		// Line numbers start at 1, so line(1) reads R.id.txt_message_1.
		return ((TextView) mActivity.findViewById(LINES[number - 1])).getText().toString();
	}

	private PhoneStateListener phone() {
		// Calling this listener directly stands in for events that the shadow itself does not
		// raise, such as data connection changes.
		return mPhone.getListener();
	}

	private void gsmCell(int lac, int cid) {
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(lac, cid);
		mPhone.setCellLocation(cell);
	}

	/**
	 * Latitude and longitude are in quarter seconds of arc, 14400 to the degree.
	 */
	private void cdmaCell(int bid, int latQuarterSeconds, int lonQuarterSeconds, int sid, int nid) {
		CdmaCellLocation cell = new CdmaCellLocation();
		cell.setCellLocationData(bid, latQuarterSeconds, lonQuarterSeconds, sid, nid);
		mPhone.setCellLocation(cell);
	}

	private void signal(CellSignalStrengthCdma cdma, CellSignalStrengthGsm gsm) {
		// Only the CDMA and GSM parts carry values; the other radio types keep their defaults.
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
		// Stamped after the clock has moved on, so the fix carries the elapsed time at which it is
		// delivered.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// Reaches every listener on that provider, which includes the MyLocationOverlay stub as
		// well as the activity.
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
		// Names hold the date and time, so a name sort puts the newest file last.
		Arrays.sort(files);
		return files;
	}

	private static List<String> csv() throws Exception {
		File[] files = csvFiles();
		// Reads the newest file, which is the one still open for writing.
		return Files.readAllLines(files[files.length - 1].toPath());
	}

	/** The given columns of the last row of the open file. */
	private static List<String> lastRow(int... columns) throws Exception {
		List<String> rows = csv();
		// The -1 limit keeps trailing empty fields, so column indexes stay aligned with the
		// headline.
		String[] row = rows.get(rows.size() - 1).split(",", -1);
		List<String> values = new ArrayList<String>();
		for (int column : columns) {
			values.add(row[column]);
		}
		return values;
	}

	private List<String> requested(String provider) {
		List<String> requests = new ArrayList<String>();
		for (LocationRequest request : mLocations.getLocationRequests(provider)) {
			// For example "1000 ms 2.0 m"; the float distance always prints with a decimal.
			requests.add(request.getIntervalMillis() + " ms " + request.getMinUpdateDistanceMeters() + " m");
		}
		return requests;
	}

	private SharedPreferences settings() {
		// These are the activity's own preferences, which a new CellTracker instance in the same
		// test reads back.
		return mActivity.getPreferences(Context.MODE_PRIVATE);
	}

	/** Waits for the clock's next second, as the file names count time in seconds. */
	private static void nextSecond() throws InterruptedException {
		long second = System.currentTimeMillis() / 1000;
		// Polls every 10 ms and so returns within about a second.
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
		// The most recent wake lock; false when none has been made.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		return lock != null && lock.isHeld();
	}

	/** Runs what ends in Runtime.exit, with the exit caught, and gives its status. */
	private static int exitStatus(Runnable work) {
		// Stays -1 when no exit was attempted.
		final int[] status = {-1};
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			// Allows every other check, including the setSecurityManager call in the finally
			// block.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				// Records the status, then throws so the work unwinds instead of ending the
				// process.
				status[0] = code;
				throw new SecurityException("exit " + code);
			}
		});
		try {
			work.run();
			// fail throws an AssertionError, not a SecurityException, so it escapes the catch
			// below.
			fail("no exit");
		} catch (SecurityException e) {
			// the process would end here
		} finally {
			System.setSecurityManager(previous);
		}
		return status[0];
	}

	// ---------------------------------------------------------------
	// start
	// ---------------------------------------------------------------
	@Test
	public void startShowsTheScreenAndOpensAFileWithThePhoneTypesHeadline() throws Exception {
		launch(TelephonyManager.PHONE_TYPE_GSM);
		assertEquals(1, csvFiles().length);
		// Eight date digits and six time digits, so two files opened within the same second would
		// share a name.
		assertTrue(csvFiles()[0].getName().matches("cell_data_\\d{8}_\\d{6}\\.csv"));
		assertEquals(Arrays.asList(GSM_HEADLINE), csv());
		for (int id : LINES) {
			assertTrue(mActivity.findViewById(id).isShown());
		}
		assertEquals("Waiting for cell, signal and position...", line(1));
		assertTrue(mActivity.findViewById(R.id.mapview) instanceof MapView);
		assertTrue(wakeLockHeld());
		// Two GPS listeners, one of them belonging to the MyLocationOverlay stub.
		assertEquals(2, mLocations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

		// Relaunching with another phone type opens a new file whose headline follows that type.
		launch(TelephonyManager.PHONE_TYPE_CDMA);
		assertEquals(Arrays.asList(CDMA_HEADLINE), csv());
	}

	// ---------------------------------------------------------------
	// cell tracking
	// ---------------------------------------------------------------
	@Test
	public void aCellChangeShowsTheIdInHexAndWritesARowWithSourceOne() throws Exception {
		launch(TelephonyManager.PHONE_TYPE_GSM);
		gsmCell(0x1234, 0xABCDE);
		// 0x1234 is 4660 and 0xABCDE is 703710; the CID repeats in hex, then come a mark and an
		// update count that starts at 0.
		assertEquals("GSM 0 : 4660 : 703710 (ABCDE) |  (0)", line(1));
		gsmCell(0x1235, 0xA);
		// 0xA shows as 0A; the mark flips from | to / and the count reaches 1.
		assertEquals("GSM 0 : 4661 : 10 (0A) /  (1)", line(1));
		List<String> rows = csv();
		// The headline plus one row per cell change; row ids start at 0 and cell rows carry source
		// 1.
		assertEquals(3, rows.size());
		assertTrue(rows.get(1).startsWith("0,1,"));
		assertEquals(Arrays.asList("1", "1"), lastRow(0, 1));
		assertEquals(Arrays.asList("4661", "10"), lastRow(5, 6));
	}

	@Test
	public void cdmaBaseStationPositionIsScaledToDegreesAndUnknownIsMinusOne() throws Exception {
		launch(TelephonyManager.PHONE_TYPE_CDMA);
		// 37.5 and -122.25 degrees in quarter seconds of arc
		cdmaCell(0x1F, 540000, -1760400, 4, 5);
		// SID 4 and NID 5 come first, then BID 31, which is 0x1F shown as 01F.
		assertEquals("CDMA 4 : 5 : 31 (01F) |  (0)", line(1));
		// 540000 / 14400 = 37.5 and -1760400 / 14400 = -122.25 degrees.
		assertEquals(Arrays.asList("4", "5", "31", "37.5", "-122.25"), lastRow(4, 5, 6, 7, 8));

		// Integer.MAX_VALUE in both coordinates marks the position unknown, which the row writes
		// as -1.
		cdmaCell(0x20, Integer.MAX_VALUE, Integer.MAX_VALUE, 4, 5);
		assertEquals(Arrays.asList("32", "-1", "-1"), lastRow(6, 7, 8));
	}

	// ---------------------------------------------------------------
	// signal tracking
	// ---------------------------------------------------------------
	@Test
	public void aSignalReportUpdatesLinesTwoAndThreeAndWritesARowWithSourceTwo() throws Exception {
		launch(TelephonyManager.PHONE_TYPE_CDMA);
		// The arguments are CDMA dBm -75, CDMA EcIo -90, EvDo dBm -80, EvDo EcIo -50 and EvDo SNR
		// 6.
		signal(new CellSignalStrengthCdma(-75, -90, -80, -50, 6), new CellSignalStrengthGsm());
		assertEquals("CDMA dBm -75 EcIo -9.0  |", line(2));
		assertEquals("EvDo dBm -80  SNR 6 UNKNOWN |", line(3));
		// The row keeps the raw values: -90 for CDMA_ECIO and -50 for EvDo_ECIO, with SNR 6 placed
		// before it.
		assertEquals(Arrays.asList("2", "-75", "-90", "-80", "6", "-50"),
				lastRow(1, 10, 11, 12, 13, 14));

		signal(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(-89, 3, 0));
		// RSSI -89 shows as ASU 12, which is (-89 + 113) / 2; the mark flips to /.
		assertEquals("GSM ASU 12  BER 3  /", line(2));
		// The headline plus one row for each of the two reports.
		assertEquals(3, csv().size());
	}

	// ---------------------------------------------------------------
	// data connection
	// ---------------------------------------------------------------
	@Test
	public void aDataConnectionChangeShowsTheNetworkTypeAndWritesARowWithSourceThree() throws Exception {
		launch(TelephonyManager.PHONE_TYPE_GSM);
		phone().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED,
				TelephonyManager.NETWORK_TYPE_LTE);
		// No signal has been reported yet, so the EvDo values show 0, followed by the name of the
		// network type.
		assertEquals("EvDo dBm 0  SNR 0 LTE |", line(3));
		// Source 3; column 15 (n_dt) is 0 on this first report.
		assertEquals(Arrays.asList("3", "0", "LTE"), lastRow(1, 15, 16));

		phone().onDataConnectionStateChanged(TelephonyManager.DATA_DISCONNECTED,
				TelephonyManager.NETWORK_TYPE_EDGE);
		// A disconnect still shows the reported type, and the mark flips.
		assertEquals("EvDo dBm 0  SNR 0 EDGE /", line(3));
		assertEquals(Arrays.asList("EDGE"), lastRow(16));
	}

	// ---------------------------------------------------------------
	// position
	// ---------------------------------------------------------------
	@Test
	public void fixesShowTheRoundedPositionAndWriteRowsWithSourceFourOrFive() throws Exception {
		launch(TelephonyManager.PHONE_TYPE_GSM);
		mLocations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		idle();
		// Enabling a provider is announced in a toast.
		assertEquals("network enabled", ShadowToast.getTextOfLatestToast());
		fix(LocationManager.NETWORK_PROVIDER, 38.0, -121.0);
		// A network fix shows no altitude.
		assertEquals("NETWORK 38.0 -121.0 /", line(4));
		// Accuracy 8.7 shows as 8, cut rather than rounded.
		assertEquals("sigma 8", line(5));
		// Source 5 for network fixes; the provider is written in lower case.
		assertEquals(Arrays.asList("5", "network", "38.0", "-121.0"), lastRow(1, 18, 19, 20));

		fix(LocationManager.GPS_PROVIDER, 37.42199994, -122.0840001);
		// Coordinates are rounded to three decimals, and a GPS fix adds the altitude.
		assertEquals("GPS 37.422 -122.084 120.5 -", line(4));
		// Speed and azimuth appear only for GPS: 1.23456 shows as 1.235 and 271.26 as 271.
		assertEquals("sigma 8 speed 1.235 azi 271", line(5));
		// The row keeps one decimal of the bearing (271.3) and writes accuracy as 8; GPS rows
		// carry source 4.
		assertEquals(Arrays.asList("4", "gps", "37.422", "-122.084", "120.5", "8", "1.235", "271.3"),
				lastRow(1, 18, 19, 20, 21, 22, 23, 24));

		mLocations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		idle();
		assertEquals("gps disabled", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aNetworkFixNeverReplacesGpsAndADisabledProviderResetsThePosition() throws Exception {
		launch(TelephonyManager.PHONE_TYPE_GSM);
		mLocations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		fix(LocationManager.GPS_PROVIDER, 37.422, -122.084);
		fix(LocationManager.NETWORK_PROVIDER, 38.0, -121.0);
		// The later network fix leaves the GPS position on screen, changing only the mark.
		assertEquals("GPS 37.422 -122.084 120.5 /", line(4));
		gsmCell(1, 2);
		// A cell row also carries the latest position, here still the GPS one.
		assertEquals(Arrays.asList("1", "gps", "37.422", "-122.084"), lastRow(1, 18, 19, 20));

		mLocations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		idle();
		gsmCell(1, 3);
		// After GPS is disabled, the position columns fall back to g_dt 0, provider none and
		// zeros.
		assertEquals(Arrays.asList("0", "none", "0.0", "0.0", "0.0", "0", "0.0", "0.0"),
				lastRow(17, 18, 19, 20, 21, 22, 23, 24));
	}

	// ---------------------------------------------------------------
	// map
	// ---------------------------------------------------------------
	@Test
	public void theMapGoesToTheFirstFixAndFollowsGpsOnlyWithAutoCenter() throws Exception {
		launch(TelephonyManager.PHONE_TYPE_GSM);
		MapView map = (MapView) mActivity.findViewById(R.id.mapview);
		// The stub MapView starts at zoom level 1.
		assertEquals(1, map.getZoomLevel());
		fix(LocationManager.GPS_PROVIDER, 37.422, -122.084);
		// The first fix sets zoom 13 and centres the map there; 37.422 times a million is
		// 37422000.
		assertEquals(13, map.getZoomLevel());
		assertEquals(37422000, map.getMapCenter().getLatitudeE6());
		assertEquals(-122084000, map.getMapCenter().getLongitudeE6());

		fix(LocationManager.GPS_PROVIDER, 37.5, -122.0);
		// With auto-centre on, each later GPS fix moves the centre.
		assertEquals(37500000, map.getMapCenter().getLatitudeE6());

		choose(mActivity.iDontCenter);
		fix(LocationManager.GPS_PROVIDER, 37.6, -122.1);
		// After iDontCenter, a new fix leaves the centre at 37.5.
		assertEquals(37500000, map.getMapCenter().getLatitudeE6());

		choose(mActivity.iSatellite);
		assertTrue(map.isSatellite());
		choose(mActivity.iMapView);
		assertFalse(map.isSatellite());
	}

	// ---------------------------------------------------------------
	// save
	// ---------------------------------------------------------------
	@Test
	public void saveClosesTheFileToastsItsPathAndRowsAndOpensANewOne() throws Exception {
		launch(TelephonyManager.PHONE_TYPE_GSM);
		gsmCell(1, 2);
		gsmCell(1, 3);
		// The only file before the save.
		File saved = csvFiles()[0];
		// The file opened by the save needs a name one second later than the old one.
		nextSecond();
		choose(mActivity.iSave);
		// The toast counts data rows (2), while the file holds 3 lines with its headline.
		assertEquals("Saved: " + saved.getPath() + " with 2 lines", ShadowToast.getTextOfLatestToast());
		assertEquals(3, Files.readAllLines(saved.toPath()).size());
		assertEquals(GSM_HEADLINE, Files.readAllLines(saved.toPath()).get(0));
		assertEquals(2, csvFiles().length);
		// The new file holds only its headline.
		assertEquals(Arrays.asList(GSM_HEADLINE), csv());
	}

	@Test
	public void saveWithNoOpenFileSaysSo() throws Exception {
		// a plain file where the folder should be: the file can't be opened
		assertTrue(new File(Environment.getExternalStorageDirectory(), "CellTracker").createNewFile());
		// The activity still starts when its folder is a plain file, just with no file open.
		launch(TelephonyManager.PHONE_TYPE_GSM);
		choose(mActivity.iSave);
		assertEquals("No file to save?", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void afterFiveThousandRowsANewFileOpensAndRowIdsGoOn() throws Exception {
		launch(TelephonyManager.PHONE_TYPE_GSM);
		// Rows with ids 0 to 4998 all stay in the first file.
		for (int i = 0; i < 4999; i++) {
			phone().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED,
					TelephonyManager.NETWORK_TYPE_LTE);
		}
		assertEquals(1, csvFiles().length);
		// The 5000th row triggers the next file, which needs a name from a later second.
		nextSecond();
		phone().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED,
				TelephonyManager.NETWORK_TYPE_LTE);
		File[] files = csvFiles();
		assertEquals(2, files.length);
		List<String> first = Files.readAllLines(files[0].toPath());
		// The headline plus 5000 rows; the last row is id 4999 from source 3, so the old file
		// takes that row before the switch.
		assertEquals(5001, first.size());
		assertTrue(first.get(5000).startsWith("4999,3,"));
		assertEquals(Arrays.asList(GSM_HEADLINE), csv());
		phone().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED,
				TelephonyManager.NETWORK_TYPE_LTE);
		// Ids go on across files, so the first row in the new file is 5000.
		assertEquals(Arrays.asList("5000"), lastRow(0));
	}

	// ---------------------------------------------------------------
	// settings
	// ---------------------------------------------------------------
	@Test
	public void stepAndTimeRequestUpdatesAgainAndAreKeptAcrossLaunches() throws Exception {
		launch(TelephonyManager.PHONE_TYPE_GSM);
		// Uses contains because the overlay stub also asks GPS for 0 ms and 0.0 m; the defaults
		// are 1000 ms and 2 m.
		assertTrue(requested(LocationManager.GPS_PROVIDER).contains("1000 ms 2.0 m"));
		choose(mActivity.iLargeStep);
		assertTrue(requested(LocationManager.GPS_PROVIDER).contains("1000 ms 20.0 m"));
		choose(mActivity.iLongTime);
		assertTrue(requested(LocationManager.GPS_PROVIDER).contains("10000 ms 20.0 m"));
		// A changed time or step asks both GPS and network again with the new pair.
		assertTrue(requested(LocationManager.NETWORK_PROVIDER).contains("10000 ms 20.0 m"));
		mController.pause();
		// The settings are written to preferences by the time pause returns.
		assertEquals(10000, settings().getInt("minTime", 0));
		assertEquals(20.0f, settings().getFloat("minDistance", 0), 0);
		mController.resume();

		// A fresh activity reads back the saved pair.
		launch(TelephonyManager.PHONE_TYPE_GSM);
		assertTrue(requested(LocationManager.GPS_PROVIDER).contains("10000 ms 20.0 m"));
		// Titles show the value, with * on the current choice.
		assertEquals("Large Step 20.0 m *", title(mActivity.iLargeStep));
		assertEquals("Long Time 10000 msec *", title(mActivity.iLongTime));
		choose(mActivity.iSmallStep);
		choose(mActivity.iShortTime);
		mController.pause().stop().destroy();
		// The small step and short time are saved again by the time the activity is paused and
		// destroyed.
		assertEquals(1000, settings().getInt("minTime", 0));
		assertEquals(2.0f, settings().getFloat("minDistance", 0), 0);
	}

	// ---------------------------------------------------------------
	// battery
	// ---------------------------------------------------------------
	private static Intent batteryChanged(int level, int scale) {
		// Voltage is in millivolts and temperature in tenths of a degree Celsius.
		return new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, scale)
				.putExtra(BatteryManager.EXTRA_VOLTAGE, 4123)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, 287)
				.putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
	}

	@Test
	public void batteryChangesAndPowerAreToasted() throws Exception {
		launch(TelephonyManager.PHONE_TYPE_GSM);
		broadcast(batteryChanged(45, 50));
		// 45 / 50 gives 90 %, 4123 mV gives 4.123 V and 287 gives 28.7 C.
		assertEquals("BATTERY_CHANGED BATTERY_CHANGED 90 % 4.123 V 28.7 C Li-ion",
				ShadowToast.getTextOfLatestToast());
		// A scale of 0 shows 0 % rather than failing on the division.
		broadcast(batteryChanged(45, 0));
		assertEquals("BATTERY_CHANGED BATTERY_CHANGED 0 % 4.123 V 28.7 C Li-ion",
				ShadowToast.getTextOfLatestToast());
		broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		assertEquals("POWER_CONNECTED", ShadowToast.getTextOfLatestToast());
		broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		assertEquals("POWER_DISCONNECTED", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lowBatteryShutsDownAndExitsAndBatteryOkayStartsTrackingAgain() throws Exception {
		launch(TelephonyManager.PHONE_TYPE_GSM);
		gsmCell(1, 2);
		choose(mActivity.iLargeStep);
		// Low battery ends in exit status 0, which is caught here.
		int status = exitStatus(new Runnable() {
			public void run() {
				broadcast(new Intent(Intent.ACTION_BATTERY_LOW));
			}
		});
		assertEquals(0, status);
		assertTrue(ShadowToast.showedToast("BATTERY_LOW"));
		assertTrue(ShadowToast.showedToast("Shutting down"));
		// Only the one cell row had been written when the file was closed.
		assertTrue(logged("Closed: " + csvFiles()[0].getPath() + " with 1 rows"));
		assertEquals(2, csv().size());
		// The large step chosen before the shutdown is saved.
		assertEquals(20.0f, settings().getFloat("minDistance", 0), 0);
		assertFalse(wakeLockHeld());
		// Shutdown releases the wake lock and every location listener.
		assertTrue(mLocations.getLocationUpdateListeners().isEmpty());

		// The activity is still alive and its battery receiver still registered, so BATTERY_OKAY
		// restarts tracking.
		broadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
		assertTrue(wakeLockHeld());
		assertEquals(2, mLocations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		gsmCell(1, 0xB);
		// 0xB shows as 11 (0B) once cell tracking is running again.
		assertTrue(line(1).startsWith("GSM 0 : 1 : 11 (0B)"));
	}

	// ---------------------------------------------------------------
	// pause, resume, destroy
	// ---------------------------------------------------------------
	@Test
	public void pauseStopsListeningWithTheFileOpenResumeStartsAgainDestroyCloses() throws Exception {
		launch(TelephonyManager.PHONE_TYPE_GSM);
		gsmCell(1, 2);
		mController.pause();
		// Pause releases the wake lock and removes the location listeners.
		assertFalse(wakeLockHeld());
		assertTrue(mLocations.getLocationUpdateListeners().isEmpty());
		gsmCell(1, 3);
		broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		assertFalse(ShadowToast.showedToast("POWER_CONNECTED"));
		// Neither the cell change nor the power broadcast during the pause produced a row or a
		// toast.
		assertEquals(2, csv().size());

		mController.resume();
		idle();
		assertTrue(wakeLockHeld());
		gsmCell(1, 4);
		// Resume keeps writing to the same open file.
		assertEquals(1, csvFiles().length);
		List<String> rows = csv();
		assertTrue(rows.get(1).startsWith("0,1,"));
		assertEquals(Arrays.asList("4"), lastRow(6));

		mController.pause().stop().destroy();
		// Cleared because this activity is already destroyed.
		mController = null;
		// Destroy closes the file and logs its data row count.
		assertTrue(logged("Closed: " + csvFiles()[0].getPath() + " with " + (rows.size() - 1) + " rows"));
	}

	// ---------------------------------------------------------------
	// exit
	// ---------------------------------------------------------------
	@Test
	public void exitClosesTheFileStopsEverythingSavesAndEndsTheProcess() throws Exception {
		launch(TelephonyManager.PHONE_TYPE_GSM);
		gsmCell(1, 2);
		gsmCell(1, 3);
		choose(mActivity.iLongTime);
		int status = exitStatus(new Runnable() {
			public void run() {
				choose(mActivity.iExit);
			}
		});
		assertEquals(0, status);
		// Exit closes the file with its two cell rows.
		assertTrue(logged("Closed: " + csvFiles()[0].getPath() + " with 2 rows"));
		assertEquals(3, csv().size());
		// The long time chosen before exit is saved.
		assertEquals(10000, settings().getInt("minTime", 0));
		assertFalse(wakeLockHeld());
		assertTrue(mLocations.getLocationUpdateListeners().isEmpty());
		gsmCell(1, 4);
		// After exit, a cell change writes nothing.
		assertEquals(3, csv().size());
	}

	// ---------------------------------------------------------------
	// menu
	// ---------------------------------------------------------------
	@Test
	public void theMenuMarksFollowEachChoice() throws Exception {
		launch(TelephonyManager.PHONE_TYPE_GSM);
		// Map view is chosen at start; an unchosen title ends in a space.
		assertEquals("Map View *", title(mActivity.iMapView));
		assertEquals("Satellite ", title(mActivity.iSatellite));
		choose(mActivity.iSatellite);
		assertEquals("Satellite *", title(mActivity.iSatellite));
		assertEquals("Map View ", title(mActivity.iMapView));
		choose(mActivity.iMapView);
		assertEquals("Map View *", title(mActivity.iMapView));
		assertEquals("Satellite ", title(mActivity.iSatellite));
	}

	// ---------------------------------------------------------------
	// every phone type: each row has as many columns as its headline
	// ---------------------------------------------------------------
	@Test
	public void eachRowHasAsManyColumnsAsItsHeadline() throws Exception {
		int[] types = {TelephonyManager.PHONE_TYPE_GSM, TelephonyManager.PHONE_TYPE_CDMA,
				TelephonyManager.PHONE_TYPE_NONE};
		for (int type : types) {
			launch(type);
			if (type == TelephonyManager.PHONE_TYPE_CDMA) {
				cdmaCell(1, 540000, -1760400, 2, 3);
			} else {
				gsmCell(1, 2);
			}
			// Both CDMA and GSM strengths are set, so every phone type has values to report.
			signal(new CellSignalStrengthCdma(-75, -90, -80, -50, 6), new CellSignalStrengthGsm(-89, 3, 0));
			phone().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED,
					TelephonyManager.NETWORK_TYPE_HSPAP);
			fix(LocationManager.GPS_PROVIDER, 37.422, -122.084);
			List<String> rows = csv();
			// The headline plus at least one row for each of the four events.
			assertTrue(rows.size() >= 5);
			// The -1 limit makes blank fields count as columns.
			int columns = rows.get(0).split(",", -1).length;
			for (String row : rows) {
				// The row itself is the failure message.
				assertEquals(row, columns, row.split(",", -1).length);
			}
		}
	}
}
