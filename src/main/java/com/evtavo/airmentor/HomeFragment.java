/*
 * Shows a wheel of air-quality sources and a grid of readings for whichever source has focus. The
 * sources are one outdoor station, locally bound sensor devices and AOP devices pushed in through
 * refreshAOPSensorData, all kept in mAirPlanView under a MAC address or the key "Outdoor".
 * onResume registers mBroadcast, starts the asynchronous outdoor load, reconciles the wheel with
 * the devices marked bound in preferences, and queries the latest stored row for each new device.
 * Broadcasts and query callbacks update the wheel children and call triggerFocusListener. The
 * wheel's item-click listener then runs refreshInformationData, which picks and fills a cached
 * grid and asynchronously sets trend arrows from 24-hour averages.
 */
package com.evtavo.airmentor;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evtavo.airmentor.database.AirPlanDatabaseHelper;
import com.evtavo.airmentor.service.AirPlanService;
import com.evtavo.airmentor.ui.AirPlanWheelView;
import com.evtavo.airmentor.ui.AirPlanWheelView.AirPlanWheelViewChild;
import com.evtavo.airmentor.util.GeoService;
import com.evtavo.airmentor.util.Utils;
import com.evtavo.data.provider.AQXCondition;
import com.evtavo.data.provider.AQXSite;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {
	
	private static String TAG = "HomeFragement";
	
	/**
	 * Trend window in seconds: 3600 * 24 = 86400. It is subtracted from the current epoch time in
	 * seconds when the trend query is built in refreshInformationData.
	 */
	public static int TREND_PERIOD = 3600 * 24;    // 24hr
	
	/**
	 * Evaluates to 100000. It is compared with GeoPoint.getGeoDistance between the outdoor site
	 * and the stored location; beyond it no outdoor child is created and checkOOBE runs instead.
	 */
	public static int OUTDOOR_DISTANCE_TRESHOLD = 1000 * 100;
	
	/**
	 * Static, so the list is built once per process and shared by every instance of this fragment.
	 * createInformationData rebinds each entry's view fields to the grid it builds last.
	 */
	static List<AirPlanGridData> OUTDOOR_DATA = null;

	/**
	 * Six entries, laid out as a 3-column by 2-row grid for devices and for AOP sources.
	 */
	static List<AirPlanGridData> INDOOR_DATA = null;

	/**
	 * Four entries in a 2 by 2 grid. They reuse the pm100 and voc keys with the dust and gas
	 * labels, so value filling and trend lookup treat them as PM10 and VOC.
	 */
	static List<AirPlanGridData> INDOOR_DATA_VER2 = null;

	private Context mContext;
	
	private View mView;
	
	/**
	 * Held only so the dialog built in editDeviceName has a reference; the dialog finds the device
	 * again from its own arguments.
	 */
	private RenameDialog mRenameDialog;
	
	/**
	 * Maps a MAC address, or "Outdoor" for the outdoor station, to its wheel child. getMacByView
	 * and editDeviceName search it in reverse by object identity, so every child must be stored
	 * under exactly one key.
	 */
	private Map<String, AirPlanWheelView.AirPlanWheelViewChild> mAirPlanView = new HashMap<String, AirPlanWheelView.AirPlanWheelViewChild>();
	
	private AirPlanWheelView mWheelView;
	
	
	Drawable mIconIndoor = null;
	
	Drawable mIconOutdoor = null;

	Drawable mIconAcerAOP = null;
	
	/**
	 * One of these four backgrounds is set on mView each time refreshInformationData picks a
	 * branch for the focused child.
	 */
	private Drawable backgroundOutdoor;
	
	private Drawable backgroundSKU1;
	
	private Drawable backgroundSKU2;
	
	private Drawable backgroundBYOC;	
    
	private ImageView ivBattery;
	
	private TextView tvBattery;
	
	private TextView tvFocusName;
	
	private TextView tvFocusDescription;
	
	private TextView tvFocusMeatureDatetime;
	
	private ImageView ivFocusRecommendButton;
	
	/**
	 * layoutGeneral is the normal home content and layoutPicDemo the horizontal image strip; the
	 * picDemo broadcast and picDemoRunnable toggle which one is visible.
	 */
	private ViewGroup layoutGeneral;

	private HorizontalScrollView layoutPicDemo;
			
	private LinearLayout layoutPicDemoInternal;
	
	RelativeLayout mInformationContainer = null;

	/**
	 * Each grid is created lazily the first time a focused child needs it, with cell sizes taken
	 * from mInformationContainer at that moment. It is then reused, so a later change in container
	 * size does not resize it.
	 */
	GridLayout mLayoutIndoor = null;

	GridLayout mLayoutIndoorVer2 = null;

	GridLayout mLayoutOutdoor = null;
	
	/**
	 * Last focus reported to the item-click listener. It is compared by identity so the
	 * focus-changed broadcast goes out only when a different child takes focus.
	 */
	AirPlanWheelViewChild mCurrentFocus = null;

	ImageView mButtonAddEvent = null;
	
	Toast mToast = null;
	
	/**
	 * Created on the main looper in onCreateView. It runs the grid attachment, the debounced
	 * multi-click action and the picture-demo scrolling on the UI thread.
	 */
	Handler mHandler = null;
	
	/**
	 * Set once the outdoor site query returns a row. A single double-click on the outdoor child
	 * calls Utils.enableGPS only while this is still false.
	 */
	boolean bLoadOutdoor = false;
	
	/**
	 * Becomes true the first time the demo images are loaded, so later picDemo broadcasts reuse
	 * the same image strip instead of adding the images again.
	 */
	private boolean picDemo = false;
	
	/**
	 * Builds the view only once and keeps it in mView. On later calls it detaches the view from
	 * its old parent and returns it, so listeners, cached grids and wheel children survive the
	 * view being recreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup containner, Bundle savedInstancedState){
		// Bound to the main looper so every Runnable posted through it touches views on the UI
		// thread.
		mHandler = new Handler(getActivity().getMainLooper());
		
		mContext = getActivity().getApplicationContext(); 
		backgroundOutdoor = mContext.getResources().getDrawable(R.drawable.home_background_outdoor);
		backgroundSKU1    = mContext.getResources().getDrawable(R.drawable.home_background_sensor_sku1);
		backgroundSKU2    = mContext.getResources().getDrawable(R.drawable.home_background_sensor_sku2);
		backgroundBYOC    = mContext.getResources().getDrawable(R.drawable.byoc_welcome_background);
		
		
		
		// The label and formatter strings are read once, when a list is still null. Later calls
		// and later instances of this fragment reuse the same objects.
		if(OUTDOOR_DATA == null){
			OUTDOOR_DATA = new ArrayList<AirPlanGridData>();
			OUTDOOR_DATA.add( new AirPlanGridData("pm25",           getResources().getString(R.string.aqx_condition_data_pm25),        getResources().getString(R.string.aqx_condition_formatter)) );
			OUTDOOR_DATA.add( new AirPlanGridData("no2",            getResources().getString(R.string.aqx_condition_data_no2),         getResources().getString(R.string.aqx_condition_formatter)) );
			OUTDOOR_DATA.add( new AirPlanGridData("temperature",    getResources().getString(R.string.aqx_condition_data_temperature), getResources().getString(R.string.aqx_condition_formatter_temperature)) );
			OUTDOOR_DATA.add( new AirPlanGridData("pm100",          getResources().getString(R.string.aqx_condition_data_pm100),       getResources().getString(R.string.aqx_condition_formatter)) );
			OUTDOOR_DATA.add( new AirPlanGridData("co",             getResources().getString(R.string.aqx_condition_data_co),          getResources().getString(R.string.aqx_condition_formatter)) );
			OUTDOOR_DATA.add( new AirPlanGridData("humidity",       getResources().getString(R.string.aqx_condition_data_humidity),    getResources().getString(R.string.aqx_condition_formatter_humidity)) );
			OUTDOOR_DATA.add( new AirPlanGridData("o3",             getResources().getString(R.string.aqx_condition_data_o3),          getResources().getString(R.string.aqx_condition_formatter)) );
			OUTDOOR_DATA.add( new AirPlanGridData("so2",            getResources().getString(R.string.aqx_condition_data_so2),         getResources().getString(R.string.aqx_condition_formatter)) );
			// The trailing null fills the ninth cell of the 3 by 3 outdoor grid.
			// createInformationData leaves that cell blank and hides its splitter.
			OUTDOOR_DATA.add( null );

		}
		
		if(INDOOR_DATA == null){
			INDOOR_DATA = new ArrayList<AirPlanGridData>();
			INDOOR_DATA.add( new AirPlanGridData("pm25",           getResources().getString(R.string.aqx_condition_data_pm25),        getResources().getString(R.string.aqx_condition_formatter)) );
			INDOOR_DATA.add( new AirPlanGridData("co2",            getResources().getString(R.string.aqx_condition_data_co2),         getResources().getString(R.string.aqx_condition_formatter)) );
			INDOOR_DATA.add( new AirPlanGridData("temperature",    getResources().getString(R.string.aqx_condition_data_temperature), getResources().getString(R.string.aqx_condition_formatter_temperature)) );
			INDOOR_DATA.add( new AirPlanGridData("pm100",          getResources().getString(R.string.aqx_condition_data_pm100),       getResources().getString(R.string.aqx_condition_formatter)) );
			INDOOR_DATA.add( new AirPlanGridData("voc",            getResources().getString(R.string.aqx_condition_data_voc),         getResources().getString(R.string.aqx_condition_formatter)) );
			INDOOR_DATA.add( new AirPlanGridData("humidity",       getResources().getString(R.string.aqx_condition_data_humidity),    getResources().getString(R.string.aqx_condition_formatter_humidity)) );
		}

		if(INDOOR_DATA_VER2 == null){
			INDOOR_DATA_VER2 = new ArrayList<AirPlanGridData>();
			INDOOR_DATA_VER2.add( new AirPlanGridData("pm100",          getResources().getString(R.string.aqx_condition_data_dust),       getResources().getString(R.string.aqx_condition_formatter)) );
			INDOOR_DATA_VER2.add( new AirPlanGridData("temperature",    getResources().getString(R.string.aqx_condition_data_temperature), getResources().getString(R.string.aqx_condition_formatter_temperature)) );
			INDOOR_DATA_VER2.add( new AirPlanGridData("voc",            getResources().getString(R.string.aqx_condition_data_gas),         getResources().getString(R.string.aqx_condition_formatter)) );
			INDOOR_DATA_VER2.add( new AirPlanGridData("humidity",       getResources().getString(R.string.aqx_condition_data_humidity),    getResources().getString(R.string.aqx_condition_formatter_humidity)) );
		}

		
		// All view lookups and listeners below run only on the first inflation; the else branch
		// reuses the existing view.
		if(mView == null){
			mView = inflater.inflate(R.layout.fragment_home, null, false);
			mIconIndoor = getResources().getDrawable(R.drawable.planair_icon_indoor);
			mIconOutdoor = getResources().getDrawable(R.drawable.planair_icon_outdoor);

			mIconAcerAOP = getResources().getDrawable(R.drawable.planair_icon_byoc);

			mWheelView = (AirPlanWheelView)mView.findViewById(R.id.airplan_home_wheel);
			mInformationContainer = (RelativeLayout)mView.findViewById(R.id.home_information_data);
			
			layoutGeneral    = (ViewGroup) mView.findViewById(R.id.layout_general);
			layoutPicDemo    = (HorizontalScrollView) mView.findViewById(R.id.layout_pic_demo);
			layoutPicDemoInternal = (LinearLayout)mView.findViewById(R.id.layout_pic_demo_internal);
			
			// The picture-demo strip stays hidden until a picDemo broadcast arrives with image
			// files present.
			if(layoutPicDemo != null)
				layoutPicDemo.setVisibility(View.INVISIBLE);
				
			tvFocusName        = (TextView)mView.findViewById(R.id.home_focus_name);
			tvFocusDescription = (TextView)mView.findViewById(R.id.home_focus_description);
			ivFocusRecommendButton = (ImageView)mView.findViewById(R.id.home_focus_button_recommend);
			
			tvFocusMeatureDatetime = (TextView)mView.findViewById(R.id.home_information_meature_datetime);
			ivBattery          = (ImageView)mView.findViewById(R.id.home_information_image_battery);
			tvBattery = (TextView)mView.findViewById(R.id.home_information_battery);
			tvFocusMeatureDatetime = (TextView)mView.findViewById(R.id.home_information_meature_datetime);			
			
			// The button starts hidden. refreshInformationData hides it on every refresh and shows
			// it only for a device whose condition has showRecommend set.
			if(ivFocusRecommendButton != null){
				ivFocusRecommendButton.setClickable(true);
				ivFocusRecommendButton.setVisibility(View.INVISIBLE);
				ivFocusRecommendButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// Starts RecommendActivity with the focused site's current condition and
						// the MAC address that getMacByView resolves from the wheel's current
						// focus.
						if(mCurrentFocus != null){
							AQXSite aqxSite = (AQXSite)mCurrentFocus.getTag();
							if(aqxSite != null){
								String mac = getMacByView(getCurrentFocus());
								Intent intent=new Intent(getActivity(), RecommendActivity.class);
				                intent.putExtra("condition", aqxSite.getCurrentCondition() );
				                intent.putExtra("macAddress", mac );
				                getActivity().startActivity(intent);
								
							}
						}
					}					
				});					
			}
			
			if(ivBattery != null)
				ivBattery.setVisibility(View.GONE);

			if(tvBattery != null)
				tvBattery.setVisibility(View.GONE);

			
			// Main path for redrawing the focus area. The wheel calls it on taps, and other code
			// re-runs it for the current focus through mWheelView.triggerFocusListener after new
			// data arrives.
			mWheelView.setOnItemClickListener(new AirPlanWheelView.OnItemClickListener() {
				
				@Override
				public void onItemClick(View parent,
						AirPlanWheelViewChild focus) {
					// The callback can fire after the fragment has detached, when getActivity
					// returns null and the resources and broadcasts below are unavailable.
					if(getActivity() == null)
						return;
					
					if(tvFocusName != null && tvFocusDescription != null){
						if(focus == null){
							tvFocusName.setText("");					
							tvFocusDescription.setText("");
						}else{
							tvFocusName.setText(focus.getName());
						}
					
					}					
					
					if(tvFocusMeatureDatetime != null){
						if(focus == null)
							tvFocusMeatureDatetime.setText("");
						else{
							tvFocusName.setText(focus.getName());
							// An AOP child carries a JSONObject tag whose TICK value is epoch
							// milliseconds. Any other child carries an AQXSite, and the time shown
							// is its condition's publish time string.
							if(focus.getSourceType().equalsIgnoreCase("ACER_AOP") && focus.getTag() instanceof JSONObject){
								JSONObject jsonObject = (JSONObject)focus.getTag();
								if(jsonObject != null && jsonObject.has("TICK")){
									try{									
										if(jsonObject.has("TICK")){
											Calendar calenadar = Calendar.getInstance();
											calenadar.setTimeInMillis( jsonObject.getLong("TICK") );
											// Utils.datetimeFormat is a shared static formatter,
											// so its time zone is set to the device default before
											// each use.
											Utils.datetimeFormat.setTimeZone(TimeZone.getDefault());
											String formatter = mContext.getResources().getString(R.string.air_plan_chart_meature_format);
											tvFocusMeatureDatetime.setText(String.format(formatter, Utils.datetimeFormat.format(calenadar.getTime()) ));
										}
									}catch(JSONException ex){
										// A TICK value that cannot be read as a long shows "--"
										// instead of a time.
										tvFocusMeatureDatetime.setText("--");
									}
								}
								
							}else{
								AQXSite aqxSite = (AQXSite)focus.getTag();															
								if(aqxSite!=null && aqxSite.getCurrentCondition()!=null){
									String formatter = mContext.getResources().getString(R.string.air_plan_chart_meature_format);
									tvFocusMeatureDatetime.setText(String.format( formatter, aqxSite.getCurrentCondition().getPublishTime()) );
								}
							}
						}
					}
					
					// Runs before the focus comparison, so re-triggering the same focus still
					// redraws its data.
					refreshInformationData(focus);
					if(mCurrentFocus != focus){
						mCurrentFocus = focus;
						// Receivers can tell the outdoor station apart by the boolean extra
						// "Outdoor", which is present only when that child has focus.
						Intent intent = new Intent("com.evtavo.planair.homefocuas.changed");
						if(mCurrentFocus == mAirPlanView.get("Outdoor"))
							intent.putExtra("Outdoor", true);
						getActivity().sendBroadcast(intent);
					}
				}
			});
			
			mWheelView.setOnItemMultipleClickListener(new AirPlanWheelView.OnItemMultipleClickListener(){

				@Override
				public void onItemLongPressed(View view,
						AirPlanWheelViewChild item) {
				}

				@Override
				public void onDoubleItemClick(View view, AirPlanWheelViewChild item, int doubleClickCount) {
					// A single double-click on the outdoor child only asks for GPS while outdoor
					// data is not yet loaded. Every other child or click count goes through the
					// debounced runnable.
					if(item == mAirPlanView.get("Outdoor") && doubleClickCount==1){
						if(!bLoadOutdoor)
							Utils.enableGPS(getActivity());
					}else{
						// Each new click cancels the pending run and schedules it again 1000 ms
						// later. A burst of clicks each less than a second apart therefore runs
						// once, with the last count; for example the tenth click shows the model
						// name.
						mHandler.removeCallbacks(mMutipleItemRunnable);
						mMutipleItemRunnable.setContent(item, doubleClickCount);
						mHandler.postDelayed(mMutipleItemRunnable, 1000);
					}	
				}});
			
			mButtonAddEvent = (ImageView)mView.findViewById(R.id.home_button_add_event);
			// Opens the event editor for the focused device. refreshInformationData hides this
			// button for the outdoor station, AOP sources and demo sites, so in practice it serves
			// bound devices.
			mButtonAddEvent.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(getCurrentFocus() != null){
						String mac = getMacByView(getCurrentFocus());
						if(mac != null && mac.length() > 0){
							Intent intent=new Intent(getActivity(), EventEditorActivity.class);
							intent.putExtra("macAddress",mac);							
							getActivity().startActivity(intent);
						}
					}	
				}				
			});
		
		}else{
			// Reached when the view is reused: the inflated view may still belong to the previous
			// container, and adding it again would fail while it has a parent.
			ViewGroup parent = (ViewGroup) mView.getParent();
			parent.removeView(mView);
		}
		
		return mView;
	}
	
	/**
	 * Unregisters the receiver registered in onResume; the two calls are always paired by the
	 * fragment lifecycle.
	 */
	@Override
	public void onPause(){
		super.onPause();
		
		getActivity().unregisterReceiver(mBroadcast);
	}
	
	@Override
	public void onResume(){
		super.onResume();
				
		// A single receiver instance listens for six actions, and onReceive branches on the action
		// string.
		getActivity().registerReceiver(mBroadcast, new IntentFilter("com.evtavo.planair.device.aqxupdate"));
		getActivity().registerReceiver(mBroadcast, new IntentFilter("com.evtavo.planair.location.aqxupdate"));
		getActivity().registerReceiver(mBroadcast, new IntentFilter("com.evtavo.planair.device.rename"));
		getActivity().registerReceiver(mBroadcast, new IntentFilter("com.evtavo.planair.device.connection"));
		getActivity().registerReceiver(mBroadcast, new IntentFilter("com.evtavo.planair.autoplay"));
		getActivity().registerReceiver(mBroadcast, new IntentFilter("com.evtavo.planair.picDemo"));

		
	
		List<String> lstMacAddress = new ArrayList<String>();
		lstMacAddress.add("-1");
		
		// Starts asynchronous queries whose callbacks later create or update the outdoor child;
		// onResume does not wait for them.
		loadOutdoorData();
		
		
		// Sent only after mBroadcast is registered, so any aqxupdate broadcast sent in response
		// reaches this fragment.
		Intent regIntent = new Intent("com.evtavo.planair.device.regaqxupdate");
		getActivity().sendBroadcast(regIntent);
		
		// First pass: picks a bound device child as the fallback focus for deletions. When several
		// are bound, the last one in the HashMap's iteration order wins.
		Iterator<String> iteratorMAC = mAirPlanView.keySet().iterator();
		
		SharedPreferences sharedPreferences;
		SharedPreferences globalSharedPreferences = mContext.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
		Set<String> bleAddresses = globalSharedPreferences.getStringSet("BleAddresses", new HashSet<String>());		
		AirPlanWheelViewChild defaultSelect = null;
		while(iteratorMAC.hasNext()){
			final String mac = iteratorMAC.next();
			if(mac.equalsIgnoreCase("Outdoor"))
				continue;
			sharedPreferences = mContext.getSharedPreferences("DEVICE_" + mac, Context.MODE_MULTI_PROCESS);
			if(sharedPreferences != null && sharedPreferences.getBoolean("bind", false) ){
				defaultSelect = mAirPlanView.get(mac);
				continue;
			}			
		}
		// Second pass: removes every non-outdoor child whose MAC lacks the bind flag, AOP children
		// included, and hands deletChildView the fallback focus chosen above.
		iteratorMAC = mAirPlanView.keySet().iterator();			
		while(iteratorMAC.hasNext()){
			final String mac = iteratorMAC.next();
			if(mac.equalsIgnoreCase("Outdoor"))
				continue;
			sharedPreferences = mContext.getSharedPreferences("DEVICE_" + mac, Context.MODE_MULTI_PROCESS);
			if(sharedPreferences != null && sharedPreferences.getBoolean("bind", false) ){
				continue;
			}
			mWheelView.deletChildView(mAirPlanView.get(mac), defaultSelect);
			mAirPlanView.remove(mac);
			// A fresh iterator is taken after each removal because the old one would fail once the
			// map changes. Entries already kept are visited again and skipped, since they are
			// still bound.
			iteratorMAC = mAirPlanView.keySet().iterator();
		}
		

		
		// Third pass: adds a child for each bound address in the global BleAddresses set that is
		// not yet on the wheel, and records those MACs for the database refresh.
		AirPlanWheelViewChild newFocus = null;
		String macAdress;		
		List<String> lstMACs = new ArrayList<String>();
		Iterator<String> iterator = bleAddresses.iterator();		

		while(iterator.hasNext()){
			macAdress = iterator.next();
			sharedPreferences = mContext.getSharedPreferences("DEVICE_" + macAdress, Context.MODE_MULTI_PROCESS);
			if(sharedPreferences != null && sharedPreferences.getBoolean("bind", false)){
				if(!mAirPlanView.containsKey(macAdress)){
					lstMACs.add(macAdress);
					AQXSite aqxSite = new AQXSite();
					aqxSite.setAddress(macAdress);
					final AirPlanWheelViewChild wheelViewChild = mWheelView.createChildView(macAdress);
					wheelViewChild.setTag(aqxSite);
					wheelViewChild.setSourceType("AirMentor");
					wheelViewChild.setDescription("IAQ");
					// Placeholder index until a stored or broadcast reading calls setValue with
					// the real PSI.
					wheelViewChild.setValue(Float.MIN_VALUE);
					wheelViewChild.setIcon(mIconIndoor);
					// Falls back to the MAC address when no name has been stored for the device.
					wheelViewChild.setName(sharedPreferences.getString("name", macAdress));
					wheelViewChild.setStrindID(macAdress);
					mAirPlanView.put(macAdress, wheelViewChild);
					if(newFocus == null)
						newFocus = wheelViewChild;
				}
			}
		}
		
		// When the outdoor station held focus, focus moves to the first device just added, so a
		// newly bound device is shown at once.
		if(newFocus != null){
			AirPlanWheelViewChild currentFocus = mWheelView.getCurrentFocus();			
			if(mAirPlanView.containsKey("Outdoor")) {
				 if (mAirPlanView.get("Outdoor") == currentFocus){
					 mWheelView.setCurrentFocus( newFocus );
				 }
			 }
			
		}
		
		// Only the newly added devices are queried; devices already on the wheel keep their
		// current data.
		refreshIndoorData( lstMACs );
	}
	
	/**
	 * Runs on the main thread for the six actions registered in onResume, and is active only
	 * between onResume and onPause.
	 */
	private BroadcastReceiver mBroadcast=new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {        	
        		
        	if("com.evtavo.planair.device.aqxupdate".equals(intent.getAction())){
        		// Both extras are required. A broadcast without a name or address changes nothing.
        		if(intent.hasExtra("deviceName") && intent.hasExtra("deviceAddress") ){        			
        			String deviceAddress = intent.getStringExtra("deviceAddress");
        			
        			final AirPlanWheelViewChild wheelViewChild;
        			// An unknown address gets a new child with an AQXSite tag.
        			if(mAirPlanView.containsKey(deviceAddress)) {
        				wheelViewChild = mAirPlanView.get(deviceAddress);
        			} else {
        				AQXSite aqxSite = new AQXSite();
    					aqxSite.setAddress(deviceAddress);
	        			wheelViewChild = mWheelView.createChildView(deviceAddress);
	        			wheelViewChild.setTag(aqxSite);
	        			wheelViewChild.setDescription("IAQ");
	        			wheelViewChild.setValue(Float.MIN_VALUE);
	        			wheelViewChild.setIcon(mIconIndoor);
	        			wheelViewChild.setStrindID(deviceAddress);
	        			mAirPlanView.put(deviceAddress, wheelViewChild);                
        			}
                    
                    final AQXSite aqxSite;
                    // The else branch turns an existing child whose tag is not an AQXSite, such as
                    // a JSON-tagged AOP child, into a device child with a fresh site.
                    if(wheelViewChild.getTag() instanceof AQXSite){
                    	aqxSite = (AQXSite)wheelViewChild.getTag();
                    }else{
	        			aqxSite = new AQXSite();
						aqxSite.setAddress(deviceAddress);
	        			wheelViewChild.setTag(aqxSite);
	        			wheelViewChild.setIcon(mIconIndoor);
	        			wheelViewChild.setSourceType("AirMentor");
	        			wheelViewChild.setStrindID(deviceAddress);
                    }
                    // The broadcast name is used first. A name stored in preferences then
                    // overrides it, and when none is stored the broadcast name is saved as the
                    // device's name.
                    aqxSite.setName(intent.getStringExtra("deviceName"));
                    
                    AQXCondition aqxCondition = null;
                    if(intent.hasExtra("aqxCondition")){
                    	aqxCondition = intent.getParcelableExtra("aqxCondition");
                        aqxSite.setCurrentCondition(aqxCondition);
                    }
                    
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("DEVICE_" + deviceAddress, Context.MODE_MULTI_PROCESS);

                    String name = sharedPreferences.getString("name", "");
                    wheelViewChild.setName(aqxSite.getName());
                    
                    if( name == null || name.length() <= 0) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("name", aqxSite.getName());
                        editor.apply();
                        
                    }else{
                    	wheelViewChild.setName(name);
                    }
                    
                    if(aqxSite.getCurrentCondition() != null){
                    	// The wheel value is the condition's PSI; without a condition the previous
                    	// value stays.
                    	wheelViewChild.setValue(aqxSite.getCurrentCondition().getPSI());
                    }
                                                        
                    // Animation is on when no condition came with the broadcast, or when any of
                    // the six sensor states equals PLANAIR_WARNING_UP. animation is called only
                    // when that state differs from the child's current one.
                    boolean animation = false;
                    if(aqxCondition == null)
                    	animation = true;
                    
                    if(aqxCondition != null){
                        if( aqxCondition.getSensorCO2() == AQXCondition.SensorState.PLANAIR_WARNING_UP.getValue())
                        	animation = true;
                        
                        if( aqxCondition.getSensorPM25() == AQXCondition.SensorState.PLANAIR_WARNING_UP.getValue())
                        	animation = true;
                        
                        if( aqxCondition.getSensorPM100() == AQXCondition.SensorState.PLANAIR_WARNING_UP.getValue())
                        	animation = true;
                        
                        if( aqxCondition.getSensorTemperature() == AQXCondition.SensorState.PLANAIR_WARNING_UP.getValue())
                        	animation = true;

                        if( aqxCondition.getSensorHumidity() == AQXCondition.SensorState.PLANAIR_WARNING_UP.getValue())
                        	animation = true;
                        
                        if( aqxCondition.getSensorVOC() == AQXCondition.SensorState.PLANAIR_WARNING_UP.getValue())
                        	animation = true;                    
                    }
                    
                    if(animation != wheelViewChild.getEnableAnimation())
                    	wheelViewChild.animation(animation);
                    
                    // Redraws the information area when the updated child is the one in focus.
                    if(mWheelView.getCurrentFocus() == wheelViewChild){
                    	mWheelView.triggerFocusListener();
                    }
        		}
        	}else if("com.evtavo.planair.location.aqxupdate".equals(intent.getAction())){
        		// A location update re-runs the outdoor query, which updates the existing outdoor
        		// child or creates it.
        		loadOutdoorData();
        		
        	}else if("com.evtavo.planair.device.rename".equals(intent.getAction())){
        		// The new name is read from the device preferences, which RenameDialog writes
        		// before sending this broadcast; the "name" extra is not used here.
        		final String mac = intent.getStringExtra("mac");
        		if(mac != null && mac.length() > 0 ){
        			SharedPreferences sharedPreferences = getActivity().getSharedPreferences("DEVICE_" + mac, Context.MODE_MULTI_PROCESS);
        			String name = sharedPreferences.getString("name", "");
        			AirPlanWheelViewChild wheelViewChild = mAirPlanView.get(mac);
        			wheelViewChild.setName(name);
        		}
        		
        	}else if("com.evtavo.planair.device.connection".equals(intent.getAction())){
        		// Only addresses already on the wheel are handled. The child is enabled when
        		// Bluetooth reports STATE_CONNECTED and disabled otherwise, and it is redrawn only
        		// when its state actually changes.
        		final String mac = intent.getStringExtra("macAddress");
        		if(mac != null && mac.length() > 0 && mAirPlanView.containsKey(mac)){
        			final AirPlanWheelViewChild wheelViewChild = mAirPlanView.get(mac);        			
        			
        			if(wheelViewChild != null){
        				if( (Utils.getBluetoothDeviceState(context, mac) != BluetoothProfile.STATE_CONNECTED) && wheelViewChild.isEnabled() ){
        					wheelViewChild.setEnabled(false);
        					wheelViewChild.invalidate();        					
						}else if(Utils.getBluetoothDeviceState(context, mac) == BluetoothProfile.STATE_CONNECTED && !wheelViewChild.isEnabled() ){
							wheelViewChild.setEnabled(true);							
							wheelViewChild.invalidate();
						}
        				
        				if(mWheelView.getCurrentFocus() == wheelViewChild){
        					mWheelView.triggerFocusListener();
        				}
        				
        			}
        			
        		}
        	}else if("com.evtavo.planair.autoplay".equals(intent.getAction())){
        		// Advances the wheel to the next child.
        		mWheelView.scrollToNext();
        	}else if("com.evtavo.planair.picDemo".equals(intent.getAction())){
       	
        		// The demo runs only if a folder named AirMentorPicDemo exists under
        		// Utils.applicationPath. Each decodable file becomes one image sized to
        		// layoutGeneral's current width and height, so the strip pages one screen per
        		// image.
        		if(Utils.applicationPath != null && layoutGeneral != null && layoutPicDemo != null && layoutPicDemoInternal != null){
        			File fileDebug = new File(Utils.applicationPath, "AirMentorPicDemo");
        			if(fileDebug.exists()){
        				if(!picDemo){
        					picDemo = true;
        					
        					File[] files = fileDebug.listFiles();
        					int length = files.length;
        					int width = layoutGeneral.getWidth();
        					int height = layoutGeneral.getHeight();
                			int padding = 0;
        					for(int i=0; i<length; i++){
        						File tempFile = files[i];
        						if(tempFile.isFile()){
        							try{
        								// Files that cannot be decoded give a null bitmap and are
        								// skipped; any exception is swallowed so one bad file does
        								// not stop the rest.
        								Bitmap bmImage = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
        								
        								if(bmImage != null){                    					
        									ImageView imageView = new ImageView(getActivity());
        									imageView.setImageBitmap(bmImage);
        									imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        									imageView.setPadding(padding, padding, padding, padding);
        									
        									LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        									layoutPicDemoInternal.addView(imageView, layoutParams);
        								}
        								
        							}catch(Exception ex){                    				
        							}                    				
        						}
        					}
        					
        				}
        				
        				if(layoutGeneral != null)
        					layoutGeneral.setVisibility(View.INVISIBLE);

        				// Switches to the image strip and starts picDemoRunnable, which scrolls it
        				// page by page every HomeActivity.AUTO_RUNNABLE_TIMER.
        				if(layoutPicDemo != null){
        					layoutPicDemo.setVisibility(View.VISIBLE);
        					mHandler.postDelayed(picDemoRunnable, HomeActivity.AUTO_RUNNABLE_TIMER);
        				}
        			}
        		}
        		
        		// Without any demo images the broadcast behaves like autoplay. It also sends the
        		// same resume broadcast that picDemoRunnable sends when the strip ends, so
        		// whatever drives the carousel can continue.
        		if(!picDemo){
        			mWheelView.scrollToNext();
        			//Send to carousel next Runnable
                	try{
                		Intent intentCarouselNext = new Intent("com.evtavo.planair.picDemo.resume");
            	    	getActivity().sendBroadcast(intentCarouselNext);
                	}catch(Exception ex){
                		
                	}
        		}
        	}
        }
    };

	/**
	 * create the GridLayout of Information Data
	 * @param airPlanGridDatas {List<AirPlanGridData>}, Data Source of GridLayout
	 * @param itemWidth {int} Width of Item
	 * @param itemHeight {int} Height of Item
	 * @param itemId {int} Layout ID of Item
	 * @return the GridLayout, tagged with a map from data key to AirPlanGridData
	 */
	private GridLayout createInformationData(int layoutId, List<AirPlanGridData> airPlanGridDatas, int itemWidth, int itemHeight, int itemId, int columnCount){
		// Items are added in list order and fill the grid row by row. The splitter is hidden for
		// the last column and for blank cells: with 9 entries and 3 columns, cells 2, 5 and 8 lose
		// it. The tag map holds the same AirPlanGridData objects whose view fields are bound here,
		// so writing through the tag reaches these views.
		GridLayout rtn = (GridLayout)LayoutInflater.from(mContext).inflate(R.layout.fragment_home_information_data, null, false);
		rtn.setColumnCount(columnCount);
		
		int length = airPlanGridDatas.size();
		Map<String, AirPlanGridData> mapData = new HashMap<String, AirPlanGridData>();
		for(int i=0; i<length; i++){
			final AirPlanGridData airPlanGridData = airPlanGridDatas.get(i);
			
			// Create ItemView
			RelativeLayout relativeLayout = (RelativeLayout)LayoutInflater.from(mContext).inflate(itemId, null, false);

			GridLayout.LayoutParams lp=new GridLayout.LayoutParams();
			lp.width =itemWidth;
			lp.height=itemHeight;
		    
			rtn.addView(relativeLayout, lp);
			
			// A null entry still takes a cell, so the grid keeps its shape while that cell stays
			// empty.
			if(i % columnCount == columnCount-1 || airPlanGridData == null){
				View v = relativeLayout.findViewById(R.id.data_item_spliter);
				v.setVisibility(View.INVISIBLE);
			}
			
			if(airPlanGridData != null){
				final TextView tvName = (TextView)relativeLayout.findViewById(R.id.data_item_name);
				tvName.setText(airPlanGridData.name);
				airPlanGridData.tvValue = (TextView)relativeLayout.findViewById(R.id.data_item_value);
				airPlanGridData.ivTrend = (ImageView)relativeLayout.findViewById(R.id.data_item_trend);
				airPlanGridData.tvStatus = (TextView)relativeLayout.findViewById(R.id.home_item_status);
				// Entries are keyed by data key; a duplicate key would replace the earlier entry
				// in the map, and only the later one would receive values.
				mapData.put(airPlanGridData.key, airPlanGridData);
			}
		}
		rtn.setTag(mapData);
		
		return rtn;
	}
	
	
	/**
	 * Refresh Information Data, if airPlanWheelViewChild is null, remove all information data
	 * @param airPlanWheelViewChild
	 */
	private void refreshInformationData(AirPlanWheelViewChild airPlanWheelViewChild){
		
		// Hidden on every refresh; only the device branch below can show it again.
		if(ivFocusRecommendButton != null) {
			ivFocusRecommendButton.setVisibility(View.INVISIBLE);
		}
		
		// The container must be laid out with a non-zero size, because grid cell sizes are derived
		// from its width and height.
		if(getActivity() == null){
			mInformationContainer.removeAllViews();
			return;
		}
		
		if(airPlanWheelViewChild == null){
			mInformationContainer.removeAllViews();
			return;			
		}
		
		if(mInformationContainer == null || mInformationContainer.getWidth()==0 || mInformationContainer.getHeight()==0 ){
			mInformationContainer.removeAllViews();
			return;
		}
		
		// Stays true except in the device branch, where a device not connected over Bluetooth
		// greys out its labels and values.
		boolean connected = true;
		
		if(ivBattery != null)
			ivBattery.setVisibility(View.GONE);
		
		if(tvBattery != null)
			tvBattery.setVisibility(View.GONE);
		
		boolean isSKU2 = false;
		boolean isDemoEPA = false;
		GridLayout rtn = null;
		// A site of type DemoEPA is shown with the device layout even when it is the outdoor
		// child.
		if(airPlanWheelViewChild.getTag() instanceof AQXSite){
			AQXSite site = (AQXSite)airPlanWheelViewChild.getTag();
			if( site!=null && site.getType()!=null && site.getType().equalsIgnoreCase("DemoEPA") )
				isDemoEPA = true;
			
		}
		// Outdoor branch: 3 by 3 grid. Integer division happens before Math.round, so a 900 by 600
		// container gives 300 by 200 cells.
		if( airPlanWheelViewChild == mAirPlanView.get("Outdoor") && !isDemoEPA ){
			mView.setBackground(backgroundOutdoor);
			if(mLayoutOutdoor == null){
				if(mInformationContainer!=null){
					int width = mInformationContainer.getWidth(); 
					int height = mInformationContainer.getHeight();
					
					mLayoutOutdoor = createInformationData(R.layout.fragment_home_information_data, OUTDOOR_DATA, Math.round( (width / 3) ), Math.round( (height / 3) ), R.layout.fragment_home_information_date_item, 3);					
				}
			}
			
			rtn = mLayoutOutdoor;
			
			mButtonAddEvent.setVisibility(View.GONE);
			
			AQXSite aqxSite = (AQXSite)airPlanWheelViewChild.getTag();
			if(aqxSite!=null && tvFocusDescription!=null && aqxSite.getCurrentCondition()!=null){
                tvFocusDescription.setText(aqxSite.getCurrentCondition().getStatus());
            }
			
		}else{
			// AOP branch: the tag is a JSONObject, and the layout is the 3 by 2 small grid unless
			// the JSON Type field matches the literal tested below.
			if(airPlanWheelViewChild.getSourceType().equalsIgnoreCase("ACER_AOP")){
				mView.setBackground(backgroundBYOC);
				mButtonAddEvent.setVisibility(View.GONE);
				if(mLayoutIndoor == null){
					if(mInformationContainer!=null){
						int width = mInformationContainer.getWidth(); 
						int height = mInformationContainer.getHeight();
						
						// A 900 by 600 container gives 300 by 300 cells for the six indoor items.
						mLayoutIndoor = createInformationData(R.layout.fragment_home_information_data, INDOOR_DATA, Math.round( (width / 3) ), Math.round( (height / 2) ), R.layout.fragment_home_information_date_item_small, 3);					
					}
				}
				
				rtn = mLayoutIndoor;

				// update PSI Description
				JSONObject jsonObject = (JSONObject) airPlanWheelViewChild.getTag();
				String description = "";
				Long lPSI = 0L;
				try{
					// A matching Type switches to the 2 by 2 large grid of INDOOR_DATA_VER2 and
					// sets isSKU2.
					if(jsonObject.has("Type") && jsonObject.getString("Type").equalsIgnoreCase("Air Mentor")){
						if(mLayoutIndoorVer2 == null){
							if(mInformationContainer!=null){
								int width = mInformationContainer.getWidth();
								int height = mInformationContainer.getHeight();

								mLayoutIndoorVer2 = createInformationData(R.layout.fragment_home_information_data,
										INDOOR_DATA_VER2, Math.round( (width / 2) ), Math.round( (height / 2) ),
										R.layout.fragment_home_information_date_item_large, 2);
							}
						}

						rtn = mLayoutIndoorVer2;
						isSKU2 = true;
					}

					// A missing IAQ leaves the index at 0, so the description comes from the
					// lowest threshold.
					if(jsonObject.has("IAQ")) {
						lPSI = jsonObject.getLong("IAQ");
					}
				} catch (JSONException e){
					e.printStackTrace();
				}

				// Takes the text of the last entry whose key is not above the index, stopping at
				// the first key above it in iteration order. With keys 0, 51 and 101 in that order
				// and an index of 75, 0 and 51 are taken and 101 stops the walk, giving 51's text.
				Map<Integer, String> aqiMapString = Utils.getAQIRecommend(mContext);
				if(aqiMapString.size() > 0){
					Iterator<Entry<Integer, String>> iteratorAQIMAP = aqiMapString.entrySet().iterator();
					while(iteratorAQIMAP.hasNext()){
						Entry<Integer, String> entry = iteratorAQIMAP.next();
						
						if(entry.getKey().intValue() > lPSI)
							break;
						
						description = entry.getValue();
					}
				}

				tvFocusDescription.setText( description );
			}else{
				// Device branch: starts with the SKU1 background and the add-event button shown;
				// connection state, demo flag and the stored SKU adjust both below.
				mView.setBackground(backgroundSKU1);
				mButtonAddEvent.setVisibility(View.VISIBLE);
								
				// The child's string ID holds the device MAC; any state other than STATE_CONNECTED
				// counts as disconnected.
				if( Utils.getBluetoothDeviceState(mContext, airPlanWheelViewChild.getStrindID()) != BluetoothProfile.STATE_CONNECTED){
					connected = false;
				}
				
				
				// A demo site counts as connected and cannot take events.
				if(isDemoEPA){
					connected = true;
					mButtonAddEvent.setVisibility(View.GONE);
				}
				
				if(mLayoutIndoor == null){
					if(mInformationContainer!=null){
						int width = mInformationContainer.getWidth(); 
						int height = mInformationContainer.getHeight();
						
						mLayoutIndoor = createInformationData(R.layout.fragment_home_information_data, INDOOR_DATA, Math.round( (width / 3) ), Math.round( (height / 2) ), R.layout.fragment_home_information_date_item_small, 3);					
					}
				}

				rtn = mLayoutIndoor;
			
				SharedPreferences sharedPreferences = getActivity().getSharedPreferences("DEVICE_" + airPlanWheelViewChild.getStrindID(), Context.MODE_MULTI_PROCESS);
				// The SKU defaults to "SKU1". "SKU2", in any case, switches to the 2 by 2 grid and
				// the SKU2 background.
				String skuName = sharedPreferences.getString("SKU","SKU1");

				if(skuName.equalsIgnoreCase("SKU2")){
					if(mLayoutIndoorVer2 == null){
						if(mInformationContainer!=null){
							int width = mInformationContainer.getWidth();
							int height = mInformationContainer.getHeight();

							mLayoutIndoorVer2 = createInformationData(R.layout.fragment_home_information_data,
									INDOOR_DATA_VER2, Math.round( (width / 2) ), Math.round( (height / 2) ),
									R.layout.fragment_home_information_date_item_large, 2);
						}
					}

					rtn = mLayoutIndoorVer2;

					mView.setBackground(backgroundSKU2);
					isSKU2 = true;
				}
				
				AQXSite aqxSite = (AQXSite)airPlanWheelViewChild.getTag();
				if(aqxSite != null){
					AQXCondition aqx = aqxSite.getCurrentCondition();
					// With no reading yet, the texts and the container are cleared. The same null
					// condition later shows a progress spinner before the method returns.
					if(aqx == null){
						if(tvFocusDescription != null){
							tvFocusDescription.setText("");
						}

						if( mInformationContainer != null){
							mInformationContainer.removeAllViews();
						}

						if( tvFocusMeatureDatetime != null){
							tvFocusMeatureDatetime.setText("");
						}
					}else{
						//
						// get Show Recommend Information
						//
						Map<Integer, String> aqiMapString = Utils.getAQIRecommend(mContext);
						if(aqiMapString.size() > 0){
							Iterator<Entry<Integer, String>> iteratorAQIMAP = aqiMapString.entrySet().iterator();
							while(iteratorAQIMAP.hasNext()){
								Entry<Integer, String> entry = iteratorAQIMAP.next();
								
								if(entry.getKey() > aqx.getPSI())
									break;
								
								aqx.setStatus(entry.getValue());
							}
						}
						// showRecommend follows the last entry whose key is not above the PSI,
						// true when its value is positive. If every key is above the PSI the flag
						// keeps its previous value.
						Map<Integer, Integer> aqiMapDialog = Utils.getAQIRecommendDialog(mContext);

                        if(aqiMapDialog.size() > 0) {
                            Iterator<Entry<Integer, Integer>> iteratorAQIDialog = aqiMapDialog.entrySet().iterator();
                            while (iteratorAQIDialog.hasNext()) {
                                Entry<Integer, Integer> entry = iteratorAQIDialog.next();

                                if (entry.getKey() > aqx.getPSI())
                                    break;

                                if(entry.getValue() > 0) {
                                    aqx.setShowRecommend(true);
                                }else{
                                	aqx.setShowRecommend(false);
                                }
                            }
                        }
                        if(ivFocusRecommendButton != null && aqxSite.getCurrentCondition().isShowRecommend()){
                            ivFocusRecommendButton.setVisibility(View.VISIBLE);
                            Utils.getAirConditionString(mContext, aqx, isSKU2);
                        }

                		tvFocusDescription.setText(aqxSite.getCurrentCondition().getStatus());

						// The battery icon is shown only for a connected, non-demo device. Battery
						// icons are loaded on first need when Utils.BatteryIcons is still null.
						if(connected && !isDemoEPA && ivBattery!=null){
							if( Utils.BatteryIcons==null ){
								Utils.loadResource(getActivity());
							}
							if(Utils.BatteryIcons != null){								
								ivBattery.setVisibility(View.VISIBLE);
								int batteryLevel = Math.round( aqx.getBatteryLevel());
                                ivBattery.setImageDrawable( Utils.getBatteryIcon(getActivity(), batteryLevel));
								ivBattery.setBackground(null);
								// Outside DC mode, with the VOC sensor off and a battery level of
								// 0, the no-power icon replaces the level icon. In DC mode below
								// 100 the DC background is drawn behind the level icon.
								if(aqx.getModeDC()!=1 && aqx.getSensorVOC() == AQXCondition.SensorState.PLANAIR_SENSOR_OFF.getValue() && aqx.getBatteryLevel() == 0) {
									ivBattery.setImageResource(R.drawable.battery_no_power);									
								}else if(aqx.getModeDC() == 1 && batteryLevel < 100){
									ivBattery.setBackgroundResource(R.drawable.battary_dc);
								}

                                // The numeric battery percentage appears only when
                                // Utils.applicationDebug is set.
                                if(tvBattery!=null && Utils.applicationDebug) {
                                    tvBattery.setVisibility(View.VISIBLE);
                                    String temp = String.format("%d %%", Math.round(batteryLevel));
                                    tvBattery.setText(temp);
                                }
                                
							}
						}
					}
				}				

			}
		}
		
		// White is the fallback when no activity is attached to supply the label colour.
		int textColor = Color.parseColor("#FFFFFF");
		if(getActivity() != null && getActivity().getResources() != null)
			textColor = getActivity().getResources().getColor(R.color.airplan_home_label);
		
		// Keeps the child's enabled state in step with the connection result, redrawing it only
		// when the state changes.
		if(connected){
			if(!airPlanWheelViewChild.isEnabled()){
				airPlanWheelViewChild.setEnabled(true);
				airPlanWheelViewChild.invalidate();
			}
			
		}else{
			if(airPlanWheelViewChild.isEnabled()){
				airPlanWheelViewChild.setEnabled(false);
				airPlanWheelViewChild.invalidate();
			}
			
			if(getActivity() != null && getActivity().getResources() != null){
				textColor = getActivity().getResources().getColor(R.color.airplan_home_label_disable);
			}
		}
		// Set Name Status Color
		if(tvFocusDescription != null)
			tvFocusDescription.setTextColor(textColor);
             
		if(tvFocusName != null)
			tvFocusName.setTextColor(textColor);
		
		// rtn stays null when no grid could be created.
		if(rtn == null || airPlanWheelViewChild == null){
			return;
		}
		
		AQXSite aqxSite = null;
		// For AOP sources a new AQXSite is built from the JSON on every refresh. PM25, CO2, VOC,
		// TEMP and HUM are required; if one is missing getDouble throws, setCurrentCondition is
		// skipped, and the exception is only printed.
		if(airPlanWheelViewChild.getSourceType().equalsIgnoreCase("ACER_AOP")){
			aqxSite = new AQXSite();
			JSONObject jsonArg = (JSONObject)airPlanWheelViewChild.getTag();				
			try {
				if (jsonArg.has("MacAddress"))
					aqxSite.setAddress( jsonArg.getString("MacAddress") );
				if (jsonArg.has("Name")) {
					aqxSite.setName( jsonArg.getString("Name") );
					aqxSite.setEngName( jsonArg.getString("Name") );
				}

				AQXCondition aqxCondition = new AQXCondition();

				// IAQ is optional, as for the recommendation above: missing, it reads 0.
				aqxCondition.setPSI( jsonArg.optLong("IAQ") );
				aqxCondition.setPM25( (float) jsonArg.getDouble("PM25") );

				if(jsonArg.has("PM100")) {
                    aqxCondition.setPM100((float) jsonArg.getDouble("PM100"));
                }
				// When both PM100 and PM10 are present, PM10 is applied last and wins.
				if (jsonArg.has("PM10")) {
                    aqxCondition.setPM100((float) jsonArg.getDouble("PM10"));
                }

                aqxCondition.setCO2((float) jsonArg.getDouble("CO2"));
                aqxCondition.setVOC((float) jsonArg.getDouble("VOC"));
                aqxCondition.setTemperature((float) jsonArg.getDouble("TEMP"));
                aqxCondition.setHumidity((float) jsonArg.getDouble("HUM"));

				aqxSite.setCurrentCondition(aqxCondition);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else
			aqxSite = (AQXSite)airPlanWheelViewChild.getTag();
		
		if(aqxSite == null){
			mInformationContainer.removeAllViews();
			return;
		}
		
		AQXCondition aqx = aqxSite.getCurrentCondition();
		if(aqx == null){
			// The spinner, 60 dp converted to pixels and centred, stands in for the grid until a
			// first reading exists.
			mInformationContainer.removeAllViews();
			ProgressBar pb = new ProgressBar(mContext);
			int size=Math.round(Utils.convertDpToPixel(60, mContext));
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(size,size);
			rlp.addRule(RelativeLayout.CENTER_IN_PARENT ,RelativeLayout.TRUE);
			mInformationContainer.addView(pb, rlp);
			return;			
		}
		
		// Set Value of GridLayout
		@SuppressWarnings("unchecked")
		Iterator<Entry<String, AirPlanGridData>> iteratorResult = ((Map<String, AirPlanGridData>)rtn.getTag()).entrySet().iterator();
		while(iteratorResult.hasNext()){
			Entry<String, AirPlanGridData> entry = iteratorResult.next();
			final AirPlanGridData airPlanGridData = entry.getValue();
			
			if(airPlanGridData.tvValue != null){
				// Keys with no matching case keep Float.MIN_VALUE and the READY state.
				float value = Float.MIN_VALUE;
				String strKey = entry.getKey();
				String sValue = null;
				String sStatus = null;
				byte statusCode =  AQXCondition.SensorState.PLANAIR_SENSOR_READY.getValue();
				if(strKey.equalsIgnoreCase("pm25")){
					value = aqx.getPM25();
					statusCode = aqx.getSensorPM25();
					// Values below 1 show "<1" and values from 500 up show ">500": 0.4 gives "<1"
					// and 612 gives ">500". PM10 below uses 1 and 1000.
					if(value<1)
						sValue = "<1";
					if(value>=500)
						sValue = ">500";
					sStatus = Utils.getPM25Status(mContext, aqx);

				}else if(strKey.equalsIgnoreCase("no2")){
					value = aqx.getNO2();					
				}else if(strKey.equalsIgnoreCase("temperature")){
					value = aqx.getTemperature();
					statusCode = aqx.getSensorTemperature();
					sStatus = Utils.getTemperatureStatus(mContext, aqx);
					sValue  = aqx.getFormattedTemperature(mContext, true);
				}else if(strKey.equalsIgnoreCase("pm100")){
					value = aqx.getPM100();
					if(value<1)
						sValue = "<1";
					if(value>=1000)
						sValue = ">1000";
					statusCode = aqx.getSensorPM100();
					sStatus = Utils.getPM100Status(mContext, aqx);
				}else if(strKey.equalsIgnoreCase("co")){
					value = aqx.getCO();					
				}else if(strKey.equalsIgnoreCase("humidity")){
					value = aqx.getHumidity();
					sStatus = Utils.getHumidityStatus(mContext, aqx);
					statusCode = aqx.getSensorHumidity();
				}else if(strKey.equalsIgnoreCase("o3")){
					value = aqx.getO3();					
				}else if(strKey.equalsIgnoreCase("so2")){
					value = aqx.getSO2();					
				}else if(strKey.equalsIgnoreCase("co2")){
					value = aqx.getCO2();
					statusCode = aqx.getSensorCO2();
					sStatus = Utils.getCO2Status(mContext, aqx);
				}else if(strKey.equalsIgnoreCase("voc")){
					value = aqx.getVOC();
					statusCode = aqx.getSensorVOC();
					sStatus = Utils.getVOCStatus(mContext, aqx);
					if(isSKU2) {
						sStatus = Utils.getGasAvgStatus(mContext, aqx);
					}
				}else if(strKey.equalsIgnoreCase("battery")){
					value = aqx.getBatteryLevel();
				}

				// Only values not already given a text are formatted, with the item's formatter
				// when it has one and as a whole number otherwise.
				if(sValue == null) {
					sValue = String.format("%.0f", value);
					if(airPlanGridData.valueFomater != null) 
						sValue = String.format(airPlanGridData.valueFomater, value);
				}

				airPlanGridData.tvValue.setText(sValue);
				
				// The status line shows only when a non-empty status was computed for that key.
				if(airPlanGridData.tvStatus != null){
					airPlanGridData.tvStatus.setVisibility(View.INVISIBLE);
					if(sStatus != null && sStatus.length()>0){
						airPlanGridData.tvStatus.setVisibility(View.VISIBLE);
						airPlanGridData.tvStatus.setText(sStatus);
					}
				}

				if(getActivity() != null && getActivity().getResources() != null){
					Resources resources = getActivity().getResources();
					if( connected ){
						// While connected, any sensor state other than READY or OFF replaces the
						// value with the not-ready text and colour and hides the status. While
						// disconnected, every value is greyed out.
						if( (statusCode != AQXCondition.SensorState.PLANAIR_SENSOR_READY.getValue()) && (statusCode != AQXCondition.SensorState.PLANAIR_SENSOR_OFF.getValue()) ) {
							airPlanGridData.tvValue.setText(resources.getString(R.string.airplan_sensor_data_not_ready));
				            airPlanGridData.tvValue.setTextColor( resources.getColor(R.color.airplan_sensor_data_not_ready) );
				            if(airPlanGridData.tvStatus != null)
				            	airPlanGridData.tvStatus.setVisibility(View.INVISIBLE);
				        }else{
				        	airPlanGridData.tvValue.setTextColor(resources.getColor(R.color.airplan_home_label));
				        }
					}else{
						airPlanGridData.tvValue.setTextColor(resources.getColor(R.color.airplan_home_label_disable));
					}					
				}
				
			}
			
			// AOP sources get no trend query, so their arrows are hidden; other sources show the
			// arrow view, and the query callback fills in the image.
			if(airPlanGridData.ivTrend != null) {
				if(airPlanWheelViewChild.getSourceType().equalsIgnoreCase("ACER_AOP")){
					airPlanGridData.ivTrend.setVisibility(View.INVISIBLE);
				}else{
					airPlanGridData.ivTrend.setVisibility(View.VISIBLE);
				}
			}
		}

		// The grid is attached through the handler. It is first removed from any previous parent,
		// because the same cached grid may still be attached from an earlier refresh.
		final GridLayout finalGridLayout = rtn;
		
		//append finalGridLayout to information Layout container
		mHandler.post(new Runnable(){
			@Override
			public void run(){
				if(finalGridLayout.getParent()!=null){
					ViewGroup vg = (ViewGroup)finalGridLayout.getParent();
					vg.removeView(finalGridLayout);
				}
				
				mInformationContainer.removeAllViews();
				mInformationContainer.addView(finalGridLayout);
			}
		});
		
		// AOP sources stop here, after the grid is attached and before the trend query.
		if(airPlanWheelViewChild.getSourceType().equalsIgnoreCase("ACER_AOP"))
			return;
		
		final AQXCondition finalAQX = aqx;
		// Refresh Trand 		
		List<String> lstColumns = new ArrayList<String>(); 
		// Each alias matches a grid key, so the single result row can be read with the same keys
		// used in the callback.
		lstColumns.add("AVG(pm25) AS pm25");
		lstColumns.add("AVG(no2) AS no2");
		lstColumns.add("AVG(temperature) AS temperature");
		lstColumns.add("AVG(pm100) AS pm100");
		lstColumns.add("AVG(co) AS co");
		lstColumns.add("AVG(humidity) AS humidity");
		lstColumns.add("AVG(o3) AS o3");
		lstColumns.add("AVG(so2) AS so2");
		lstColumns.add("AVG(co2) AS co2");
		lstColumns.add("AVG(voc) AS voc");
		
		List<String> lstSelection = new ArrayList<String>();
		String selection = "";
		// The outdoor station is filtered by its site id and devices by their MAC address.
		if(airPlanWheelViewChild == mAirPlanView.get("Outdoor")){
			selection = "aqxSite_id=?";
			lstSelection.add( String.valueOf( aqxSite.getId() ));			
			
		}else{
			selection = "macAddress=?";	
			lstSelection.add( getMacByView(airPlanWheelViewChild) );
		}
		
		selection += " AND meatureDatetime > ?";
		// meatureDatetime is compared in epoch seconds. At 1,000,000 s the cutoff is 1,000,000 -
		// 86,400 = 913,600.
		lstSelection.add( String.valueOf(Calendar.getInstance().getTimeInMillis()/1000-TREND_PERIOD) );
		AirPlanDatabaseHelper.asyncQuery(getActivity(), "tblAQX", lstColumns.toArray(new String[lstColumns.size()]), 
				selection, lstSelection.toArray(new String[lstSelection.size()]), null, null, "meatureDatetime DESC", null,	
				new AirPlanDatabaseHelper.AsyncQueryCallback(){

					@Override
					public void success(JSONArray jsonResult) {
						// Only the first row is read; with aggregate columns and no grouping the
						// query yields a single row of averages.
						if(jsonResult == null)
							return;
						
						int length = jsonResult.length();
						try{
							if(length > 0){
								JSONObject jsonObject = jsonResult.getJSONObject(0);								
								@SuppressWarnings("unchecked")
								Map<String, AirPlanGridData> mapData = (Map<String, AirPlanGridData>) finalGridLayout.getTag();
								Iterator<Entry<String, AirPlanGridData>> iteratorData = mapData.entrySet().iterator();
								while(iteratorData.hasNext()){
									Entry<String, AirPlanGridData> entry = iteratorData.next();
									AirPlanGridData airPlanGridData = entry.getValue();
									if(airPlanGridData.tvValue != null){
										String strKey = entry.getKey();
										Drawable drawable = null;
										// Only pm25 checks that the column exists. For the other
										// keys getTrendDrawable returns null when the average is
										// missing or null.
										if(strKey.equalsIgnoreCase("pm25") && jsonObject.has("pm25")){
											drawable = getTrendDrawable(strKey, jsonObject, finalAQX.getPM25() );
										}else if(strKey.equalsIgnoreCase("no2")){
											drawable = getTrendDrawable(strKey, jsonObject, finalAQX.getNO2() );
										}else if(strKey.equalsIgnoreCase("temperature")){
											drawable = getTrendDrawable(strKey, jsonObject, finalAQX.getTemperature() );
										}else if(strKey.equalsIgnoreCase("pm100")){
											drawable = getTrendDrawable(strKey, jsonObject, finalAQX.getPM100() );
										}else if(strKey.equalsIgnoreCase("co")){
											drawable = getTrendDrawable(strKey, jsonObject, finalAQX.getCO() );
										}else if(strKey.equalsIgnoreCase("humidity")){
											drawable = getTrendDrawable(strKey, jsonObject, finalAQX.getHumidity() );									
										}else if(strKey.equalsIgnoreCase("o3")){
											drawable = getTrendDrawable(strKey, jsonObject, finalAQX.getO3() );
										}else if(strKey.equalsIgnoreCase("so2")){
											drawable = getTrendDrawable(strKey, jsonObject, finalAQX.getSO2() );
										}else if(strKey.equalsIgnoreCase("co2")){
											drawable = getTrendDrawable(strKey, jsonObject, finalAQX.getCO2() );									
										}else if(strKey.equalsIgnoreCase("voc")){
											drawable = getTrendDrawable(strKey, jsonObject, finalAQX.getVOC() );								
										}
										
										// Without a drawable the arrow keeps whatever image it
										// already had.
										if(drawable != null){
											airPlanGridData.ivTrend.setVisibility(View.VISIBLE);
											airPlanGridData.ivTrend.setImageDrawable(drawable);
										}
									}
								}
							}
						} catch (JSONException e) {
						}
					}

					@Override
					public void failure() {
						Log.d(TAG, "get trend failed");
					}
					
				});
	}
		
	/**
	 * Compares the current reading with the 24-hour average stored under the same key: higher
	 * gives the up arrow, lower the down arrow, equal the flat one. A current 35 against an
	 * average of 28.4 gives the up arrow, and a missing or unreadable average gives null.
	 */
	protected Drawable getTrendDrawable(String strKey, JSONObject cursor, float value) {
		Drawable drawable = null;
		try{
			Double valueResult = cursor.getDouble( strKey );							
			if(value > valueResult){
				drawable = getActivity().getResources().getDrawable( R.drawable.home_trend_up );
			}else if(value < valueResult){
				drawable = getActivity().getResources().getDrawable( R.drawable.home_trend_down );
			}else{
				drawable = getActivity().getResources().getDrawable( R.drawable.home_trend_no );
			}
		}catch(Exception ex){						
		}		
		return drawable;
	}

	/**
	 * get latest AQI information
	 */
	private void refreshIndoorData(List<String> lstMACs){
		String macAdress;
		
		// Runs one asynchronous query per MAC for its newest row, ordered by time and then _id
		// descending. The "0,1" limit returns at most that row.
		for(int i=0, length=lstMACs.size(); i<length; i++){
			macAdress = lstMACs.get(i);
		
			List<String> lstSelection = new ArrayList<String>();
			lstSelection.add(String.valueOf(macAdress));						
			AirPlanDatabaseHelper.asyncQuery(getActivity(), "tblAQX", null, 
											"macAddress=?", lstSelection.toArray(new String[lstSelection.size()]), 
											null, null, "meatureDatetime DESC,_id DESC", "0,1", 
											new AirPlanDatabaseHelper.AsyncQueryCallback(){
	
												@Override
												public void success(JSONArray cursor) {
													if(getActivity() == null || cursor == null || cursor.length() == 0)
														return;
								
													try{
														JSONObject c = cursor.getJSONObject(0);
														AQXCondition aqxCondition = new AQXCondition();
														
														AirPlanDatabaseHelper.toObject(c, aqxCondition);
														
														String deviceAddress = c.getString("macAddress");
														// A condition held in
														// AirPlanService.MAC_AQX_CONDITION replaces the
														// stored row when its publish tick is later, so the
														// newer of the two is shown.
														if(AirPlanService.MAC_AQX_CONDITION != null && AirPlanService.MAC_AQX_CONDITION.containsKey(deviceAddress)){
									                		
									                		AQXCondition temp = AirPlanService.MAC_AQX_CONDITION.get(deviceAddress);
									                		if(temp.getPublishTimeTick() > aqxCondition.getPublishTimeTick()){
									                			aqxCondition = temp;
									                		}
									                	}
														
														
														final AirPlanWheelViewChild wheelViewChild;
									        			// A MAC that left the wheel while the query ran is
									        			// added back as a new child.
									        			if(mAirPlanView.containsKey(deviceAddress)) {
									        				wheelViewChild = mAirPlanView.get(deviceAddress);
									        			}else{
									        				AQXSite aqxSite = new AQXSite();
									    					aqxSite.setAddress(deviceAddress);
										        			wheelViewChild = mWheelView.createChildView(deviceAddress);
										        			wheelViewChild.setTag(aqxSite);
										        			wheelViewChild.setDescription("IAQ");
										        			wheelViewChild.setValue(Float.MIN_VALUE);
										        			wheelViewChild.setIcon(mIconIndoor);
										        			mAirPlanView.put(deviceAddress, wheelViewChild);                
									        			}
														
														AQXSite aqxSite = (AQXSite)wheelViewChild.getTag();
														// The site name starts as the MAC. A stored name
														// overrides it, and when none is stored the MAC is
														// saved as the device name.
														aqxSite.setName(deviceAddress);
														aqxSite.setCurrentCondition(aqxCondition);													
														
														SharedPreferences sharedPreferences = getActivity().getSharedPreferences("DEVICE_" + deviceAddress, Context.MODE_MULTI_PROCESS);
									                    
									                    String name = sharedPreferences.getString("name", "");
									                    wheelViewChild.setName(aqxSite.getName());
									                                                        
								                        if( name == null || name.length() <= 0) {
								                            SharedPreferences.Editor editor = sharedPreferences.edit();
								                            editor.putString("name", aqxSite.getName());
								                            editor.apply();
								                            
								                        }else{
								                        	wheelViewChild.setName(name);
								                        }
								                        
								                        if(aqxSite.getCurrentCondition() != null){
								                        	wheelViewChild.setValue(aqxSite.getCurrentCondition().getPSI());
								                        }
								                        
											            // Same warning check as in the aqxupdate broadcast,
											            // except that a missing condition cannot occur here,
											            // so only the six sensor states decide.
											            boolean animation = false;
										              
											            if( aqxCondition.getSensorCO2() == AQXCondition.SensorState.PLANAIR_WARNING_UP.getValue())
											                animation = true;
											            				              
											            if( aqxCondition.getSensorPM25() == AQXCondition.SensorState.PLANAIR_WARNING_UP.getValue())
											            	animation = true;
											              
											            if( aqxCondition.getSensorPM100() == AQXCondition.SensorState.PLANAIR_WARNING_UP.getValue())
											            	animation = true;
											              
											            if( aqxCondition.getSensorTemperature() == AQXCondition.SensorState.PLANAIR_WARNING_UP.getValue())
											            	animation = true;

											            if( aqxCondition.getSensorHumidity() == AQXCondition.SensorState.PLANAIR_WARNING_UP.getValue())
											            	animation = true;
											              
											            if( aqxCondition.getSensorVOC() == AQXCondition.SensorState.PLANAIR_WARNING_UP.getValue())
											            	animation = true;                    
											              
											            if(animation != wheelViewChild.getEnableAnimation())
											            	wheelViewChild.animation(animation);
											              
											            if(mWheelView.getCurrentFocus() == wheelViewChild){
											              mWheelView.triggerFocusListener();
											            } 
														
														
													}catch(JSONException ex){
															
													}	
												}
	
												@Override
												public void failure() {	
												}
								
											}	
					
			);
		}		
	}
		
	private void loadOutdoorData(){
		// Two chained queries: the newest row with an aqxSite_id other than -1, then the site row
		// with that id. The outdoor child is created only when both succeed and the site passes
		// the distance check.
		SharedPreferences globalSharedPreferences = getActivity().getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
		final boolean isDemoData = globalSharedPreferences.getBoolean("demo", false);
		
		List<String> lstSelection = new ArrayList<String>();
		lstSelection.add("-1");
		AirPlanDatabaseHelper.asyncQuery(getActivity(), "tblAQX", null, "aqxSite_id<>?", lstSelection.toArray(new String[lstSelection.size()]), null, null, "meatureDatetime DESC,_id DESC", "0,1", 
										 new AirPlanDatabaseHelper.AsyncQueryCallback() {					
											@Override
											public void success(JSONArray cursor) {
												if(getActivity() == null)
													return;
												
												if(cursor == null || cursor.length() == 0){
													// No outdoor row, or a failed query, leads to
													// checkOOBE, which may start the first-run flow.
													checkOOBE(); 
													return;
												}
												 
												try{
													
													JSONObject c = cursor.getJSONObject(0);
													
													
													final AQXCondition aqxCondition = new AQXCondition();														
													AirPlanDatabaseHelper.toObject(c, aqxCondition);
													
													// Get Site Information
													List<String> selectionArgs = new ArrayList<String>();
													selectionArgs.add( String.valueOf(aqxCondition.getAqxSiteId()) );														
													AirPlanDatabaseHelper.asyncQuery(getActivity(), "tblAQXSite",
																					null, "_id=?", selectionArgs.toArray(new String[selectionArgs.size()]), 
																					null, null, null, "0,1", 
																					new AirPlanDatabaseHelper.AsyncQueryCallback(){

																						@Override
																						public void success(JSONArray cursor) {	
																							if(getActivity() == null || cursor == null || cursor.length() == 0)
																								return;
										
																							// Set before the distance check, so outdoor data
																							// counts as loaded even when no outdoor child is
																							// created.
																							bLoadOutdoor = true;
																							try{
																								JSONObject c = cursor.getJSONObject(0);
																								AQXSite aqxSite = new AQXSite();
																								AirPlanDatabaseHelper.toObject(c, aqxSite);
																								
																								aqxSite.setCurrentCondition(aqxCondition);																										
																								
																					    		AirPlanWheelViewChild wheelViewChild = mAirPlanView.get("Outdoor");
																					    		boolean isDemoEPA = false;
																								if(aqxSite.getType()!=null && aqxSite.getType().equalsIgnoreCase("DemoEPA"))
																									isDemoEPA = true;
																							    		
																					    		if(wheelViewChild == null ){
																									// Demo data skips the distance check. Otherwise a
																									// stored 0 in either coordinate counts as no
																									// location, and the child is created regardless of
																									// distance.
																									if(!isDemoData){
																										GeoService.GeoPoint geoSite = new GeoService.GeoPoint(aqxSite.getLatitude(), aqxSite.getLongitude());
																										SharedPreferences preferences = mContext.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
																	    								GeoService.GeoPoint geoLocation = new GeoService.GeoPoint( 
																	    										                    						preferences.getFloat("latitude", 0),
																	    										                    			  preferences.getFloat("longitude", 0));
																	    								if(geoLocation.latitude != 0 && geoLocation.longtitude!=0){
																	    									// A site farther than the threshold from the stored
																	    									// location gets no wheel child; checkOOBE runs
																	    									// instead.
																	    									if(geoSite.getGeoDistance(geoLocation) > OUTDOOR_DISTANCE_TRESHOLD) {
																												checkOOBE();
                                                                                                                return;
                                                                                                            }
																	    								}
																									}
																									
																					    			AirPlanWheelViewChild currentWheelViewChild = mWheelView.getCurrentFocus();
																					    			// The outdoor child is created at position 0. The
																					    			// previous focus is then restored so inserting it
																					    			// does not move the user's selection.
																					    			wheelViewChild = mWheelView.createChildView(0, "Outdoor");
																					    			wheelViewChild.setIcon(mIconOutdoor);
                                                                                                    // A demo site uses the indoor icon.
                                                                                                    if(isDemoEPA){
                                                                                                        wheelViewChild.setIcon(mIconIndoor);
                                                                                                    }
																					    			mAirPlanView.put("Outdoor", wheelViewChild);
																					    			if(currentWheelViewChild != null)
																					        		  mWheelView.setCurrentFocus(currentWheelViewChild);
																					    		}
																							    		
													                            	  
																					    		// Name, PSI, description and site tag are refreshed
																					    		// on every load, whether the child was just created
																					    		// or already existed.
																					    		if(wheelViewChild != null){
																					    			wheelViewChild.setName(aqxSite.getName());
																					    			wheelViewChild.setValue(aqxSite.getCurrentCondition().getPSI());
																					    			wheelViewChild.setDescription("PSI");
																					    			wheelViewChild.setTag(aqxSite);
																					    		}
														                                      
																					    		mWheelView.postInvalidate();
														                                      
																					    		// Redraws the information area if the outdoor child
																					    		// is in focus, and reports the current focus
																					    		// otherwise.
																					    		mWheelView.triggerFocusListener();
												                                      
																							}catch(JSONException ex){
																									
																							}
																						}
																		
																						@Override
																						public void failure() {
																								
																						}
								
																					}
																	);
										
												}catch(JSONException ex){
													
												}
											}
				
											@Override
											public void failure() {	
												checkOOBE();
											}
								
										}	
		);
		
	}

	/**
	 * Does nothing in demo mode. Otherwise, when no device in BleAddresses has the bind flag and
	 * the OOBE flag is false, it starts OOBEActivity and finishes the host activity.
	 */
	private void checkOOBE(){
		SharedPreferences globalSharedPreferences = mContext.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
		if(globalSharedPreferences.getBoolean("demo", false))
			return;
		
		SharedPreferences sharedPreferences;
		Set<String> bleAddresses = globalSharedPreferences.getStringSet("BleAddresses", new HashSet<String>());
		boolean hadBindDevice = false;
		final Iterator<String> iterator = bleAddresses.iterator();
		while(iterator.hasNext()){
			final String mac = iterator.next();
			sharedPreferences = mContext.getSharedPreferences("DEVICE_" + mac, Context.MODE_MULTI_PROCESS);
			if(sharedPreferences != null && sharedPreferences.getBoolean("bind", false) ){
				hadBindDevice = true;
			}
		}
		
		if(!hadBindDevice && !globalSharedPreferences.getBoolean("OOBE", false) ){
			SharedPreferences.Editor editor = globalSharedPreferences.edit();
			editor.putBoolean("OOBE", false);
			editor.apply();
			
			// Starting the activity from a detached fragment can throw; failures are logged and
			// the home screen stays.
			try{
				Intent intent=new Intent(mContext, OOBEActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				getActivity().finish();
			}catch(Exception ex){
				Log.e(TAG, ex.toString());
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Finds the MAC for the given child by identity; for a child that is not on the wheel the MAC
	 * stays empty and no dialog is shown.
	 */
	public void editDeviceName(final AirPlanWheelViewChild airPlanWheelViewChild){
		
		String macAddress = "";
		Iterator<Entry<String, AirPlanWheelViewChild>> iterator = mAirPlanView.entrySet().iterator();
		while(iterator.hasNext()){
			Entry<String, AirPlanWheelViewChild> entry = iterator.next();
			if(entry.getValue() == airPlanWheelViewChild){
				macAddress = entry.getKey();
			}
		}
		if(macAddress == null || macAddress.length()==0)
			return;
		
		mRenameDialog = RenameDialog.newInstance(macAddress, airPlanWheelViewChild.getName());
		mRenameDialog.show(getFragmentManager(), "dialog");
		
	}
	
	/**
	 * Gets the MAC and default name through its argument bundle, so the dialog can be rebuilt from
	 * those arguments alone.
	 */
	public static class RenameDialog extends DialogFragment{

		/**
		 * Stores the MAC under "mac" and the fallback name under "defaultName"; onCreateDialog
		 * reads both back from the arguments.
		 */
		public static RenameDialog newInstance(String macAddress, String defaultName){
			RenameDialog frag = new RenameDialog();
			Bundle args = new Bundle();
			args.putString("mac", macAddress);
			args.putString("defaultName", defaultName);
			frag.setArguments(args);
			return frag;
		}
		
		/**
		 * Pre-fills the stored name, or the default when none is stored. On OK a non-empty name is
		 * saved to the device preferences and then broadcast, and mBroadcast reads the saved value
		 * to rename the wheel child.
		 */
		@Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
			final String mac = getArguments().getString("mac");
			String defaultName = getArguments().getString("defaultName");
			
			SharedPreferences sharedPreferences = getActivity().getSharedPreferences("DEVICE_" + mac, Context.MODE_MULTI_PROCESS);
            String name = sharedPreferences.getString("name", "");
            if(name == null || name.length() == 0)
            	name = defaultName;
			
			final EditText inputName = new EditText(getActivity());
			inputName.setText(name);
			inputName.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT) );
			final AlertDialog.Builder builer = new AlertDialog.Builder(getActivity());            			
			builer.setTitle(R.string.dialog_sensor_rename );
			builer.setView(inputName);
			builer.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String newName = inputName.getText().toString();
					if(newName != null && newName.length() > 0){
						
						SharedPreferences sharedPreferences = getActivity().getSharedPreferences("DEVICE_" + mac, Context.MODE_MULTI_PROCESS);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        
                        editor.putString("name", newName);
                        editor.apply();
                        
                        Intent intent = new Intent("com.evtavo.planair.device.rename");
                        intent.putExtra("mac", mac);
                        intent.putExtra("name", newName);
                        getActivity().sendBroadcast(intent);
					}					
				}});
        		
			
			return builer.create();
		}

	}
	
	
	
	/**
	 * Returns null before onCreateView has created the wheel.
	 */
	public AirPlanWheelViewChild getCurrentFocus(){
		return mWheelView==null ? null : mWheelView.getCurrentFocus();
	}
	
	/**
	 * Reverse lookup by identity. It returns "" when the child is not in the map, including for
	 * null, and "Outdoor" for the outdoor station.
	 */
	public String getMacByView(AirPlanWheelViewChild airPlanWheelViewChild){
		String rtn = "";
		
		Iterator<Entry<String, AirPlanWheelViewChild>> iterator = mAirPlanView.entrySet().iterator();
		Entry<String, AirPlanWheelViewChild> entry;
		while(iterator.hasNext()){
			entry = iterator.next();
			if(entry.getValue() == airPlanWheelViewChild){
				rtn = entry.getKey();
				break;
			}
		}
		
		return rtn;
	}
	
	/**
	 * Null until loadOutdoorData has created the outdoor child.
	 */
	public AirPlanWheelViewChild getOurdoor(){		
		return mAirPlanView.get("Outdoor");
	}
	
	/**
	 * One grid cell. key selects the reading and the trend column, name is the label, valueFomater
	 * formats the value, and the three view fields are bound by createInformationData.
	 */
	public class AirPlanGridData{
		protected String key;
		protected String name;
    	protected String valueFomater;
		protected TextView tvValue;
		protected ImageView ivTrend;
		protected TextView tvStatus;
		
		AirPlanGridData(String key, String name, String valueFomater){
			this.key = key;
			this.name = name;
    		this.valueFomater = valueFomater;
		}
	}
	
	/////////////////////////////////////////AOP DEVICES//////////////////////////////////////////////////////////////////
	
	public void refreshAOPSensorData(Map<String, JSONObject> mapAQITags, boolean isLogin){

		// A non-empty map adds or updates AOP children. A null or empty map removes every AOP
		// child, and may first send the user to the first-run flow.
		if(getActivity() == null)
			return;

		if(mapAQITags != null && mapAQITags.size() > 0){
			Iterator<Entry<String, JSONObject>> iterator = mapAQITags.entrySet().iterator();

			while(iterator.hasNext()){
				Entry<String, JSONObject> entry = iterator.next();
				String macAdress = entry.getKey();

				final AirPlanWheelViewChild wheelViewChild;
				// A MAC unknown to the wheel gets a new child marked as an AOP source, with its
				// own icon and an icon_size parameter.
				if(mAirPlanView.containsKey(macAdress)) {
					wheelViewChild = mAirPlanView.get(macAdress);
				}else{
					AQXSite aqxSite = new AQXSite();
					aqxSite.setAddress(macAdress);
					wheelViewChild = mWheelView.createChildView(macAdress);
					wheelViewChild.setSourceType("ACER_AOP");
					wheelViewChild.setDescription("IAQ");
					wheelViewChild.setValue(Float.MIN_VALUE);
					wheelViewChild.setIcon(mIconAcerAOP);
					wheelViewChild.setParameters("icon_size", mContext.getResources().getDimension(R.dimen.aop_icon_size));
					mAirPlanView.put(macAdress, wheelViewChild);
				}

				// A device child with the same MAC keeps its device data and is not overwritten by
				// the AOP JSON.
				if(!wheelViewChild.getSourceType().equalsIgnoreCase("ACER_AOP")){
					continue;
				}

				JSONObject jsonArg = entry.getValue();

				// Name and IAQ are optional. A value of the wrong type throws, and the exception
				// is swallowed after whichever fields were already set.
				try {
					if(jsonArg.has("Name"))
						wheelViewChild.setName(jsonArg.getString("Name"));

					if(jsonArg.has("IAQ"))
						wheelViewChild.setValue(jsonArg.getLong("IAQ"));
				} catch (Exception ex){
					
				}

				// The raw JSON becomes the tag; refreshInformationData and the focus listener read
				// it back for AOP children.
				wheelViewChild.setTag(entry.getValue());

				if(mWheelView.getCurrentFocus() == wheelViewChild) {
					mWheelView.triggerFocusListener();
				}

			}

		} else {
			if(mAirPlanView != null && mContext != null) {

				Iterator<String> iteratorMAC = mAirPlanView.keySet().iterator();

				// Only when the wheel is completely empty: with no bound device and a logged-in
				// user, a dialog leads to OOBEActivity, and the method returns before any removal.
				if (mAirPlanView.size() == 0){
					boolean hasDevice = false;
					SharedPreferences sharedPreferences;
					SharedPreferences globalSharedPreferences = mContext.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
					Set<String> bleAddresses = globalSharedPreferences.getStringSet("BleAddresses", new HashSet<String>());
					Iterator<String> iterator = bleAddresses.iterator();
					while(iterator.hasNext()){
						final String mac = iterator.next();
						sharedPreferences = mContext.getSharedPreferences("DEVICE_" + mac, Context.MODE_MULTI_PROCESS);
						if(sharedPreferences != null && sharedPreferences.getBoolean("bind", false) ){
							hasDevice = true;
						}
					}

					if (hasDevice == false && isLogin) {

							AlertDialog.Builder adb=new AlertDialog.Builder(getActivity());
							adb.setPositiveButton(getResources().getString(R.string.button_close), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int i) {
									try {
										Intent intent=new Intent(mContext, OOBEActivity.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
										startActivity(intent);
										getActivity().finish();
									} catch (Exception ex){
										Log.e(TAG, ex.toString());
										ex.printStackTrace();
									}
								}
							});
							adb.setTitle(getResources().getString(R.string.byoc_description_title));
							adb.setMessage(getResources().getString(R.string.byoc_no_airmentor));
							adb.show();

							SharedPreferences.Editor editor = globalSharedPreferences.edit();
							editor.putBoolean("OOBE", false);
							editor.apply();

							return;
					}
				}

				// Picks the fallback focus for deletions, here the last bound device child in
				// iteration order.
				AirPlanWheelViewChild defaultSelect = null;

				while(iteratorMAC.hasNext()){
					final String mac = iteratorMAC.next();
					if(mac.equalsIgnoreCase("Outdoor"))
						continue;

					SharedPreferences sharedPreferences = mContext.getSharedPreferences("DEVICE_" + mac, Context.MODE_MULTI_PROCESS);
					if(sharedPreferences != null && sharedPreferences.getBoolean("bind", false) ){
						defaultSelect = mAirPlanView.get(mac);
					}
                }

				iteratorMAC = mAirPlanView.keySet().iterator();
				while(iteratorMAC.hasNext()){
					final String mac = iteratorMAC.next();
					if(mac.equalsIgnoreCase("Outdoor"))
						continue;

					// Removes AOP children absent from the map, which with a null or empty map
					// means all of them, and takes a fresh iterator after each removal.
					if(mapAQITags == null || !mapAQITags.containsKey(mac)) {
						AirPlanWheelViewChild wheelViewChild = mAirPlanView.get(mac);
						if (wheelViewChild != null && wheelViewChild.getSourceType().equalsIgnoreCase("ACER_AOP")) {
							mWheelView.deletChildView(mAirPlanView.get(mac), defaultSelect);
							mAirPlanView.remove(mac);
							iteratorMAC = mAirPlanView.keySet().iterator();
						}
					}
				}
			}
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private MutipleItemRunnable mMutipleItemRunnable = new MutipleItemRunnable();
	/**
	 * Debounced action for repeated clicks on a wheel child. It acts on the wheel's current focus
	 * when it runs, not on the stored item.
	 */
	private class MutipleItemRunnable implements Runnable{
		private AirPlanWheelViewChild item;
		private int count;
		/**
		 * Called just before each reschedule, so the run uses the item and count of the last click
		 * in the burst.
		 */
		void setContent(AirPlanWheelViewChild item, int count){
			this.item = item;
			this.count = count;
		}
		/**
		 * A count of 1 broadcasts a detection request for the focused MAC with a byte duration of
		 * 3. A count of 10 shows the stored model name in a toast. Other counts do nothing.
		 */
		@Override
		public void run() {
			if(count == 1){
				//Search AQX Immediately
				Intent intent = new Intent("com.evtavo.planair.device.reqaqxdetect");
				intent.putExtra("macAddress", getMacByView( getCurrentFocus() ));	        				
				intent.putExtra("duration", (byte)3);
				getActivity().sendBroadcast(intent);
			}
			if(count == 10){
				//Get and Display Device Model Name
				String mac = getMacByView( getCurrentFocus() );
				if(mac != null && mac.length() > 0){
					String modelName = mContext.getSharedPreferences("DEVICE_" + mac, Context.MODE_MULTI_PROCESS).getString("ModelName", null);
					if(modelName == null)
						Toast.makeText(mContext, "Unknown ModelName",	Toast.LENGTH_LONG).show();
					else
						Toast.makeText(mContext, "ModelName:" + modelName,	Toast.LENGTH_LONG).show();
				}
			}
			
		}
		
	}
	
	/**
	 * Keeps running only while autoplay is on, the strip is visible and an activity is attached.
	 * At the end of the strip it sends the resume broadcast, shows the general layout again and
	 * resets the scroll; otherwise it animates one page over 300 ms and reschedules itself. With a
	 * 1080-wide strip and three images, 3240 in all, it stops at scrollX 2160, since 1080 + 2160
	 * reaches 3240.
	 */
	Runnable picDemoRunnable = new Runnable(){
		@Override
		public void run() {
			if(HomeActivity.AUTO_RUNNABLE && layoutPicDemo != null && layoutPicDemo.getVisibility() == View.VISIBLE && getActivity() != null){
				int scrollX = layoutPicDemo.getScrollX();
				if(layoutPicDemo.getWidth() + scrollX >= layoutPicDemo.getChildAt(0).getWidth()){
	                	Intent intentCarouselNext = new Intent("com.evtavo.planair.picDemo.resume");
	            	    getActivity().sendBroadcast(intentCarouselNext);
					if(layoutGeneral != null)
						layoutGeneral.setVisibility(View.VISIBLE);
					if(layoutPicDemo != null){
						layoutPicDemo.setVisibility(View.INVISIBLE);
						layoutPicDemo.setScrollX(0);	
					}
				}else{
					ObjectAnimator objAni = ObjectAnimator.ofInt(layoutPicDemo, "scrollX", layoutPicDemo.getScrollX(), layoutPicDemo.getWidth() + scrollX).setDuration(300);
					objAni.start();
					mHandler.postDelayed(picDemoRunnable, HomeActivity.AUTO_RUNNABLE_TIMER);
				}
			}
		}};
}
