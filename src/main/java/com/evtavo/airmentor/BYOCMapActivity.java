/*
 * Shows the user's sensor devices as markers on a map and keeps their readings fresh. onStart
 * initialises the cloud SDK; once it reports success and a signed-in account, the refresh runnable
 * fetches device records into the shared BYOC.AOPData map keyed by MAC address and reposts itself.
 * refreshBYOCData turns that map into markers, which are held in googleMarkers and
 * googleMarkersId2Mac. Camera changes swap each marker for one whose icon suits the zoom band, and
 * a marker click either opens one device's info window, zooms to a group or offers a picker. Info
 * contents are built on demand from AOPData, and when no device has a position, the first camera
 * move falls back to a network location fix.
 */
package com.evtavo.airmentor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.acer.aop.accounts.AccountApi;
import com.acer.aop.exception.AcerCloudException;
import com.acer.aop.exception.AcerCloudIllegalArgumentException;
import com.acer.aop.exception.AcerCloudIllegalStateException;
import com.acer.aop.serviceclient.CcdiClient;
import com.evtavo.airmentor.util.GeoService;
import com.evtavo.airmentor.util.Utils;
import com.evtavo.byoc.BYOC;
import com.evtavo.byoc.BYOCDataTask;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own map-ready callback, camera and marker-click listener and info-window adapter, so
 * the map reads info contents straight from this activity's state.
 */
