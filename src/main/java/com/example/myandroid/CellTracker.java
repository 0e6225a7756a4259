/*
 * Records cell-radio, signal-strength, data-connection and location readings to a CSV file on
 * external storage, and shows them on five text lines over a map. Lifecycle callbacks drive it.
 * onCreate fetches system services, reads the phone type and opens the file. onResume restores the
 * location settings and calls startUp to register listeners, take the wake lock and enable the map
 * overlay; onPause and exitApp undo this through shutDown. Each listener callback updates shared
 * fields, stamps mTime, redraws its display lines and appends one row through writeRow. A battery
 * broadcast receiver logs power events and can end the process when the battery runs low.
 */
package com.example.myandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CellTracker extends MapActivity {
	// Debugging
	private static final String sAttention = "********************************************";
	private static final String LOG_TAG = "CellTracker";

	/**
	 * Every field in both makeHeadline and makeRow is joined with sep, so changing it changes the
	 * delimiter of the header and the data rows together.
	 */
	private static final String sep = ","; // comma
	private static final String qot = "";
	/**
	 * Base of each output name; setupFile appends an underscore, a yyyyMMdd_kkmmss timestamp and
	 * .csv.
	 */
	private static final String mCSVFilename = "cell_data";
	private static final String MESSAGEFILE = "messagefile.txt";

	// modes
	private static final boolean bEnableNetworkFlag = true; // use network positioning?
	/**
	 * When set, each display line ends with one mSpinner glyph picked by that line's update
	 * counter, so a changing glyph shows the line is still being refreshed.
	 */
	private static final boolean bSpinnerFlag = true; // animate the spinner?
	private static final boolean bVerboseFlag = false;  // excess logging?
	private static final boolean bWriteFlag = true; // write to the SD card?
	private static final boolean bAlwaysCenterFlag = true; // always center?
	/**
	 * Checked by the battery receiver: on ACTION_BATTERY_LOW the app shuts down and exits only
	 * while this is true.
	 */
	private static final boolean bExitOnLowBatteryFlag = true; // exit when battery too low?
	private static final boolean bBackgroundFlag = false; // run in background?

	// state
	private int mSdkVersionInt;
	private String mSdkVersionRelease;
	private static final int max_rows_per_file = 5000;
	/**
	 * Name of the file currently open, kept so closeFile, the Save toast and the logs can report
	 * it.
	 */
	private String outFilename;

	// Menu ids
	public final int iSave = Menu.FIRST;
	/**
	 * These ids are final with constant initializers, which makes them constant expressions;
	 * onOptionsItemSelected uses them as case labels, so they must stay that way.
	 */
	public final int iExit = Menu.FIRST + 1;
	public final int iMapView = Menu.FIRST + 2;
	public final int iSatellite = Menu.FIRST + 3;
	public final int iCenterView = Menu.FIRST + 4;
	public final int iDontCenter = Menu.FIRST + 5;
	public final int iSmallStep = Menu.FIRST + 6;
	public final int iLargeStep = Menu.FIRST + 7;
	public final int iShortTime = Menu.FIRST + 8;
	public final int iLongTime = Menu.FIRST + 9;

	// variables
	private TextView txtMessage1 = null;
	private TextView txtMessage2 = null;
	private TextView txtMessage3 = null;
	private TextView txtMessage4 = null;
	private TextView txtMessage5 = null;

	private String message_def = null;
	private String message = null;
	/**
	 * Starts at the short interval, but restoreState replaces it from preferences on every resume.
	 * The forward reference to shortMinTime is legal because it is a compile-time constant.
	 */
	private int minTime = shortMinTime;
	private static final int shortMinTime = 1000;
	private static final int longMinTime = 10000;
	/**
	 * Minimum movement in metres passed with minTime to requestLocationUpdates; the step menu
	 * items switch it between the small and large constants.
	 */
	private float minDistance = smallMinDistance;
	private static final float smallMinDistance = 2.0f;
	private static final float largeMinDistance = 20.0f;

	private ViewGroup vwgMainLayout = null;
	/**
	 * Indexed with counter & 0x3, so the array must keep exactly four entries; for example a count
	 * of 5 gives 5 & 3 = 1, the "/" glyph.
	 */
	private static final String[] mSpinner = new String[] {
			"|", "/", "-", "\\"};

	// Telephony state and data
	private TelephonyManager mTelephonyManager = null; // Telephony Manager
	/**
	 * Lets startUp and shutDown be called repeatedly without registering or unregistering
	 * mPhoneListener twice.
	 */
	private boolean bTelephonyListenerEnabled = false;

	private int mPhoneType = TelephonyManager.PHONE_TYPE_NONE;
	private String mNetworkOperator = qot;
	private String mNetworkOperatorName = qot;
	private String mSimOperator = qot;
	private String mSimOperatorName = qot;
	/**
	 * Set from the phone type in getPhoneInfo, then overwritten by SignalStrength.isGsm() on each
	 * signal update; it chooses which signal fields showLine2 displays.
	 */
	private boolean mGsmFlag = false;
	private int SID = 0;
	private int NID = 0;
	private int BID = 0;
	/**
	 * CDMA base station position in micro-degrees after onCellLocationChanged scales it, or -1
	 * when the station reports none; makeRow writes -1 as is and divides other values by 1E6.
	 */
	private int bsLat = 0;
	private int bsLon = 0;
	private int cdmaDbm = 0;
	private int cdmaEcio = 0;
	private int PSC = 0;
	private int LAC = 0;
	private int CID = 0;
	private int gsmSignalStrength = 0;
	private int gsmBitErrorRate = 0;
	private int evdoDbm  = 0;
	private int evdoEcio = 0;
	private int evdoSnr = 0;	
	private int mNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;	
	private int mConnectionState;

	// GPS and location state and data
	private LocationManager mLocationManager = null; // Location Manager
	/**
	 * Keeps requestLocationUpdates and removeUpdates paired across startUp, shutDown and
	 * setGPSParams, which all check and update it.
	 */
	private boolean mLocationManagerEnabled = false;

	private double mLatitude = 0.0; // latitude
	private double mLongitude = 0.0; // longitude
	private double mAltitude = 0.0; // altitude
	private float mAccuracy = 0.0f; // accuracy (sigma)
	private float mSpeed = 0.0f; // speed
	private float mBearing = 0.0f; // bearing
	/**
	 * Shared timestamp: each listener sets it to the current system time just before drawing and
	 * writing its row, so a row's mUTC column is the time of the callback that wrote it; setupFile
	 * also uses it to name the file.
	 */
	private long mTime    = 0; // system time
	private String mProvider = "none"; // provider

	/**
	 * Last update time per source, zero until that source first reports; makeRow subtracts each
	 * one from mTime to fill the c_dt, s_dt, n_dt and g_dt columns.
	 */
	private long cTime = 0; // cell time
	private long sTime = 0; // signal time
	private long nTime = 0; // network time
	private long gTime = 0; // gps time

	// Power Manager and Wake Lock to keep CPU running
	private PowerManager mPowerManager = null;
	private PowerManager.WakeLock wLock = null;
	/**
	 * The lock is acquired only in startUp and released only in shutDown; this flag keeps those
	 * calls strictly alternating.
	 */
	private boolean wakeLockEnabled  = false;

	// File
	private File fDir;
	/**
	 * When true, each accepted GPS fix and each phone-state row moves the map to mPoint; the Auto
	 * Center and Don't Center menu items toggle it.
	 */
	private boolean bCenterView = bAlwaysCenterFlag;
	/**
	 * Open CSV stream, or null when no file is open: the open failed, the file was closed, or a
	 * write failed. Every writer checks it, and onResume opens a new file while it is null.
	 */
	private FileOutputStream dataOut = null;

	/**
	 * row_id numbers every data row written since launch and is never reset; row_count counts rows
	 * in the current file and setupFile resets it.
	 */
	private int row_id = 0;
	private int row_count = 0;
	/**
	 * Per-source update counters used to pick spinner glyphs; gCount is also reset when a location
	 * provider is disabled.
	 */
	private int cCount = 0;
	private int sCount = 0;
	private int nCount = 0;
	private int gCount = 0;

    private MapView mapView = null;
    private MapController mController = null;
    private MyLocationOverlay mOverlay = null;
    private boolean bOverlayEnabled = false;
    
    /**
     * Last GPS fix in micro-degrees. After an accepted network fix it is null, so recentering
     * pauses in every listener until the next GPS fix.
     */
    private GeoPoint mPoint = null;
    /**
     * str1Saved keeps the last logged cell text so showLine1(false) can redraw it with a fresh row
     * count. str2Saved and str4Saved hold the second and fourth display lines until showLine3 and
     * showLine5 log them with their own line and clear them.
     */
    private String str1Saved = "";
    private String str2Saved = "";
    private String str4Saved = "";
    
    /**
     * Created only on Honeycomb or later; its single use in onOptionsItemSelected sits behind the
     * same version check, so on older platforms it stays null.
     */
    private Reflect mReflect = null;
    private SharedPreferences mPrefs;
    
	// ************************************
	// ONCREATE
	// ************************************
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Setup order matters. initialize finds the TextViews that every show method writes to,
		// and setupListeners fetches the TelephonyManager that getPhoneInfo reads. getPhoneInfo
		// sets mPhoneType before setupFile writes the header that depends on it.
		super.onCreate(savedInstanceState);
		logI(sAttention + " start");
		logD("in [onCreate()]... " + savedInstanceState);

		setContentView(R.layout.main);
		vwgMainLayout = (ViewGroup) findViewById(R.id.layout_main);		
        
		// Activity-private preferences that hold minTime and minDistance between runs, through
		// saveState and restoreState.
		mPrefs = getPreferences(MODE_PRIVATE);
		
		initialize();
		setupListeners();
		getPhoneInfo();
		setupMapView();

		// Both here and in onResume a file is opened only while dataOut is null, so the resume
		// that follows creation keeps appending to this file.
		if (bWriteFlag) {
			if (dataOut == null) {
				setupFile();
			}			
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mReflect = new Reflect();
		}
	}

	// *****************************************
	// MAPVIEW
	// *****************************************
	public boolean isRouteDisplayed() {
	    // MapActivity requires this answer; this map never shows a route.
	    return false;
	}
	public boolean isLocationDisplayed() {
	    return true;
	}
	/**
	 * Adds a MyLocationOverlay to the map but leaves it disabled; startUp enables it later through
	 * startMapView while bOverlayEnabled is false.
	 */
	private void setupMapView() {
		logD("in [setupMapView()]...");
		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
        mController = mapView.getController();
        mOverlay = new MyLocationOverlay(this, mapView);
        mapView.getOverlays().add(mOverlay);
	}
	/**
	 * Enables the overlay with a first-fix action and makes the map respond to touch; shutDown
	 * reverses both steps.
	 */
	private void startMapView() {
		logD("in [startMapView()]...");
		initOverlay(true);
        mapView.setEnabled(true);
        mapView.setClickable(true);        
	}
	/**
	 * The bOverlayEnabled check stops enableMyLocation from running twice. The first-fix runnable
	 * centers on the overlay's own location and zooms to 13 only below zoom 8, so zoom 3 becomes
	 * 13 while zoom 10 is left as it is.
	 */
	private void initOverlay(boolean runFirstFlag) {
		logD("in [initOverlay()]...");
		// setup with google overlay
		if (!bOverlayEnabled) {
	        mOverlay.enableMyLocation();
			bOverlayEnabled = true;        	
        }
		if (runFirstFlag) {
	        mOverlay.runOnFirstFix(new Runnable() {
            	public void run() { 
            		mController.animateTo(mOverlay.getMyLocation()); 
					if (mapView.getZoomLevel() < 8) {
						mController.setZoom(13);
					}
            	}
            });
        }      
	}

	// *****************************************
	// FILE
	// *****************************************
	private void setupFile() {
		// Opens a new timestamped CSV in a CellTracker folder on external storage and writes the
		// header; while a file is open it does nothing. If the open fails, dataOut stays null, no
		// header is written and later row writes are skipped.
		logD("in [setupFile()]...");
		if (dataOut == null) {
			mTime = System.currentTimeMillis();
			CharSequence inFormat = "yyyyMMdd_kkmmss";
			CharSequence outFormat = DateFormat.format(inFormat, mTime);

			outFilename = mCSVFilename + "_" + outFormat + ".csv";
			File sdCard = Environment.getExternalStorageDirectory();
			fDir = new File(sdCard.getAbsolutePath() + "/CellTracker");
			// mkdirs returns false when the folder already exists; if it cannot be created,
			// opening the stream throws and the catch leaves dataOut null.
			fDir.mkdirs();
			File file = new File(fDir, outFilename);

			try {
				dataOut = new FileOutputStream(file);
				logD("Opened: " + fDir + "/" + outFilename);
			} catch (IOException e) {
				dataOut = null;
				logE("File open failed: e " + e);
			}
			// Reset even when the open failed, so the count always refers to the newest file.
			row_count = 0;
			if (dataOut != null) {
				String str = makeHeadline();
				writeRowString(str);
			}
		}
	}
	/**
	 * Closes the stream and clears dataOut. If close throws, the failure is only logged and
	 * dataOut still holds the old stream.
	 */
	private void closeFile() {
		if (dataOut != null) {
			try {
				dataOut.close();
				logD("Closed: " + fDir + "/" + outFilename + " with " + row_count + " rows");
				dataOut = null;
			} catch (IOException e) {
				logE("File close failed: e " + e);
			}
		}
	}

	// *****************************************
	// LISTENERS
	// *****************************************
	private void setupListeners() {
		// setup the system services and the wake lock
		if (mTelephonyManager == null) {
			// Each service, and the wake lock below, is fetched only once; the null checks let
			// this run again without replacing objects that listeners are registered on.
			mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		}
		if (mLocationManager == null) {
			mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}
		if (mPowerManager == null) {
			mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		}
		if (wLock == null) {
			// SCREEN_DIM_WAKE_LOCK keeps the screen on but dimmed, and ACQUIRE_CAUSES_WAKEUP turns
			// it on when the lock is taken; the lock is only created here and is acquired in
			// startUp.
			wLock = mPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK 
					| PowerManager.ACQUIRE_CAUSES_WAKEUP, LOG_TAG);
		}
	}
	/**
	 * Reads the phone type and the operator codes and names once, at creation. mPhoneType decides
	 * which cell fields onCellLocationChanged fills and which columns makeHeadline and makeRow
	 * emit for the life of the activity.
	 */
	private void getPhoneInfo() {
		// telephony
		if (mTelephonyManager != null) {
			mPhoneType = mTelephonyManager.getPhoneType();
			mGsmFlag = (mPhoneType == TelephonyManager.PHONE_TYPE_GSM);

			mNetworkOperator = mTelephonyManager.getNetworkOperator();
			mNetworkOperatorName = mTelephonyManager.getNetworkOperatorName();
			logD("NetworkOperator " + mNetworkOperator + " NetworkOperatorName " + mNetworkOperatorName);
			
			mSimOperator = mTelephonyManager.getSimOperator();
			mSimOperatorName = mTelephonyManager.getSimOperatorName();
			logD("SimOperator " + mSimOperator + " SimOperatorName " + mSimOperatorName);

			mSdkVersionInt = android.os.Build.VERSION.SDK_INT;
			mSdkVersionRelease = android.os.Build.VERSION.RELEASE;
			logD("API " + mSdkVersionInt + " Android " + mSdkVersionRelease);
		}
	}

	// *****************************************
	// start lifecycle
	// *****************************************
	@Override
	public void onStart() {
		logD("in [onStart()]...");
		super.onStart();
	}

	// *****************************************
	// resume lifecycle
	// *****************************************
	@Override
	public void onResume() {
		// restoreState must run before startUp, so location updates are requested with the saved
		// values; for example a saved 10000 ms interval is used instead of the 1000 ms default.
		super.onResume();
		logD("in [onResume()]...");

		restoreState();

		if (bWriteFlag) {
			if (dataOut == null) {
				setupFile();
			}			
		}
		startUp();
		registerBatteryReceiver();
	}
	/**
	 * Registers for service, cell location, call, data connection and signal strength events,
	 * requests GPS and network location updates, acquires the wake lock and enables the overlay.
	 * Each step has its own flag, so a second call, such as from the battery-okay broadcast while
	 * already running, changes nothing.
	 */
	private void startUp() {
		// start it up
		if (mTelephonyManager != null) {
			if (!bTelephonyListenerEnabled) {
				mTelephonyManager.listen(mPhoneListener,
						PhoneStateListener.LISTEN_SERVICE_STATE
						| PhoneStateListener.LISTEN_CELL_LOCATION
						| PhoneStateListener.LISTEN_CALL_STATE
						| PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
						| PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
				bTelephonyListenerEnabled = true;				
			}
		}
		if (mLocationManager != null) {
			if (!mLocationManagerEnabled) {
				// Both providers deliver to the same listener, which decides in onLocationChanged
				// whether a network fix may replace the current position.
				mLocationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, minTime, minDistance,
						mLocationListener);
				if (bEnableNetworkFlag) {
					mLocationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, minTime, minDistance,
							mLocationListener);                    	
				}
				mLocationManagerEnabled = true;
			}
		}
		if (wLock != null) {
			if (!wakeLockEnabled) {
				wLock.acquire();
				wakeLockEnabled = true;
			}
		}
		if (mOverlay != null) {
			if (!bOverlayEnabled) {
				startMapView();				
			}
		}
	}
	/**
	 * Registers one receiver under five separate filters; the single unregisterReceiver in onPause
	 * removes all of them. ACTION_BATTERY_CHANGED is sticky, so the current battery state arrives
	 * right after registration, and each resume shows a battery toast.
	 */
	private void registerBatteryReceiver() {
		registerReceiver(mBatInfoReceiver,
                 new IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED));
		registerReceiver(mBatInfoReceiver,
                new IntentFilter(android.content.Intent.ACTION_BATTERY_LOW));
		registerReceiver(mBatInfoReceiver,
                new IntentFilter(android.content.Intent.ACTION_BATTERY_OKAY));
		registerReceiver(mBatInfoReceiver,
                new IntentFilter(android.content.Intent.ACTION_POWER_CONNECTED));
		registerReceiver(mBatInfoReceiver,
                new IntentFilter(android.content.Intent.ACTION_POWER_DISCONNECTED));
	}
	/**
	 * Persists only the two location-update settings; commit writes synchronously, so the values
	 * are stored before exitApp ends the process.
	 */
	private void saveState() {
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putInt("minTime", minTime);
		ed.putFloat("minDistance", minDistance);
		ed.commit();		
		logD("Saved Preferences: minTime " + minTime + " minDistance " + minDistance);
	}
	private void restoreState() {
		// Restore last preferences.
		minTime = mPrefs.getInt("minTime", shortMinTime);
		minDistance = mPrefs.getFloat("minDistance", smallMinDistance);		
		logD("Restored Preferences: minTime " + minTime + " minDistance " + minDistance);
	}

	// ******************************************
	// back button lifecycle (main activity)
	// ******************************************
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		logW("in [onBackPressed()]...");
	}

	// ******************************************
	// restart lifecycle
	// ******************************************
	@Override
	public void onRestart() {
		super.onRestart();
		logW("in [onRestart()]...");
	}

	// ******************************************
	// pause lifecycle
	// ******************************************
	@Override
	public void onPause() {
		// Stops listeners, location updates, the wake lock and the overlay while the activity is
		// not in front, but keeps the CSV open, so a resume keeps appending to the same file.
		super.onPause();
		logD("in [onPause()]...");
		shutDown();
		unregisterReceiver(mBatInfoReceiver);
		saveState();
	}	
	
	// ******************************************
	// stop lifecycle
	// ******************************************
	@Override
	public void onStop() {
		super.onStop();
		logW("in [onStop()]...");		
		// nothing
	}

	// *****************************************
	// destroy lifecycle
	// *****************************************
	@Override
	public void onDestroy() {
		// The file is closed here. shutDown and saveState repeat work already done in onPause, and
		// shutDown's flags make its second run do nothing.
		super.onDestroy();
		logW("in [onDestroy()]...");

		if (bWriteFlag) {
			if (dataOut != null) {
				closeFile();
			}
		}
		shutDown();
		saveState();
		logI(sAttention + " stop");
	}
	/**
	 * Mirror of startUp: each flag is cleared together with its unregister, remove, release or
	 * disable call, so the next startUp performs every step again.
	 */
	private void shutDown() {
		if (mTelephonyManager != null) {
			if (bTelephonyListenerEnabled) {
				bTelephonyListenerEnabled = false;
				mTelephonyManager
						.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
			}
		}
		if (mLocationManager != null) {
			if (mLocationManagerEnabled) {
				mLocationManagerEnabled = false;
				mLocationManager.removeUpdates(mLocationListener);
			}
		}
		if (wLock != null) {
			if (wakeLockEnabled) {
				wakeLockEnabled = false;
				wLock.release();
			}
		}
		if (mOverlay != null) {
			if (bOverlayEnabled) {
				// disable the overlay and the map view if enabled
				bOverlayEnabled = false;
	        	mOverlay.disableMyLocation();
                mapView.setEnabled(false);
                mapView.setClickable(false);
			}
		}
	}

	// ******************************************************
	// Display and output
	// ******************************************************
	private void showLine1(boolean logFlag) {
		// update phone type and first line of data
		String str1; 
		// With logFlag true it rebuilds the cell text from the current ids and saves it. With
		// false it reuses str1Saved and refreshes only the row count, so signal and location
		// updates keep the count current without touching the cell text.
		int SSID;
		SSID = 0;
		if (logFlag) {
			switch (mPhoneType) {
				case TelephonyManager.PHONE_TYPE_NONE : {
					str1 = "NONE phone has no radio";
					break;
				}
				case TelephonyManager.PHONE_TYPE_CDMA : {
					str1 = "CDMA " + SID + " : " + NID + " : " + BID;
					SSID = BID;
					break;
				}
				case TelephonyManager.PHONE_TYPE_GSM : {
					str1 = "GSM " + PSC + " : " + LAC + " : " + CID;
					SSID = CID;
					break;
				}
				case TelephonyManager.PHONE_TYPE_SIP : {
					str1 = "SID";
					break;
				}
				default: {
					str1 = "PhoneType " + mPhoneType;
					break;
				}
			}
			// Only one zero is prepended, so CID 31 gives 1F and then 01F, and 0 gives 00. A
			// negative id prints as eight hex digits, for example -1 as FFFFFFFF.
			String hexSSID = Integer.toHexString(SSID).toUpperCase();
	        if (hexSSID.length() < 4) {
	        	hexSSID = "0" + hexSSID;
	        }
	        str1 += " (" + hexSSID + ")";
			if (bSpinnerFlag) {
				str1 += " " + mSpinner[cCount & 0x3];
			}
			str1Saved = str1;
		}
		// The count shown is that of the current file, so it drops back to 0 after each rollover
		// or Save.
		str1 = str1Saved + "  (" + row_count + ")";
		txtMessage1.setText(str1);
		if (logFlag) {
			logD(str1);
		}
	}
	private void showLine2(boolean logFlag) {
		// update cdma signal strength
		String str2;
		// mGsmFlag follows the latest SignalStrength, so the line shows GSM ASU and BER or CDMA
		// dBm and EcIo to match the last report. cdmaEcio is divided by 10 for display, so -75
		// shows as -7.5.
		if (mGsmFlag) {
			str2 = "GSM ASU " + gsmSignalStrength + "  BER " + gsmBitErrorRate;
		} else {
			str2 = "CDMA dBm " + cdmaDbm;
			str2 += " EcIo " + (cdmaEcio / 10.0);
		}
		if (bSpinnerFlag) {
			str2 += "  " + mSpinner[sCount & 0x3];
		}
		txtMessage2.setText(str2);
		if (logFlag) {
			// Kept with a trailing space so showLine3 can log both signal lines as one entry.
			str2Saved = str2 + " ";
		}
	}
	private void showLine3(boolean logFlag) {
		// update evdo signal strength
		String str3;
		// Builds the EvDo and network-type line. It is logged together with any text showLine2
		// left in str2Saved, which is then cleared, so the signal text is logged at most once.
		str3 = "EvDo dBm " + evdoDbm + "  SNR " + evdoSnr;
		str3 += " " + decodeNetworkType(mNetworkType);
		if (bSpinnerFlag) {
			str3 += " " + mSpinner[nCount & 0x3];
		}        		
		txtMessage3.setText(str3);
		// This is appended after setText, so EvDo EcIo appears only in the log, never on screen,
		// and only when the value is not -1.
		if (evdoEcio != -1) {
			str3 += " EcIo " + (evdoEcio / 10.0);    	
		}
		if (logFlag) {
			logD(str2Saved + str3);
		}
		str2Saved = "";
	}
	private void showLine4(boolean logFlag, boolean gpsFlag) {
		// update phone location data
		String str4;
		// Altitude is added only for GPS fixes; the finished text waits in str4Saved so showLine5
		// can log both location lines together.
		str4 = mProvider.toUpperCase();  
		str4 += " " + mLatitude + " " + mLongitude;
		if (gpsFlag) {
			str4 += " " + mAltitude;
		}
		if (bSpinnerFlag) {
			str4 += " " + mSpinner[gCount & 0x3];
		}
		txtMessage4.setText(str4);
		if (logFlag) {
			str4Saved = str4 + " ";
		}
	}    	
	private void showLine5(boolean logFlag, boolean gpsFlag) {
		// update phone location data
		String str5;
		// The int cast truncates accuracy, so 12.9 shows as 12; speed and bearing are added only
		// for GPS fixes.
		str5 = "sigma " + (int) mAccuracy;
		if (gpsFlag) {
			str5 += " speed " + mSpeed + " azi " + (int) mBearing;    		
		}
		txtMessage5.setText(str5);
		if (logFlag) {
			logD(str4Saved + str5);
		}
		str4Saved = "";
	}

	/**
	 * Builds one CSV line from the shared fields. Each *_dt is mTime minus that source's last
	 * update time, or 0 before the source first reports. A listener sets mTime and its own time
	 * together, so its column is 0: a signal row 400 ms after a cell update has s_dt 0 and c_dt
	 * 400. g_dt instead compares system time with the fix's own timestamp.
	 */
	private String makeRow(int source) {
		String str;
		int c_dt = 0;
		int s_dt = 0;
		int n_dt = 0;
		int g_dt = 0;
		// These are zero until the first update
		if (cTime != 0) {
			c_dt = (int) (mTime - cTime);
		}
		if (sTime != 0) {
			s_dt = (int) (mTime - sTime);
		}
		if (nTime != 0) {
			n_dt = (int) (mTime - nTime);
		}
		if (gTime != 0) {
			g_dt = (int) (mTime - gTime);
		}
		str = row_id +
				sep + source + sep + mTime;

		// The nine columns after mUTC must line up with makeHeadline for the same phone type; the
		// default branch pads with zeros to keep that count.
		switch (mPhoneType) {
			case TelephonyManager.PHONE_TYPE_GSM : {
				str += sep + c_dt + sep + PSC + sep + LAC + sep + CID;
				str += sep + bsLat + sep + bsLon;
				str += sep + s_dt + sep + gsmSignalStrength
						+ sep + gsmBitErrorRate;
				break;
			}
			case TelephonyManager.PHONE_TYPE_CDMA : {
				str += sep + c_dt + sep + SID + sep + NID + sep + BID;
				// cdma lat and lon are kept in 1E-6 degrees
				if (bsLat == -1 || bsLon == -1) { 
					// -1 marks an unknown station position and is written unscaled; any other
					// value is divided by 1E6, so 2500 micro-degrees becomes 0.0025.
					str += sep + bsLat + sep + bsLon;					
				} else {
					str += sep + (bsLat / 1.0E6) + sep + (bsLon / 1.0E6);
				}
				str += sep + s_dt + sep + cdmaDbm + sep + cdmaEcio;
				break;
			}
			default : {
				str += sep + c_dt + sep + 0 + sep + 0 + sep + 0;
				str += sep + 0 + sep + 0;
				str += sep + s_dt + sep + 0 + sep + 0;
				break;
			}
		}		
		// add the evdo signal, and the network type
		str += sep + evdoDbm + sep + evdoSnr + sep + evdoEcio;		
		str += sep + n_dt + sep + decodeNetworkType(mNetworkType);
		// add the phones latitude and longitude
		str += sep + g_dt + sep + mProvider + sep + mLatitude + sep + mLongitude;
		// add the altitude, accuracy, speed, bearing and end line
		str += sep + mAltitude + sep + (int) mAccuracy + sep + mSpeed + sep + mBearing + "\n";
		return (str);
	}

	private String makeHeadline() {
		String str;
		// Column names follow makeRow's order exactly. The header is written once per file using
		// mPhoneType at that moment, so a type change would not be reflected until a new file is
		// opened.
		str = "id" + sep + "source" + sep + "mUTC";

		switch (mPhoneType) {
			case TelephonyManager.PHONE_TYPE_CDMA : {
				str += sep + "c_dt" + sep + "SID" + sep + "NID" + sep + "BID";
				str += sep + "Cdma_Lat" + sep + "Cdma_Lon" ;
				str += sep + "s_dt" + sep + "CDMA_dBm" + sep + "CDMA_ECIO";
				break;
			}
			case TelephonyManager.PHONE_TYPE_GSM : {
				str += sep + "c_dt" + sep + "PSC" + sep + "LAC" + sep + "CID";
				str += sep + "Cdma_Lat" + sep + "Cdma_Lon" ;
				str += sep + "s_dt" + sep + "gsmSignalStrength" + sep + "gsmBitErrorRate";
				break;
			}
			default : {
				str += sep + "c_dt" + sep + "???";
				str += sep + "???" + sep + "???";
				str += sep + "???" + sep + "???";
				str += sep + "s_dt" + sep + "???" + sep + "???";
				break;
			}
		}
		str += sep + "EvDo_dBm" + sep + "EvDo_SNR" + sep + "EvDo_ECIO";
		str += sep + "n_dt" + sep + "NetworkType";
		str += sep + "g_dt" + sep + "Provider" + sep + "Phone_Lat" + sep + "Phone_Lon";
		str += sep + "Phone_Alt" + sep + "Accuracy" + sep + "Speed" + sep + "Bearing" + "\n";
		return (str);
	}    
	/**
	 * Callers pass the source code written in the second column: 1 cell location, 2 signal
	 * strength, 3 data connection, 4 GPS fix, 5 network fix. Both counters advance even when the
	 * write fails and clears dataOut.
	 */
	private void writeRow(int source) {
		String str;
		if (dataOut != null) {
			str = makeRow(source);  
			writeRowString(str);
			row_id++;
			row_count++;
			// row_count counts data rows only, not the headline. With max_rows_per_file at 5000, a
			// new file starts after the 5000th row. row_id is not reset, so ids continue across
			// files.
			if (row_count >= max_rows_per_file) {
				closeFile();
				setupFile();
			}
		}
	}
	/**
	 * Encodes with the platform default charset. After a failed write dataOut is null, so every
	 * later write is skipped until onResume opens a new file, and Save reports that there is no
	 * file.
	 */
	private void writeRowString(String str) {
		if (dataOut != null) {
			byte[] buffer = str.getBytes();
			try {
				dataOut.write(buffer, 0, buffer.length);
			} catch (IOException e) {
				logE("File write failed: e " + e);
				dataOut = null;
			}
		}
	}

	// *****************************************
	// activity setup etc.
	// *****************************************
	private void initialize() {
		// Must run before any show method, since each of them calls setText on these views.
		logD("in [initialize()]...");
		message_def = getString(R.string.default_message);

		txtMessage1 = (TextView) findViewById(R.id.txt_message_1);
		txtMessage2 = (TextView) findViewById(R.id.txt_message_2);
		txtMessage3 = (TextView) findViewById(R.id.txt_message_3);
		txtMessage4 = (TextView) findViewById(R.id.txt_message_4);
		txtMessage5 = (TextView) findViewById(R.id.txt_message_5);
	}
	private void makeToast(CharSequence message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	private void makeToast(CharSequence message, int length) {
		Toast.makeText(this, message, length).show();
	}

	// *****************************************
	// MENU CODE
	// *****************************************
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		logD("in [onCreateOptionsMenu()]...");
		fillMenu(menu);
		return true;
	}
	/**
	 * Clearing and refilling each time the menu opens keeps the * marks in step with the current
	 * map mode, centering and location settings.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		logD("in [onPrepareOptionsMenu()]...");
		menu.clear();
		fillMenu(menu);
		return true;
	}

	/**
	 * Items come in pairs per group, with * on the active choice. The third argument sets display
	 * order, so Map View, Auto Center and Exit come first and Long Time last.
	 */
	private void fillMenu(Menu menu) {
		String str;
		menu.add(1, iSave, 6, "Save");		
		menu.add(1, iExit, 3, "Exit");
				
        str = "Map View ";
        if (!mapView.isSatellite()) {
        	str += "*";
        }
        menu.add(2, iMapView, 1, str);
        str = "Satellite ";
        if (mapView.isSatellite()) {
        	str += "*";
        }
        menu.add(2, iSatellite, 4, str);
        str = "Auto Center ";
        if (bCenterView) {
        	str += "*";
        }
        menu.add(3, iCenterView, 2, str);
        str = "Don't Center ";
        if (!bCenterView) {
        	str += "*";
        }
        menu.add(3, iDontCenter, 5, str);
        str = "Small Step " + smallMinDistance + " m ";
        // Exact float comparison works because minDistance is only ever assigned one of the two
        // constants, directly or through preferences.
        if (minDistance == smallMinDistance) {
        	str += "*";
        }
        menu.add(4, iSmallStep, 7, str);
        str = "Large Step " + largeMinDistance + " m ";
        if (minDistance == largeMinDistance) {
        	str += "*";
        }
        menu.add(4, iLargeStep, 8, str);
        str = "Short Time " + shortMinTime + " msec ";
        if (minTime == shortMinTime) {
        	str += "*";
        }
        menu.add(5, iShortTime, 9, str);
        str = "Long Time " + longMinTime + " msec ";
        if (minTime == longMinTime) {
        	str += "*";
        }
        menu.add(5, iLongTime, 10, str);
	}

	/**
	 * Every handled item reaches the Honeycomb check and returns true; only unknown ids are passed
	 * to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int mnu_id = item.getItemId();
		logD("Menu Item: ID [" + mnu_id + "] selected");

		switch (mnu_id) {
			case iSave : { 
				// The toast is built after closeFile and before setupFile, so it reports the name
				// and row count of the file just closed; setupFile then starts a new file and
				// resets row_count.
				if (dataOut != null) {
					closeFile();
					makeToast("Saved: " + fDir + "/" + outFilename + " with " + row_count + " lines", Toast.LENGTH_LONG);
					setupFile();					
				} else {
					makeToast("No file to save?", Toast.LENGTH_LONG);
				}
				break;
			}
			case iMapView : {
				mapView.setSatellite(false);
				break;
			}
			case iSatellite : {
				mapView.setSatellite(true);
				break;
			}
			case iCenterView : {
				bCenterView = true;	
				break;
			}
			case iDontCenter : {
				bCenterView = false;		
				break;
			}
			case iSmallStep : {
				// Each step or time item keeps the other setting and re-requests updates with the
				// new pair; saveState stores the pair on the next pause or exit.
				setGPSParams(minTime, smallMinDistance);
				break;
			}
			case iLargeStep : {
				setGPSParams(minTime, largeMinDistance);
				break;
			}
			case iShortTime : {
				setGPSParams(shortMinTime, minDistance);				
				break;
			}
			case iLongTime : {
				setGPSParams(longMinTime, minDistance);
				break;
			}
			case iExit : {
				// exit the app
				logD("EXIT ---- leaving activity...");
				exitApp();
				break;
			}
			default : {
				logW("Menu: UNKNOWN ID selected: " + item.getItemId());
				return super.onOptionsItemSelected(item);
			}
		}
		// mReflect exists only from Honeycomb on, so this call has to stay under the same version
		// check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mReflect.myInvalidateOptionsMenu(this);
		}
		return true;
	}	
	/**
	 * Closes the file, stops listeners, saves settings, then ends the whole process with status 0,
	 * so onPause and onDestroy do not run afterwards; anything that must be stored has to happen
	 * before the exit call.
	 */
	private void exitApp() {
		if (bWriteFlag) {
			if (dataOut != null) {
				closeFile();
			}			
		}
		shutDown();
		saveState();
		logI(sAttention + " exit");
		System.runFinalization();
		Runtime.getRuntime().exit(0);
	}

	/**
	 * Removes the current requests, stores the new values and requests both providers again with
	 * them. Updates are requested even if none were active before, and the flag is then set, so
	 * shutDown will remove them.
	 */
	private void setGPSParams(int time, float distance) {
		logD("in [setGPSParams()]...");
		if (mLocationManager != null) {
			if (mLocationManagerEnabled) {
				mLocationManagerEnabled = false;
				mLocationManager.removeUpdates(mLocationListener);
			}
			minTime = time;
			minDistance = distance;
			logD("GPS minDistance " + minDistance + " minTime " + minTime);
			if (!mLocationManagerEnabled) {
				mLocationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, minTime, minDistance,
						mLocationListener);
				if (bEnableNetworkFlag) {
					mLocationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, minTime, minDistance,
							mLocationListener);
				}
				mLocationManagerEnabled = true;
			}
		}
	}

	// *********************************************
	// Various logging methods follow
	// *********************************************
	private static void logD(String string) {
		Log.d(LOG_TAG, string);
	}
	private static void logI(String string) {
		Log.i(LOG_TAG, string);
	}
	private static void logW(String string) {
		Log.w(LOG_TAG, string);
	}
	private static void logE(String string) {
		Log.e(LOG_TAG, string);
	}
	/**
	 * Maps the five registered broadcast actions to short labels for logs and toasts; any other
	 * action is shown as unknown followed by its raw string.
	 */
	private String decodeAction(String action) {
		String str;
		if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
			str = "BATTERY_CHANGED";
        } else if (action.equals(Intent.ACTION_BATTERY_LOW)) {
        	str = "BATTERY_LOW";
		} else if (action.equals(Intent.ACTION_BATTERY_OKAY)) {
			str = "BATTERY_OKAY";
		} else if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
			str = "POWER_CONNECTED";
		} else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
			str = "POWER_DISCONNECTED";
		} else {
			str = "unknown " + action;
		}
		return (str);
	}
	/**
	 * A plugged value of 0 means no external power; any value without a case gets the unknown
	 * label with its number.
	 */
	private String decodePlugged(int plugged) {
		String str = null;
		switch (plugged) {
			case BatteryManager.BATTERY_PLUGGED_AC : {
				str = "on AC";
				break;
			}
			case BatteryManager.BATTERY_PLUGGED_USB : {
				str = "on USB";
				break;
			}
			case 0 : {
				str = "on BATTERY";
				break;
			}
			default : {
				str = "unknown " + plugged;
				break;
			}
		}        
		return (str);
	}
	private String decodeBatteryStatus(int status) {
		String str = null;
		switch (status) {
			case BatteryManager.BATTERY_STATUS_CHARGING : {
				str = "charging";
				break;
			}
			case BatteryManager.BATTERY_STATUS_DISCHARGING : {
				str = "discharging";
				break;
			}
			case BatteryManager.BATTERY_STATUS_FULL : {
				str = "full";
				break;
			}
			case BatteryManager.BATTERY_STATUS_NOT_CHARGING : {
				str = "not_charging";
				break;
			}
			case BatteryManager.BATTERY_STATUS_UNKNOWN : {
				str = "unknown";
				break;
			}
			default : {
				str = "unknown " + status;
				break;
			}
		}        
		return (str);
	}
	private String decodeHealth(int health) {
		String str = null;
		switch (health) {
			case BatteryManager.BATTERY_HEALTH_COLD : {
				str = "cold";
				break;
			}
			case BatteryManager.BATTERY_HEALTH_DEAD       : {
				str = "dead";
				break;
			}
			case BatteryManager.BATTERY_HEALTH_GOOD       : {
				str = "good";
				break;
			}
			case BatteryManager.BATTERY_HEALTH_OVERHEAT   : {
				str = "overheat";
				break;
			}
			case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE : {
				str = "over voltage";
				break;
			}
			case BatteryManager.BATTERY_HEALTH_UNKNOWN : {
				str = "unknown";
				break;
			}
			case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE : {
				str = "failure";
				break;
			}
			default : {
				str = "unknown " + health;
				break;
			}
		}        
		return (str);
	}
	private String decodeProviderStatus(int status) {
		String str = null;
		switch (status) {
			case LocationProvider.AVAILABLE : {
				str = "Available";
				break;
			}
			case LocationProvider.OUT_OF_SERVICE : {
				str = "Out of service";
				break;
			}
			case LocationProvider.TEMPORARILY_UNAVAILABLE : {
				str = "Temporarily unavailable";
				break;
			}
			default : {
				str = "unknown " + status;
				break;
			}
		}        
		return (str);
	}
	/**
	 * Turns a network type into the label shown on screen and written to the NetworkType column;
	 * an unlisted value becomes unknown plus its number, so the column stays text either way.
	 */
	private String decodeNetworkType(int networkType) {
		String str = null;
		switch (networkType) {
			case TelephonyManager.NETWORK_TYPE_1xRTT : {
				str = "1xRTT";
				break;
			}
			case TelephonyManager.NETWORK_TYPE_CDMA : {
				str = "CDMA";
				break;
			}
			case TelephonyManager.NETWORK_TYPE_EDGE : {
				str = "EDGE";
				break;
			}
			case TelephonyManager.NETWORK_TYPE_GPRS : {
				str = "GPRS";
				break;
			}
			case TelephonyManager.NETWORK_TYPE_HSDPA : {
				str = "HSDPA";
				break;
			}
			case TelephonyManager.NETWORK_TYPE_HSPA : {
				str = "HSPA";
				break;
			}
			case TelephonyManager.NETWORK_TYPE_HSUPA : {
				str = "HSUPA";
				break;
			}
			case TelephonyManager.NETWORK_TYPE_UMTS : {
				str = "UMTS";
				break;
			}
			case TelephonyManager.NETWORK_TYPE_EVDO_0 : {
				str = "EvDo 0";
				break;
			}
			case TelephonyManager.NETWORK_TYPE_EVDO_A : {
				str = "EvDo A";
				break;
			}
			case TelephonyManager.NETWORK_TYPE_EVDO_B : {
				str = "EvDo B";
				break;
			}
			case TelephonyManager.NETWORK_TYPE_EHRPD : {
				str = "eHRPD";
				break;
			}
			case TelephonyManager.NETWORK_TYPE_HSPAP : {
				str = "HSPA+";
				break;
			}
			case TelephonyManager.NETWORK_TYPE_LTE : {
				str = "LTE";
				break;
			}
			case TelephonyManager.NETWORK_TYPE_IDEN : {
				str = "iDEN";
				break;
			}
			case TelephonyManager.NETWORK_TYPE_UNKNOWN : {
				str = "UNKNOWN";
				break;
			}
			default :{
				str = "unknown " + networkType;
				break;
			}
		}  
		return (str);
	}
	/**
	 * Used only to label data-connection changes in the log.
	 */
	private String decodeConnectionState(int nConnectionState) {
		String str = null;
		switch (nConnectionState) {
			case TelephonyManager.DATA_CONNECTED : {
				str = "connected";
				break;
			}
			case TelephonyManager.DATA_CONNECTING : {
				str = "connecting";
				break;
			}
			case TelephonyManager.DATA_DISCONNECTED : {
				str = "disconnected";
				break;
			}
			case TelephonyManager.DATA_SUSPENDED : {
				str = "suspended";
				break;
			}
			default : {
				str = "unknown " + nConnectionState;
				break;
			}
		}
		return(str);
	}

	// *********************************************
	// LISTENERS for sensors and others
	// *********************************************
	// =============================================
	// GPS LISTENER 
	// =============================================
    private LocationListener mLocationListener = new LocationListener() {
        // Receives fixes from both providers. A fix is accepted unless the current provider is GPS
        // and this fix is not, so after GPS reports, network fixes are ignored until
        // onProviderDisabled resets mProvider to none. An accepted fix updates the shared
        // position, redraws lines, writes a row with source 4 for GPS or 5 for network, and
        // recenters only on GPS points.
        public void onLocationChanged(Location location) {
        	boolean gpsFlag;
        	String nLT;
        	String nLS;
        	int iLat;
        	int iLon;
        	int nSatellites;
        	int size;
        	
            String nProvider = location.getProvider();
            gpsFlag = (nProvider.compareTo(LocationManager.GPS_PROVIDER) == 0);
        	
        	Bundle extraBundle = location.getExtras();       	
        	if (extraBundle != null) {
            	// Extras are only logged; Bundle.getInt returns 0 when the satellites key is
            	// absent.
            	size = extraBundle.size();
            	logI("EXTRA BUNDLE for " + nProvider + " " + extraBundle +
            			" size " + size + " keySet " + extraBundle.keySet());
            	if (size > 0) {
	            	nSatellites = extraBundle.getInt("satellites");
	            	nLT = extraBundle.getString("networkLocationType");
	            	nLS = extraBundle.getString("networkLocationSource");
	            	logI("networkLocationType " + nLT + " networkLocationSource " + 
	            			nLS + " satellites " + nSatellites);        		
            	}        		
        	} else {
        		logW("EXTRA BUNDLE for Provider " + nProvider +" is NULL");
        	}
        	// if we are not GPS, check if we should replace existing network
        	if ((mProvider.compareTo(LocationManager.GPS_PROVIDER) == 0)
        			&& !gpsFlag) { 
        			// nothing, do not replace location
        	} else {
        		// accept update   		
	            mProvider = location.getProvider();
	            // mTime is the system time when the fix is accepted and gTime is the fix's own
	            // timestamp; their difference becomes g_dt in the row.
	            mTime = System.currentTimeMillis();
	            gTime = location.getTime();
	            logW("gTime " + gTime);
	            mLatitude = location.getLatitude();
	            mLongitude = location.getLongitude();
	            // round these off at the level 1E-6 degrees
	            iLat = (int) Math.round(mLatitude * 1.0E6);
	            // Worked example: 37.42199995 times 1E6 is 37421999.95, which rounds to 37422000
	            // and is stored back as 37.422. iLat and iLon are also the micro-degree integers
	            // GeoPoint takes.
	            iLon = (int) Math.round(mLongitude * 1.0E6);
	            mLatitude  = iLat / 1.0E6;
	            mLongitude = iLon / 1.0E6;
	            mAltitude = location.getAltitude();
	            mAccuracy = location.getAccuracy();
	            mSpeed = location.getSpeed();
	            // After reading, speed is rounded to thousandths and bearing to tenths, so 1.23456
	            // becomes 1.235 and 123.46 becomes 123.5.
	            mBearing = location.getBearing();	
	            // rounding the speed and bearing
	            mSpeed = (float) (Math.round(mSpeed * 1000.0f) / 1000.0);
	            mBearing = (float) (Math.round(mBearing * 10.0f) / 10.0);
	            
	            // Create a point (GeoPoint)
	            mPoint = new GeoPoint(iLat, iLon);
	            gCount++;
	            if (!gpsFlag) {
	            	// network provider accepted
	            	logI("NETWORK PROVIDED " + mLatitude + " " + mLongitude + " " + mAccuracy + " " + (gTime - mTime));
	            	// Clearing mPoint stops every listener from recentering until the next GPS fix
	            	// sets it again.
	            	mPoint = null; // do not use this point for navigation
	            }	            
	            showLine4(true, gpsFlag);
		        showLine5(true, gpsFlag);
	            showLine1(false);
	            if (bWriteFlag) {
					if (dataOut != null) {
						writeRow(gpsFlag ? 4 : 5);
					}	            	
	            }
	            if (bCenterView) {	   
	            	if (mController != null) {
	            		if (mPoint != null) {
	            			mController.animateTo(mPoint);
	            		}
	            	}
	            }       		
        	}
        }

		// Clears the whole shared position when either provider is disabled. Rows written
		// afterwards carry provider none and zero coordinates until a new fix arrives, and network
		// fixes may again replace the position.
		public void onProviderDisabled(String provider) {
			makeToast(provider + " disabled",Toast.LENGTH_LONG);
			logD(provider + " disabled");
			mProvider = "none";
			mLatitude = mLongitude = mAltitude = 0.0;
			mAccuracy = mSpeed = mBearing = 0.0f;
			gTime = 0;
			gCount = 0;
		}
		
		public void onProviderEnabled(String provider) {
			makeToast(provider + " enabled", Toast.LENGTH_LONG);
			logD(provider + " enabled");
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			String str;
			str = decodeProviderStatus(status);
			logD(provider + " status: " + str + " " + status);
		}       
    };
    
	// =============================================
	// Cell LISTENERS 
	// =============================================  

	private PhoneStateListener mPhoneListener = new PhoneStateListener() {
		// Call state is only logged; no row is written and no display line changes.
		@Override
		public void onCallStateChanged(int callState, String incomingNumber) {
			super.onCallStateChanged(callState, incomingNumber);
			try {
				switch (callState) {
					case TelephonyManager.CALL_STATE_RINGING : {
						logD("callState: " + callState + ": CALL_STATE_RINGING" + incomingNumber);
						break;
					}
					case TelephonyManager.CALL_STATE_OFFHOOK : {
						logD("callState: " + callState + " CALL_STATE_OFFHOOK");
						break;
					}
					case TelephonyManager.CALL_STATE_IDLE : {
						logD("callState: " + callState + " CALL_STATE_IDLE");
						break;
					}
					default :{
						logD("callState: " + callState + " UNKNOWN");
						break;
					}
				}
			} catch (Exception e) {
				logE("PhoneStateListener() e = " + e);				
			}
		}
		// Stamps nTime, stores the network type that the third display line and every later row
		// show, then writes a source 3 row. The recenter after the try block runs even if the body
		// threw.
		@Override
		public void onDataConnectionStateChanged(int state, int networkType) {
			super.onDataConnectionStateChanged(state, networkType);
			try {
				mTime = System.currentTimeMillis();
				nTime = mTime;
				mNetworkType = networkType;
				mConnectionState = state;
				logD("DATA " + decodeConnectionState(mConnectionState) +
						" "  + decodeNetworkType(mNetworkType));
				showLine3(true);
				if (bWriteFlag) {
					if (dataOut != null) {
						writeRow(3);
					}			
				}
				nCount++;				
			} catch (Exception e) {
				logE("ConnectionStateChanged() e =  " + e);
			}
			if (bCenterView) {
				if (mController != null) {
					if (mPoint != null) {
						mController.animateTo(mPoint);
					}
				}
			}
		}
		// The cast follows mPhoneType read at creation. A ClassCastException or any other failure
		// is caught and logged, and no row is written for that update. Other phone types only
		// update the timestamp but still redraw and write a row.
		@Override
		public void onCellLocationChanged(CellLocation location) {
			super.onCellLocationChanged(location);
			try {
				mTime = System.currentTimeMillis();					
				cTime = mTime;
				switch (mPhoneType) {
					case TelephonyManager.PHONE_TYPE_CDMA : {
						CdmaCellLocation cdmaCL = (CdmaCellLocation) location;
						BID = cdmaCL.getBaseStationId();
						NID = cdmaCL.getNetworkId();
						SID = cdmaCL.getSystemId();
						bsLat = cdmaCL.getBaseStationLatitude();
						bsLon = cdmaCL.getBaseStationLongitude();
						// Integer.MAX_VALUE means no position and is stored as -1. Worked example
						// of the scaling: 36 quarter seconds gives 36*625/9 = 2500 micro-degrees,
						// i.e. 0.0025 degrees. Integer division truncates toward zero, so 1 gives
						// 69. For magnitudes up to 2,592,000 (180 degrees) the product stays below
						// the int limit.
						if (bsLat == Integer.MAX_VALUE) {
							bsLat = -1;
						} else {
							// scale from quarter seconds of arc 
							// to micro-degrees (1E-6)
							bsLat = (bsLat * 625) / 9;
						}
						if (bsLon == Integer.MAX_VALUE) {
							bsLon = -1;
						} else {
							// scale from quarter seconds of arc 
							// to micro-degrees (1E-6)
							bsLon = (bsLon * 625) / 9;
						}
						break;
					}
					case TelephonyManager.PHONE_TYPE_GSM : {
						GsmCellLocation gsmCL = (GsmCellLocation) location;
						CID = gsmCL.getCid();
						LAC = gsmCL.getLac();
						break;
					}
				}
				showLine1(true);
				if (bWriteFlag) {
					if (dataOut != null) {
						writeRow(1);
					}
				}
				cCount++;
			} catch (Exception e) {
				logE("CellLocationListener() e = " + e);
			}
			if (bCenterView) {
				if (mController != null) {
					if (mPoint != null) {
						mController.animateTo(mPoint);
					}
				}
			}
		}

		// Service state is only logged; no row is written for it.
		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			super.onServiceStateChanged(serviceState);
			int state = serviceState.getState();
			try {
				switch (state) {
					case ServiceState.STATE_EMERGENCY_ONLY : {
						logD("serviceState: " + state + ": STATE_EMERGENCY_ONLY");
						break;
					}
					case ServiceState.STATE_IN_SERVICE : {
						logD("serviceState: " + state + ": STATE_IN_SERVICE");
						break;
					}
					case ServiceState.STATE_POWER_OFF : {
						logD("serviceState: " + state + ": STATE_POWER_OFF");
						break;
					}
					case ServiceState.STATE_OUT_OF_SERVICE : {
						logD("serviceState: " + state + ": STATE_OUT_OF_SERVICE");
						break;
					}
					default :{
						logD("serviceState: " + state + " UNKNOWN");
						break;
					}
				}
			} catch (Exception e) {
				logE("ServiceStateListener() e = " + e);							
			}
		}

		// Updates either the GSM or the CDMA fields according to isGsm, always refreshes the EvDo
		// values, redraws the signal lines and writes a source 2 row. showLine2 must run before
		// showLine3, because it leaves its text in str2Saved for showLine3 to log alongside the
		// EvDo line.
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			try {				
				mTime = System.currentTimeMillis();
				sTime = mTime;
				mGsmFlag = signalStrength.isGsm();
				if (mGsmFlag) {
					gsmSignalStrength = signalStrength.getGsmSignalStrength();
					gsmBitErrorRate = signalStrength.getGsmBitErrorRate();
				} else {
					cdmaDbm = signalStrength.getCdmaDbm();
					cdmaEcio = signalStrength.getCdmaEcio();
				}
				showLine2(true);
				evdoDbm = signalStrength.getEvdoDbm();
				evdoSnr = signalStrength.getEvdoSnr();
				evdoEcio = signalStrength.getEvdoEcio();

				// -1 means no EvDo EcIo reading; any other value is logged at warning level and is
				// also added to the logged third line.
				if (evdoEcio != -1) {
					logW("EVDO EcIo " + evdoEcio);
				}
				showLine3(true);
				showLine1(false);
				if (bWriteFlag) {
					if (dataOut != null) {
						writeRow(2);
					}			
				}
				sCount++;
			} catch (Exception e) {
				logE("SignalStrengthsListener() e = " + e);			
			}
			if (bCenterView) {
				if (mController != null) {
					if (mPoint != null) {
						mController.animateTo(mPoint);
					}
				}
			}
		}       
	};
	
	// *******************************************************
	// BATTERY INFO RECEIVER
	// *******************************************************
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        // Battery-changed broadcasts are logged and toasted with derived figures. The other four
        // actions are toasted by name; low battery shuts down and exits the process, and battery
        // okay calls startUp again.
        @Override
        public void onReceive(Context context, Intent intent) {
        	String str;
        	float fVoltage;
        	float fTemperature;
        	int health;
        	int plugged;
        	int status;
        	int level;
        	int scale;
        	int percentage;
        	String technology;       
        	String action = intent.getAction();        	
        	if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                
        		health       = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
        		plugged      = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                status       = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                level        = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                scale        = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                // Integer arithmetic: level 45 of scale 100 gives 45, and level 7 of 12 gives 58.
                // A missing or zero scale gives 0 instead of a division by zero.
                percentage   = (scale > 0) ? ((level*100)/scale) : 0;
                // Voltage is divided by 1000 and temperature by 10 before being labelled V and C,
                // so 3850 shows as 3.85 V and 287 as 28.7 C.
                fVoltage     = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000.0f;
                fTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0f;
                technology   = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
                str = "BATTERY_CHANGED " + decodeAction(action) + " " + percentage + " % " + 
                		fVoltage + " V " + fTemperature + " C " + technology;
                logW(str);
                makeToast(str, Toast.LENGTH_LONG);				
				str = "BATTERY_CHANGED health: " + decodeHealth (health) + 
    					" status: " + decodeBatteryStatus (status) + 
    					" plugged: " + decodePlugged(plugged);
				logW(str); 
        	} else {
				str = decodeAction(action);
                logW(str);
                makeToast(str, Toast.LENGTH_LONG);
                if (action.equals(Intent.ACTION_BATTERY_LOW)) {
                	// exit the app
                	makeToast("Shutting down", Toast.LENGTH_LONG);
                	// This shutDown runs before exitApp calls it again; the enabled flags make
                	// that second call do nothing before the process exits.
                	if (bExitOnLowBatteryFlag) {
                		shutDown();
                		exitApp();                			
                	}
                } else if (action.equals(Intent.ACTION_BATTERY_OKAY)) {
                	// restart app after battery low
					startUp();
                } else if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
					// consume the power intent without action
				} else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
					// consume the power intent without action
				} else {
					logE("onReceive: unknown action " + action);  
				}        		
        	}
        }
    };
}