public class BYOCMapActivity extends FragmentActivity implements GoogleMap.OnMapLoadedCallback,
								OnMapReadyCallback, 
								GoogleMap.OnCameraChangeListener,
								GoogleMap.OnMarkerClickListener,
								GoogleMap.InfoWindowAdapter {
	
	private final String 	TAG = "BYOCMapActivity";
	
	GoogleMap 				googleMap;	
	private final boolean 	DISPLAY_NO_POSITION = false;
	
	/**
	 * Holds the text views of one inflated info layout; a view the layout lacks stays null, and
	 * showMarkerInfo skips the null ones.
	 */
	class InfoWindowTag {
		public TextView tvName;
		public TextView tvIAQ;
		public TextView tvPM25;
		public TextView tvPM100;
		public TextView tvCO2;
		public TextView tvVOC;
		public TextView tvTemperature;
		public TextView tvHumidity;
		public TextView tvTime;
	}
	
	/**
	 * Marker icons keyed by the zoom above which they apply; onCreate fills it with 100, 80, 60
	 * and 40 dp squares for keys 0, 6, 10 and 12.
	 */
	TreeMap<Integer, BitmapDescriptor> bmAirMentors = new TreeMap<Integer, BitmapDescriptor>();
	/**
	 * Key in bmAirMentors of the icon the markers use now; onCameraChange compares against it so
	 * markers are rebuilt only when the band changes.
	 */
	int						currentLevel = 0;
	
	/**
	 * Carries the delayed refresh posts; each refresh and onStop remove any pending one from it.
	 */
	private Handler 		mHandler = new Handler();
	/**
	 * Both flags are set in the initSDK callback and cleared in onStop; the refresh chain starts
	 * only when both are true.
	 */
	private boolean 		mIsSDKInit = false;
	private boolean 		mIsSignedIn = false;
	
	private ProgressDialog mProgressDialog = null;
	
	/**
	 * Copy of the AQI standard made in onStart; showMarkerInfo reads its keys as band lower bounds
	 * and its values as colours.
	 */
	private TreeMap mColorMapping;
	
	private String 			unitHumidity;
	private String 			unitTemperature;
	/**
	 * True keeps the default temperature unit; false selects the alternate unit string and makes
	 * showMarkerInfo convert each reading with Utils.temperatureC2F.
	 */
	private boolean 		unitTemperatureType;
	
	/**
	 * Half-width in pixels of the square around a clicked marker in which other devices count as
	 * part of the same click; 40 dp, set in onCreate.
	 */
	private int 			touchThreshold;
	
	/**
	 * Fetches the device records through BYOC.refreshAirMentorData and, on a non-empty result,
	 * stores them, schedules the next run and redraws.
	 */
	protected Runnable runnableRefreshAOPSensorData = new Runnable() {
		@Override
		public void run() {
			BYOC.refreshAirMentorData(mCcdiClient, getApplicationContext(), new BYOCDataTask.OnRefreshAirMentorData(){
				@Override
				public void onStart() {
				}

				@Override
				public void onProgress(String mac) {
				}

				@Override
				public void onFinish(JSONArray result) {
					// A null or empty result shows a dialog whose button closes the activity, and
					// returns before the repost below, so the refresh chain ends here.
					if ( (result == null) || (result.length() <= 0) ) {
						AlertDialog.Builder adb = new AlertDialog.Builder(BYOCMapActivity.this);
						 
						adb.setPositiveButton(BYOCMapActivity.this.getResources().getString(R.string.button_close), 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									BYOCMapActivity.this.finish();
								}
							});
						adb.setTitle(BYOCMapActivity.this.getResources().getString(R.string.byoc_description_title));
						adb.setMessage(BYOCMapActivity.this.getResources().getString(R.string.byoc_no_airmentor));
						adb.show();
						return;
					}

					if (mProgressDialog != null) {
						mProgressDialog.dismiss();	
					}
					
					int size = result.length();
	    			// Each record is filed under its MacAddress, so a later record with the same
	    			// address replaces an earlier one; a record without that key is skipped by the
	    			// empty catch.
	    			for(int idx=0; idx<size; idx++) {
	    				try {
							JSONObject obj = result.getJSONObject(idx);
		    				String mac = obj.getString("MacAddress");
	    					
	    					BYOC.AOPData.put(mac, obj);
	    				} catch (Exception e) {
	    				}
	    			}
	    			// Hiding and showing again makes the map call getInfoContents anew, so an open
	    			// info window picks up the fresh readings.
	    			if( (currentFocusMarker!=null) && (currentFocusMarker.isInfoWindowShown()))  {
	    				currentFocusMarker.hideInfoWindow();
	    				currentFocusMarker.showInfoWindow();
	    			}
	    			
	    			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    			
	    			// The preference holds a string of milliseconds for postDelayed; a missing or
	    			// unparsable value keeps HomeActivity.TIMER_AOP_DATA_REFRESH.
	    			long interval = HomeActivity.TIMER_AOP_DATA_REFRESH;
	    			try {
	    				interval = Long.parseLong(prefs.getString("AcerAOPRefresh", String.valueOf(HomeActivity.TIMER_AOP_DATA_REFRESH)));
	    			} catch(Exception e) {
	    			}
					// The runnable reposts itself, so refreshes repeat as long as non-empty
					// results keep arriving. Any refresh still pending is dropped first, so a
					// restart in onStart leaves one chain; onStop removes the pending one.
					mHandler.removeCallbacks(runnableRefreshAOPSensorData);
					mHandler.postDelayed(runnableRefreshAOPSensorData, interval);
					
					// refreshBYOCData adds and moves map markers, which belongs on the main
					// thread, so it is posted there rather than run inside this callback.
					BYOCMapActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshBYOCData();
						}
					});					
				}});
		}
	};
	
	/**
	 * Returns false after showing a dialog when the network location provider is off; the dialog's
	 * accept button opens the location settings and its decline button closes the activity.
	 * Otherwise returns true, first starting network updates when no usable location is held and
	 * no request is already open.
	 */
	private boolean requestLocation() {
		boolean result = false;
		
        LocationManager iniitLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean network_enabled = false;
        
		try {
			network_enabled = iniitLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }
		
		if (network_enabled == false) {
			// The dialog is built once and reused; onPause dismisses it and clears the field, so
			// the next call builds a new one.
			if (mAlertDialog == null) {
				mAlertDialog = new Dialog(BYOCMapActivity.this, R.style.AirPlanDialog);
				mAlertDialog.setContentView(R.layout.dialog_airplan_template);
				
				mAlertDialog.findViewById(R.id.dialog_button_accept).setClickable(true);
				mAlertDialog.findViewById(R.id.dialog_button_decline).setClickable(true);
				
				((TextView) mAlertDialog.findViewById(R.id.dialog_title)).setText(R.string.app_name);
			}
			
			((TextView) mAlertDialog.findViewById(R.id.dialog_content)).setText(R.string.dialog_turnon_location_message);
			
			View btn = mAlertDialog.findViewById(R.id.dialog_button_accept);
			btn.setVisibility(View.VISIBLE);
			btn.setSelected(true);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mAlertDialog.dismiss();
					
					Intent myIntent1 = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					myIntent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(myIntent1);
				}
			});
			
			btn = mAlertDialog.findViewById(R.id.dialog_button_decline);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mAlertDialog.dismiss();
					BYOCMapActivity.this.finish();
				}
			});
			
			mAlertDialog.setCancelable(false);
			mAlertDialog.show();
		} else {
			// A zero latitude or longitude counts as no location, matching the 0 defaults read in
			// onResume. A non-null mLocationManager means updates are already requested, which
			// keeps a second registration from happening.
			if (	(((mCurrentLocation == null)) ||
					(mCurrentLocation.latitude == 0.0) || (mCurrentLocation.longtitude == 0.0)) &&
					(mLocationManager == null)) {
				mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				
				try {
					try {
						Log.d(TAG, "requestLocationUpdates.");
						mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
					} catch (SecurityException ex) {
						mLocationManager = null;
						Log.d(TAG, "requestLocationUpdates: no NETWORK_PROVIDER." + ex.toString());
					}
					
					try {
						// A cached fix is handed to the listener at once, so the camera can move
						// without waiting for the first update; the listener then cancels the
						// updates requested above.
						Location loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						if ( (loc != null) && (loc.getLatitude()!=0.0) && (loc.getLongitude()!=0.0)) {
							mLocationListener.onLocationChanged(loc);
						} else {
							Log.d(TAG, "requestLocationUpdates: location unknown");
						}
					} catch (SecurityException ex2) {
					}
				} catch (Exception ex) {
					Log.d(TAG, "requestLocationUpdates: no NETWORK_PROVIDER." + ex.toString());
				}
			}
			result = true;
		}
		
		return result;
	}
	
    private CcdiClient mCcdiClient;
    private AccountApi mAccountApi;
	
	private Dialog mAlertDialog;
	
	/**
	 * Shows the wait dialog, then starts SDK init; its callback either closes the activity or runs
	 * the refresh runnable, whose first non-empty result dismisses the dialog.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		try {
			// Any dialog left from an earlier start is dismissed first, so only one shows.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();	
			}
			mProgressDialog = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.waiting_byoc_data), true);
			Log.d("AOP_TAG", "initSDK");
			mCcdiClient.initSDK(new CcdiClient.OnSDKInitListener() {
				@Override
				public void onResult(int resultCode) {
					// Only result code 0 counts as success; any other code, or an account that is
					// not logged in, reaches the finish below.
					if (resultCode == 0 ) {
						mIsSDKInit = true;

						try {
							mIsSignedIn = mCcdiClient.isLoggedIn();
							Log.i("AOP_TAG", "AccountId:" + mCcdiClient.getAccountId());
						} catch (AcerCloudException e) {
							e.printStackTrace();
						}
						Log.d("AOP_TAG", "initSDK-DONE.mIsSignedIn:" + String.valueOf(mIsSignedIn));
					} else {
						Log.e("AOP_TAG", "initSDK-onResult failed." + String.valueOf(resultCode));
					}
			     	if ((mIsSDKInit == false) || (mIsSignedIn == false)) {
			     		finish();
			     		return;
			     	} 
			     	runnableRefreshAOPSensorData.run();
				}
			}, false);
		} catch (AcerCloudIllegalArgumentException e) {
			Log.e("AOP_TAG", "initSDK-AcerCloudIllegalArgumentException." + e.toString());
			e.printStackTrace();
			finish();
		} catch (AcerCloudIllegalStateException e) {
			Log.e("AOP_TAG", "initSDK-AcerCloudIllegalStateException." + e.toString());
			finish();
		}		
		
        // Rebuilt on every start from the current AQI standard.
        mColorMapping = new TreeMap(Utils.getAQIStandard(getApplicationContext()));
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// onStart's initSDK starts the refreshes again.
		mHandler.removeCallbacks(runnableRefreshAOPSensorData);
		
		try {
			// deInitSDK runs only after a successful init, and the flags are reset so the next
			// onStart's callback decides afresh.
			if(mIsSDKInit&&mCcdiClient!=null) {
				this.mCcdiClient.deInitSDK();
				
				mIsSDKInit = false;
				mIsSignedIn = false;
			}
		} catch (AcerCloudIllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	private LocationManager mLocationManager;
	private GeoService.GeoPoint mCurrentLocation;
	
	/**
	 * Reloads the display units and the last stored location each time the activity returns to the
	 * front, and turns the real-time notification flag on; onPause turns it off again.
	 */
	public void onResume() {
		super.onResume();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		unitTemperatureType = prefs.getBoolean("TemperaturUnit", true);
		unitTemperature = getString(R.string.aqx_condition_unit_temperature);
		if (!unitTemperatureType) {
			unitTemperature = getString(R.string.aqx_condition_unit_temperature_f);
		}
		
		unitHumidity = getString(R.string.aqx_condition_unit_percentage);
		
		SharedPreferences global = getApplicationContext().getSharedPreferences("GLOBAL", MODE_MULTI_PROCESS);
		// Missing keys give 0, which requestLocation and refreshBYOCData treat as no location.
		float pos_lat = global.getFloat("latitude", 0.0f);
		float pos_lng = global.getFloat("longitude", 0.0f);
		
		this.mCurrentLocation = new GeoService.GeoPoint(pos_lat, pos_lng);
		
		try {
			SharedPreferences settings = getSharedPreferences("GLOBAL", MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = settings.edit();
			// The flag is both stored and broadcast, so readers of the preference file and
			// receivers of the broadcast see the same value.
			editor.putBoolean("realtimeNotify", true);
			editor.apply();
			
			Intent serviceIntent = new Intent("com.evtavo.planair.device.aqxnotification");
			serviceIntent.putExtra("realtimeNotify", true);
			sendBroadcast(serviceIntent);
		} catch(Exception e) {
		}
	}
	
	@Override
	protected void onPause() {
		try {
			SharedPreferences settings = getSharedPreferences("GLOBAL", MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("realtimeNotify", false);
			editor.apply();
			
			Intent serviceIntent = new Intent("com.evtavo.planair.device.aqxnotification");
			serviceIntent.putExtra("realtimeNotify", false);
			sendBroadcast(serviceIntent);
			
			if (mAlertDialog != null) {
				mAlertDialog.dismiss();
				mAlertDialog = null;
			}
		} catch(Exception e) {
		}
		
		// Cancels pending location updates; clearing the field lets requestLocation register again
		// after the next resume.
		if (mLocationManager != null) {
			try {
				mLocationManager.removeUpdates(mLocationListener);
			} catch (SecurityException ex) {
				
			}
			mLocationManager = null;		
		}
		
		super.onPause();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_byoc_map);
		
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.byoc_map);		
		// The map arrives later through onMapReady; until then refreshBYOCData returns early.
		mapFragment.getMapAsync(this);

		// Each icon is scaled from the one source bitmap and keyed by the zoom level above which
		// it applies; see onCameraChange.
		Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon_map);
		int dimen = Math.round(Utils.convertDpToPixel(100, getApplicationContext()));
		bmAirMentors.put(0, BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(icon, dimen,dimen, false)));
		dimen = Math.round(Utils.convertDpToPixel(80, getApplicationContext()));
		bmAirMentors.put(6, BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(icon, dimen,dimen, false)));
		dimen = Math.round(Utils.convertDpToPixel(60, getApplicationContext()));
		bmAirMentors.put(10, BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(icon, dimen,dimen, false)));
		dimen = Math.round(Utils.convertDpToPixel(40, getApplicationContext()));
		bmAirMentors.put(12, BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(icon, dimen,dimen, false)));
		icon.recycle();
		
		// Both clients are created once per activity instance; onStart and onStop init and de-init
		// the SDK through mCcdiClient on every visit.
		mAccountApi = new AccountApi(BYOCMapActivity.this);
		mCcdiClient = new CcdiClient(BYOCMapActivity.this);

		touchThreshold = Math.round(Utils.convertDpToPixel(40, getApplicationContext()));
	}

	@Override
	public void onMapLoaded() {
	}

	@Override
	public void onMapReady(GoogleMap map) {
		// The marker maps are created and firstLoad is set here because refreshBYOCData returns
		// early until googleMap is set; records fetched before the map was ready are drawn by the
		// call at the end.
		googleMap = map;
		
		googleMarkers = new HashMap<String, Marker>();
		googleMarkersId2Mac = new HashMap<String,String>();
		firstLoad = true;
		
		googleMap.setOnCameraChangeListener(this);
		googleMap.setInfoWindowAdapter(this);
		googleMap.setOnMarkerClickListener(this);
		
		refreshBYOCData();
	}

    @Override
    public void onCameraChange(CameraPosition cp) {
    	// replace MarkerIcon
    	float zoom = cp.zoom;
    	
    	// Picks the largest key the zoom strictly exceeds: zoom 11 passes 0, 6 and 10 but not 12,
    	// giving level 10 and the 60 dp icon; zoom exactly 6 stays at level 0.
    	int level = 0;
    	for(Integer key : bmAirMentors.keySet()) {
    		if(zoom>key) {
    			level = key;
    		}
    	}
    	
    	if(level!=currentLevel) {
        	currentLevel = level;
        	
        	BitmapDescriptor bd = bmAirMentors.get(currentLevel);
        	// Each marker is replaced by a new one at the same position with the new icon. Only
        	// icon, anchor, draggable flag and position are carried over, and the next
        	// refreshBYOCData sets the title again. A put on a key already present changes only
        	// the value, so the loop over the entry set can go on.
        	for(Map.Entry<String, Marker> item : googleMarkers.entrySet()) {
        		Marker marker = item.getValue();
        		MarkerOptions markerOption = new MarkerOptions();
        		markerOption.icon(bd);
        		markerOption.anchor(0.5f, 0.5f);
        		markerOption.draggable(false);
        		markerOption.position(marker.getPosition());

        		Marker markerNew = googleMap.addMarker(markerOption);
        		
        		googleMarkers.put(item.getKey(), markerNew);
        		googleMarkersId2Mac.put(markerNew.getId(), item.getKey());
        		
        		marker.remove();
        	}
    	}    	
    }    
    
	Map<String, Marker> googleMarkers = null;	// Mac->Marker
	/**
	 * Maps a marker's id to its device MAC, so getInfoContents can find the record behind a
	 * marker; onCameraChange adds an entry for each new id.
	 */
	Map<String, String> googleMarkersId2Mac = null;
    boolean firstLoad = true;
    
    /**
     * Creates a marker for each positioned device that lacks one, updates the title and position
     * of the others, and tracks the bounding box of the positioned devices for the first camera
     * move.
     */
    private void refreshBYOCData() {
    	if ( (getApplicationContext()==null) || (googleMap==null) ) {
    		return;
    	}
    	if (BYOC.AOPData.size()<=0) {
    		return;
    	}
    	
    	// The bounds start inverted, so the first positioned device sets both ends of each range.
    	double minLat = 90;
    	double maxLat = -90;
    	double minLng = 180;
    	double maxLng = -180;
    	
    	for(Map.Entry<String, JSONObject> sdAOP : BYOC.AOPData.entrySet()) {
    		// An entry missing LAT, LON or Name throws and is skipped after logging, and the
    		// bounds do not grow for it.
    		try {
				JSONObject obj = sdAOP.getValue();
				
	    		double lat = obj.getDouble("LAT");
	    		double lng = obj.getDouble("LON");
	    		
	    		Marker marker;
	    		if ( (lat == 0)&&(lng==0) ) {
    				// No position
					continue;
				}
	    		
	    		if (googleMarkers.containsKey(sdAOP.getKey()) == false) {
	        		MarkerOptions markerOption = new MarkerOptions();
	        		// New markers take the icon for the current zoom band, so they match markers
	        		// already rebuilt by onCameraChange.
	        		markerOption.icon(bmAirMentors.get(currentLevel));
	        		markerOption.anchor(0.5f,0.5f);
	        		markerOption.draggable(false);
	        		markerOption.position(new LatLng(lat, lng));
	        		
	        		marker = googleMap.addMarker(markerOption);
	        		
	        		googleMarkers.put(sdAOP.getKey(), marker);
	        		googleMarkersId2Mac.put(marker.getId(),sdAOP.getKey());
	    		} else {
	    			marker = googleMarkers.get(sdAOP.getKey());
	    		}
	    		
	    		// UPDATE
	    		marker.setTitle(obj.getString("Name"));
	    		marker.setPosition(new LatLng(lat, lng));
	    		
			    if(lat<minLat) {
			    	minLat = lat;
			    }
			    if(lat>maxLat) {
			    	maxLat = lat;
			    }
			    if(lng<minLng) {
			    	minLng = lng;
			    }
			    if(lng>maxLng) {
			    	maxLng = lng;
			    }
    		} catch (Exception ex) {
    			ex.printStackTrace();
    			Log.e(TAG, ex.toString());
    		}
    	}
    	
		// Runs on every redraw, so it also closes the location-wait dialog shown below on an
		// earlier call.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();	
		}
		// The camera moves only once, and later refreshes leave the view alone: it fits all devices
		// on the first refresh that produced a marker. While there is no marker yet, a location fix
		// is requested and the wait dialog is shown until a fix is held; the camera then centres on
		// that fix instead. The fit is given the screen's size, as the map may not be laid out yet.
		if (firstLoad) {
			if(googleMarkers.size() > 0) {
				firstLoad = false;
				googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
						new LatLngBounds(
								new LatLng(minLat, minLng),
								new LatLng(maxLat, maxLng)),
								getResources().getDisplayMetrics().widthPixels,
								getResources().getDisplayMetrics().heightPixels,
								200));
			} else {
				if (requestLocation()) {
					if ((mCurrentLocation != null) && (mCurrentLocation.latitude != 0.0) && (mCurrentLocation.longtitude != 0.0)) {
						firstLoad = false;
						googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(mCurrentLocation.latitude, mCurrentLocation.longtitude)));
					} else {
						mProgressDialog = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.waiting_byoc_data_location), true);
					}
				}
			}
		}
	}
    
    /**
     * Keeps the fix, cancels further updates and redraws. As mCurrentLocation is set before
     * refreshBYOCData runs, the requestLocation call inside it sees a held fix and opens no new
     * request.
     */
    LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			Log.d(TAG, String.format("onLocationChanged:%f,%f", location.getLatitude(), location.getLongitude()));
			
			GeoService.GeoPoint loc = new GeoService.GeoPoint(location.getLatitude(), location.getLongitude());
			
			mCurrentLocation = loc;
			
            if (mLocationManager != null) {
                try {
                    mLocationManager.removeUpdates(mLocationListener);
                } catch (SecurityException ex) {

                }
                mLocationManager = null;
            }
            refreshBYOCData();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * Returns true when it handles the click itself; returning false leaves the map's default
	 * handling, which centres on the marker and opens its info window.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		Projection proj = googleMap.getProjection();
		// Works in screen pixels, so the grouping follows the zoom: devices far apart on the
		// ground merge when zoomed out.
		Point scn = proj.toScreenLocation(marker.getPosition());
		
		// collect the devices lying within the touch threshold of the clicked marker
		JSONArray arr = new JSONArray();
		double minLat = 90;
    	double maxLat = -90;
    	double minLng = 180;
    	double maxLng = -180;
    	
    	for(Map.Entry<String, JSONObject> sdAOP : BYOC.AOPData.entrySet()) {
    		try {
				JSONObject obj = sdAOP.getValue();
				
	    		double lat = obj.getDouble("LAT");
	    		double lng = obj.getDouble("LON");
	    		
	    		// Here a device is left out when either coordinate is 0, a stricter test than
	    		// refreshBYOCData's, which skips only when both are.
	    		if ( (lat != 0.0) && (lng != 0.0) ) {
		    		Point pt = proj.toScreenLocation(new LatLng(lat, lng));
		    		// The test is a square: with touchThreshold at 80 px, a device 50 px right and
		    		// 90 px down is outside. The clicked marker lies at offset 0, 0 and is
		    		// included.
		    		if ( (Math.abs(pt.x-scn.x)<touchThreshold) && (Math.abs(pt.y-scn.y)<touchThreshold) ) {
		    			arr.put(obj);

					    if(lat<minLat) {
					    	minLat = lat;
					    }
					    if(lat>maxLat) {
					    	maxLat = lat;
					    }
					    if(lng<minLng) {
					    	minLng = lng;
					    }
					    if(lng>maxLng) {
					    	maxLng = lng;
					    }
		    		}
				}
    		} catch (Exception ex) {
    			ex.printStackTrace();
    			Log.e(TAG, ex.toString());
    		}
    	}
	
		try {
	    	if (arr.length()>1 ) {		 
	    		// && binds tighter than ||, so the picker shows when both spans are under 0.003
	    		// degrees, or at any zoom above 16. A group spanning 0.002 by 0.01 degrees at zoom
	    		// 14 instead zooms to its bounds with 200 px padding, spreading its markers apart.
	    		if (	(Math.abs(minLat-maxLat)<0.003) &&
	    				(Math.abs(minLng-maxLng)<0.003) ||
	    				(googleMap.getCameraPosition().zoom>16)) {
					return showMarkerSelector(marker, arr);
				} else {
					googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
							new LatLngBounds(
									new LatLng(minLat, minLng),
									new LatLng(maxLat, maxLng)),
									200));
					return true;
				}
	    	} else if (arr.length()==1) {
	    		googleMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
	    		marker.showInfoWindow();	// Show infoWindow when onClick
	    		return true;
	    	}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(TAG, ex.toString());
		}
		
    	// Reached when no device fell in the square, or when a camera call threw.
    	return false;
	}

	View viewInfoWindowSKU1 = null;
	View viewInfoWindowSKU2 = null;
	
	/**
	 * Null lets the map draw its default window frame and ask getInfoContents for the inside.
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}

	private Marker currentFocusMarker = null;
	
	/**
	 * Returns null, which gives the map's default contents, for a marker not in
	 * googleMarkersId2Mac or whose MAC has no record.
	 */
	@Override
	public View getInfoContents(Marker marker) {
		if (!googleMarkersId2Mac.containsKey(marker.getId())) {
			return null;
		}
    	String mac = googleMarkersId2Mac.get(marker.getId());
    	
    	if (!BYOC.AOPData.containsKey(mac)) {
    		return null;
    	}
    	return showMarkerInfo(marker, BYOC.AOPData.get(mac));
	}
	
	/**
	 * Fills one of two cached views, chosen by the record's Type, and returns it; each view is
	 * inflated once and refilled on every call, whichever marker asks. A Type matching the name
	 * compared below, ignoring case, gets the second layout; any other Type, or none, gets the
	 * first.
	 */
	private View showMarkerInfo(Marker marker, JSONObject info) {
		// Remembered so the refresh runnable can redraw this marker's open window with new data.
		currentFocusMarker = marker;
		
		String sku = "Air Mentor Pro";
		try {
			sku = info.getString("Type");
		} catch(Exception e) {
		}
		
		InfoWindowTag				tag;
		View						view = null;
		
		if (sku.equalsIgnoreCase("Air Mentor")) {
	    	if (viewInfoWindowSKU2 == null) {
	    		viewInfoWindowSKU2 = (LayoutInflater.from(getApplicationContext())).inflate(R.layout.byoc_map_marker_sku2, null, false);
	    		
	    		tag = new InfoWindowTag();
	    		tag.tvName = (TextView)viewInfoWindowSKU2.findViewById(R.id.byoc_text_name);
	    		tag.tvIAQ = (TextView)viewInfoWindowSKU2.findViewById(R.id.byoc_text_iaq);
	    		tag.tvPM100 = (TextView)viewInfoWindowSKU2.findViewById(R.id.byoc_text_pm100);
	    		tag.tvTemperature = (TextView)viewInfoWindowSKU2.findViewById(R.id.byoc_text_temperature);
	    		tag.tvVOC = (TextView)viewInfoWindowSKU2.findViewById(R.id.byoc_text_voc);
	    		tag.tvHumidity = (TextView)viewInfoWindowSKU2.findViewById(R.id.byoc_text_humidity);
	    		tag.tvTime = (TextView)viewInfoWindowSKU2.findViewById(R.id.byoc_text_time);
	    		viewInfoWindowSKU2.setTag(tag);
	    	}
	    	view = viewInfoWindowSKU2;
		} else {
	    	if (viewInfoWindowSKU1 == null) {
	    		viewInfoWindowSKU1 = (LayoutInflater.from(getApplicationContext())).inflate(R.layout.byoc_map_marker_sku1, null, false);
	    		
	    		tag = new InfoWindowTag();
	    		tag.tvName = (TextView)viewInfoWindowSKU1.findViewById(R.id.byoc_text_name);
	    		tag.tvIAQ = (TextView)viewInfoWindowSKU1.findViewById(R.id.byoc_text_iaq);
	    		tag.tvPM25 = (TextView)viewInfoWindowSKU1.findViewById(R.id.byoc_text_pm25);
	    		tag.tvPM100 = (TextView)viewInfoWindowSKU1.findViewById(R.id.byoc_text_pm100);
	    		tag.tvCO2 = (TextView)viewInfoWindowSKU1.findViewById(R.id.byoc_text_co2);
	    		tag.tvTemperature = (TextView)viewInfoWindowSKU1.findViewById(R.id.byoc_text_temperature);
	    		tag.tvVOC = (TextView)viewInfoWindowSKU1.findViewById(R.id.byoc_text_voc);
	    		tag.tvHumidity = (TextView)viewInfoWindowSKU1.findViewById(R.id.byoc_text_humidity);
	    		tag.tvTime = (TextView)viewInfoWindowSKU1.findViewById(R.id.byoc_text_time);
	    		viewInfoWindowSKU1.setTag(tag);
	    	}
	    	view = viewInfoWindowSKU1;
		}
		
		if ( (view!=null) && (view.getTag() instanceof InfoWindowTag)) {
			tag = (InfoWindowTag)view.getTag();
			// Any missing key throws into the empty catch, leaving the fields after that point
			// showing what the view held before.
			try {
				double v = info.getDouble("IAQ");
				// With lower bounds 0, 50 and 100, an IAQ of 72 takes the 0 colour, moves to the
				// 50 colour and stops at 100. An IAQ below the lowest bound keeps the first
				// colour.
				float color_recommand = Float.MIN_VALUE;
    			// mColorMapping is a TreeMap, so the bands' lower bounds arrive in ascending order. The
    			// first value is the fallback. Each lower bound the IAQ reaches moves the choice to that
    			// band's colour, and the first bound above the IAQ stops the scan.
    			// Float.MIN_VALUE marks "not yet set".
    			for(Iterator it=mColorMapping.entrySet().iterator(); it.hasNext(); ) {
    				Map.Entry<Integer, Integer> item = (Map.Entry<Integer, Integer>)it.next();
    				if (color_recommand == Float.MIN_VALUE) {
    					color_recommand = item.getValue();
    				}
    				
    				if (v < item.getKey()) {
    					break;
    				}
    				color_recommand = item.getValue();
    			}
				
				tag.tvName.setText(info.getString("Name"));
				tag.tvIAQ.setText(String.format("%d", Math.round(v)));
				tag.tvIAQ.setTextColor(Math.round(color_recommand));
				// tvPM25 and tvCO2 are null for the second layout, so those readings are not read
				// for it.
				if (tag.tvPM25 != null) {
		    		v = info.getDouble("PM25");
		    		// Readings are clamped for display: 0.4 shows as <1 and 612 as >500, while
		    		// values between are rounded.
		    		if(v<1) {
		    			tag.tvPM25.setText("<1");
			    	} else if(v>500) {
			    		tag.tvPM25.setText(">500");
			    	} else {
			    		tag.tvPM25.setText(String.format("%d", Math.round(v)));	
			    	}
				}
	    		// PM100 wins when both keys are present; with neither, v stays 0 and the field
	    		// shows <1.
	    		v = 0;
	    		if (info.has("PM10")) {
	    			v = info.getDouble("PM10");
	    		}
	    		if (info.has("PM100")) {
	    			v = info.getDouble("PM100");
	    		}
			    	if(v<1) {
		    			tag.tvPM100.setText("<1");
			    	} else if(v>1000) {
			    		tag.tvPM100.setText(">1000");
			    	} else {
			    		tag.tvPM100.setText(String.format("%d", Math.round(v)));	
			    	}
	    		if (tag.tvCO2 != null) {
		    		v = info.getDouble("CO2");
			    	tag.tvCO2.setText(String.format("%d", Math.round(v)));
	    		}
		    	v = info.getDouble("VOC");
		    	tag.tvVOC.setText(String.format("%d", Math.round(v)));
		    	v = info.getDouble("TEMP");
		    	if (!unitTemperatureType) {
		    		v = Utils.temperatureC2F(v);
		    	}
		    	tag.tvTemperature.setText(String.format("%.1f %s", v, unitTemperature));
		    	v = info.getDouble("HUM");
		    	tag.tvHumidity.setText(String.format("%.1f %s", v, unitHumidity));
		    	// TICK is read as epoch milliseconds, and the shared formatter is set to the
		    	// device's zone before each use.
		    	Calendar calenadar = Calendar.getInstance();
				calenadar.setTimeInMillis(info.getLong("TICK"));
				
				Utils.datetimeFormat.setTimeZone(TimeZone.getDefault());
				String meatureFormat = getResources().getString(R.string.air_plan_chart_meature_format);			
		        tag.tvTime.setText(String.format(meatureFormat, Utils.datetimeFormat.format(calenadar.getTime())));
			} catch (Exception e) {
			}
		}
		
		return view;
	}
	
	/**
	 * Lists the group's device names; tapping one centres on that device's marker and opens its
	 * info window. Returns true so the map adds no default handling of the click.
	 */
	private boolean showMarkerSelector(Marker marker, final JSONArray marker_list) {
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
		builderSingle.setIcon(R.drawable.aop_icon);
		builderSingle.setTitle(R.string.byoc_picker_title);
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
		int length = marker_list.length();
		// Names are added in array order, and the tapped position is used as an index into
		// marker_list.
		for(int idx=0; idx<length; idx++) {
			try {
				JSONObject item = marker_list.getJSONObject(idx);
				
				arrayAdapter.add(item.getString("Name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		builderSingle.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builderSingle.setAdapter(arrayAdapter,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						try {
							JSONObject item = marker_list.getJSONObject(which);
							String mac = item.getString("MacAddress");

						    // A MAC without a marker is ignored.
						    if (googleMarkers.containsKey(mac)) {
						    	Marker marker = googleMarkers.get(mac);
						    	googleMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
						    	marker.showInfoWindow();
						    }
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
		builderSingle.show();
		
		return true;
	}

}
