/*
 * Bridges a Unity game to an Android ad view: Unity-side code calls these methods on one shared
 * instance, and nearly every call is posted to the activity's UI thread before it touches the
 * view. The view, zone id, ux type, activity and callback object name are static, so every caller
 * shares them. The view is built once both setAdSpotId and setUxType have run, in either order,
 * and most other calls need it to exist. Ad events come back through the listener installed by
 * setAdListener and go to the named Unity object through UnitySendMessage, each carrying the
 * view's request code. Two getters block their caller until a read on the UI thread finishes, and
 * a reflection-based lookup sends the device advertising id to Unity when tracking is not limited.
 */
package com.dorvero.unity.plugin.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bee7.gamewall.GameWall;
import com.unity3d.player.UnityPlayer;
import com.dorvero.android.ads.api.ViewMandatoryListener;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.api.VmaxSdk;
import com.dorvero.android.ads.common.VmaxAdListener;
import com.dorvero.android.ads.reward.Offerwall;
import com.dorvero.android.ads.reward.OfferwallCollection;
import com.dorvero.android.ads.vast.VmaxVastAd;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;

public class UnityBridgeIncent {
	/**
	 * Shared activity whose UI thread runs nearly all work here; the constructor sets it from
	 * UnityPlayer.currentActivity and initVmaxSdk sets it again.
	 */
	static Activity activity;
	/**
	 * The constructor assigns this, so getInstance keeps returning the first object it made.
	 */
	static UnityBridgeIncent instance = null;
	/**
	 * The one ad view. setAdSpotId or setUxType creates it, and each view-carrying listener
	 * callback stores the view it receives back here.
	 */
	static VmaxAdView adView;
	static String mZoneId;
	/**
	 * Turns true once the view is built. After that, setAdSpotId, setUxType and onNewIntent
	 * forward to the view instead of creating it.
	 */
	static boolean objCreated = false;
	/**
	 * -1 means setUxType has not run yet, and while it holds, setAdSpotId does not create the
	 * view.
	 */
	static int mUxType = -1;
	VmaxAdListener mAdListener;
	FrameLayout frame;
	/**
	 * adState keeps the error text of the last load or cache failure reported to the listener.
	 */
	String adState, mAdvertisingId;
	LinearLayout layout;
	FrameLayout.LayoutParams layoutParams;
	private String VMAX_ANDROID_UNITY_PLUGIN_VERSION_CODE = "3.5.0";
	int position;
	/**
	 * Position codes for setPosition, numbered 1 to 9 along the top row, then the centre row, then
	 * the bottom row, each left to right.
	 */
	final int TOP_LEFT = 1;
	final int TOP_CENTER = 2;
	final int TOP_RIGHT = 3;
	final int CENTER_LEFT = 4;
	final int CENTER = 5;
	final int CENTER_RIGHT = 6;
	final int BOTTOM_LEFT = 7;
	final int BOTTOM_CENTER = 8;
	final int BOTTOM_RIGHT = 9;
	/**
	 * Guards addContentView so the view is attached to the activity only once; later setPosition
	 * calls only change gravity on the same layoutParams object.
	 */
	boolean viewAdded = false;

	/**
	 * Name of the Unity object that receives messages; while it is null, listener events and
	 * setOrientation messages are not sent.
	 */
	static String callbackHandlerName;
	/**
	 * log_Enabled gates most logging in this class; toast_enabled adds a short toast for each
	 * listener event.
	 */
	boolean log_Enabled=true;
	boolean toast_enabled=false;

	static Intent intent = null;

	/**
	 * Last markup read by getVastMarkup; it is written on the UI thread and read by the waiting
	 * caller.
	 */
	String vastMarkup = null;
	boolean isLimitAdTrackingEnabled;
	String sdkversion = null;
	/**
	 * Filled by the onVideoView callback and read back through the isVideoComplete, watchedMillis
	 * and totalDurationMillis getters.
	 */
	boolean isVideoComplete;
	int seconds;
	int watchedMillis=0;
	int totalDurationMillis=0;
	/**
	 * Settings buffered by setAd_sbd until commitAdSettings passes the whole map to the view.
	 */
	Map<String,String> adSettings;
	/**
	 * Activity given to newIntent; onNewIntent hands it to the game wall when the shared activity
	 * is null.
	 */
	Activity bee7Activity;


	
	/**
	 * Private, so objects come only from getInstance. The constructor captures the current Unity
	 * activity and registers itself as instance in one step.
	 */
	private UnityBridgeIncent(){
		activity =UnityPlayer.currentActivity;
		instance = this;
		adSettings = new HashMap<String,String>();
		if(log_Enabled){
		Log.i("unity","Empty constructor called UnityBridgeIncent");}

	}
	
	/**
	 * Stores act before calling onNewIntent because that method's fallback branch reads
	 * bee7Activity.
	 */
	public void newIntent(Intent i, GameWall gw, Activity act)
	{
		bee7Activity = act;
		onNewIntent(i);
	}

	/**
	 * The new object registers itself in the constructor, so the one created on the first call is
	 * the one later calls return.
	 */
	public static UnityBridgeIncent getInstance() {

		if(instance == null )
		{
			Log.i("vmax","getInstance called at null");
			return  ( new UnityBridgeIncent());
		}
		else
		{
				Log.i("vmax","getInstance called at not null");
			return  instance;
		}
	}

	public void onBackPressed()
	{


		// Forwards the back key on the UI thread and does nothing before the view exists.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if(adView != null)
				{
					adView.onBackPressed();
				}
			}
		});
	}

	/**
	 * Static, so it can run before any instance exists; it refreshes the shared activity first so
	 * that the init call gets the current one.
	 */
	public static void initVmaxSdk() {
		Log.i("vmax","unity bridge initVmaxSDk");
		activity =UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Log.i("vmax","unity bridge initVmaxSDk1");
				VmaxSdk.init(activity);
			}
		});
	}

	public void loadAd()
	{
		// The null check runs inside the posted task, so a view created by an earlier posted
		// setAdSpotId or setUxType task is already visible here.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if(adView != null)
				{
					if(log_Enabled){
					Log.i("unity","loadAd called unitybridgeincent");
					}
					adView.loadAd();
					
				}
			}
		});

	}

	/**
	 * The id is stored at once, but the view is built on the UI thread, which reads mZoneId and
	 * mUxType when the task runs. Example: setUxType(1) then setAdSpotId("z1") builds the view
	 * here. If setAdSpotId runs first, it only stores the id and setUxType builds the view later.
	 */
	public void setAdSpotId(final String zoneId )
	{
		mZoneId = zoneId;
		if(log_Enabled){
		Log.i("unity","setZoneId "+zoneId);}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if(mUxType != -1 && adView == null )
				{
					if(log_Enabled){
					  	Log.i("unity","setZoneId for create vservadview object ");}
					adView =new VmaxAdView(activity,mZoneId,mUxType);
					objCreated  = true;
				}
				else if (objCreated == true)
				{
					if(log_Enabled){
					Log.i("vmax","setZoneId in objCreated is not null");}
					adView.setAdSpotId(zoneId);
				}

			}
		});

	}
	/**
	 * Puts the value under the key "sbd" in the buffer. Nothing reaches the view until
	 * commitAdSettings runs, and the value is dropped if the view does not exist yet.
	 */
	public void setAd_sbd(final String sbd )
	{
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if(adView != null && adSettings != null)
				{
					Log.i("vmax","Inside bridge setAdSettings_sbd: "+sbd);
					adSettings.put("sbd", sbd);
				}
			}
		});
	}
	/**
	 * Passes the whole buffer to the view but skips an empty map. The buffer is not cleared here,
	 * so a later commit sends the earlier keys again.
	 */
	public void commitAdSettings()
	{
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if(adView != null && adSettings != null && !adSettings.isEmpty())
				{
					Log.i("vmax","Inside bridge commitAdSettings: ");
					adView.setAdSettings(adSettings);
				}
			}
		});

	}
	/**
	 * Every listener message to Unity carries adView.getRequestCode() as its string argument.
	 */
	public void setRequestCode(final int requestCode )
	{

		activity.runOnUiThread(new Runnable() {
			public void run() {

				if(adView !=null)
				{
					adView.setRequestCode(requestCode);
				}

			}
		});

	}
	/**
	 * Counterpart of setAdSpotId: the ux type is stored at once, and the view is built here only
	 * if a zone id is already stored; otherwise an existing view gets the new type.
	 */
	public void setUxType(final int uxType )
	{

		mUxType = uxType;
		if(log_Enabled){
		Log.i("unity","setUxType "+uxType);}
		activity.runOnUiThread(new Runnable() {
			public void run() {

				if(mZoneId != null && adView == null )
				{
					if(log_Enabled){
					  Log.i("unity","setUxType for create vservadview object ");}
					adView =new VmaxAdView(activity,mZoneId,mUxType);
					objCreated = true;
				}
				else if (objCreated == true)
				{
					adView.setUxType(uxType);
				}

			}

		});
	}
	/**
	 * position is stored at once. On the UI thread, the first call attaches the view with
	 * WRAP_CONTENT params, and then pos picks the gravity. Example: pos 9 gives BOTTOM|RIGHT,
	 * while any value outside 1 to 9, such as 0, falls to the default BOTTOM|CENTER_HORIZONTAL,
	 * the same as 8.
	 */
	public  void setPosition(final int pos)
	{
		position=pos;
		if(log_Enabled)
		{
		Log.i("vmax","banner ad position is : " +position  );
		}
		activity.runOnUiThread(new Runnable(){
			public void run(){
				if(adView!=null){
					if(viewAdded == false)
					{
						layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
						activity.addContentView(adView, layoutParams);
						viewAdded = true;
					}

					switch(pos)
					{
					case TOP_LEFT : layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
					break;
					case TOP_CENTER : layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
					break;
					case TOP_RIGHT : layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
					break;
					case CENTER_LEFT : layoutParams.gravity = Gravity.CENTER | Gravity.LEFT;
					break;
					case CENTER : layoutParams.gravity = Gravity.CENTER ;
					break;
					case CENTER_RIGHT : layoutParams.gravity = Gravity.CENTER | Gravity.RIGHT;
					break;
					case BOTTOM_LEFT : layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
					break;
					case BOTTOM_CENTER : layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
					break;
					case BOTTOM_RIGHT : layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
					break;
					default:	layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
					break;

					}
					// The shared layoutParams was changed after it was attached, so setting it
					// again applies the new gravity.
					adView.setLayoutParams(layoutParams);
				}
			}
		});

	}

	public void showAd() {
		activity.runOnUiThread(new Runnable() {
			public void run() {

				if(adView !=null)
				{
					adView.showAd();
				}

			}
		});

	}

	public void cancelAd() {
		activity.runOnUiThread(new Runnable() {
			public void run() {

				if(adView !=null)
				{
					adView.cancelAd();
				}

			}
		});

	}

	/**
	 * Unlike most methods, this checks adView and reads the requested orientation on the calling
	 * thread. Only 0 and 1 do anything. Example: 0 while PORTRAIT is requested loads the ad and
	 * then requests SENSOR_LANDSCAPE; 0 while SENSOR_LANDSCAPE is already requested only loads; 2
	 * does nothing.
	 */
	public void loadAdWithOrientation(final int adOrientation) {
		if (adView != null) {

			final int current;

			current = activity.getRequestedOrientation();

			if (adOrientation == 0) {

				// A plain LANDSCAPE request is not equal to SENSOR_LANDSCAPE, so it is switched
				// too.
				if (current != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Loading and the orientation change share one task, so the load call
							// is always made first.
							adView.loadAdWithOrientation(adOrientation);

							activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

						}
					});
				} else {

					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							adView.loadAdWithOrientation(adOrientation);

						}
					});
				}
			} else if (adOrientation == 1) {
				if (current != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							adView.loadAdWithOrientation(adOrientation);

							activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

						}
					});
				} else {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							adView.loadAdWithOrientation(adOrientation);
						}
					});
				}
			}
		}

	}

	public void cacheAdWithOrientation(final int adOrientation) {
		
		activity.runOnUiThread(new Runnable() {
			public void run() {

				 if (adView != null) {
					 adView.cacheAdWithOrientation(adOrientation);	 
				}

			}
		});

	}

	public void cacheAd() {
		activity.runOnUiThread(new Runnable() {
			public void run() {

				if(adView !=null)
				{
					adView.cacheAd();
				}

			}
		});

	}


	/**
	 * Waits for the markup to be read on the UI thread, so a loaded ad's markup is returned even
	 * on the first call.
	 */
	public String getVastMarkup() {
		String markup = null;
		try{
			if(log_Enabled)
			{
			Log.i("vmax","getVastMarkup : ");
			}
			// The read is wrapped in a FutureTask so that get() can block until the UI thread has
			// run it. When called from the UI thread itself, runOnUiThread runs the task at once,
			// so get() returns without waiting.
			FutureTask<Void> read = new FutureTask<Void>(new Runnable() {
				public void run() {
					if (adView != null) {
						VmaxVastAd vastAd = adView.getVastAd();
						if (vastAd != null) {
							// vastMarkup is never cleared, so a call made when the view has no
							// VAST ad returns the markup from an earlier call, or null if there
							// was none.
							vastMarkup = vastAd.getVastMarkup();
						}
					}
				}
			}, null);
			activity.runOnUiThread(read);
			// If the wait throws, including on interruption, the catch below swallows it and
			// markup stays null.
			read.get();
			markup = vastMarkup;
		}catch(Exception e){}
		return (markup);
	}
	
	/**
	 * Finds the advertising id entirely by reflection, so this class loads and runs even without
	 * the Play services library. Any missing class, method or field, or any thrown call, ends in a
	 * caught exception and no message is sent. Play services must report SUCCESS and tracking must
	 * not be limited before the id is read and sent to Unity as "advId".
	 */
	public void getIdThread() {
		try{
			Class<?> googlePlayServicesUtilType = Class
					.forName("com.google.android.gms.common.GooglePlayServicesUtil");

			Class[] paramContext = new Class[1];
			paramContext[0] = Context.class;

			Method isGooglePlayServicesAvailableMethod = googlePlayServicesUtilType
					.getMethod("isGooglePlayServicesAvailable",
							paramContext);

			// The availability code is compared with ConnectionResult.SUCCESS, read through
			// reflection at run time rather than taken from a compiled constant.
			int isGooglePlayServicesAvailableMethodReturnValue = ((Number) isGooglePlayServicesAvailableMethod.invoke(
					null, activity)).intValue();

			Class<?> connectionResultType = Class
					.forName("com.google.android.gms.common.ConnectionResult");

			Field field = connectionResultType.getField("SUCCESS");

			int connectionResultSuccessReturnValue = ((Number) field.get(null))
					.intValue();
			if(log_Enabled){
			
			Log.i("google", "connectionResultSuccessReturnValue:"
					+ connectionResultSuccessReturnValue);
			Log.i("google", "isGooglePlayServicesAvailableMethodReturnValue:"
					+ isGooglePlayServicesAvailableMethodReturnValue);
			}
			if (isGooglePlayServicesAvailableMethodReturnValue == connectionResultSuccessReturnValue) {

				Class<?> advertisingIdClientType = Class
						.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");

				Method getAdvertisingIdInfoMethod = advertisingIdClientType
						.getMethod("getAdvertisingIdInfo", paramContext);

				Object advertisingIdInfo = getAdvertisingIdInfoMethod.invoke(null,
						activity);

				Class[] noparams = new Class[0];

				Class<?> advertisingIdInfoType = advertisingIdInfo.getClass();

				Method isLimitAdTrackingEnabledMethod = advertisingIdInfoType
						.getMethod("isLimitAdTrackingEnabled", noparams);

				isLimitAdTrackingEnabled = (Boolean) isLimitAdTrackingEnabledMethod
						.invoke(advertisingIdInfo);
				if(log_Enabled){
				Log.i("google", "LAT is ====> " + isLimitAdTrackingEnabled);
				}

				// When tracking is limited, the id is not read and mAdvertisingId is set to null.
				if (isLimitAdTrackingEnabled == false) {

					Method getIdMethod = advertisingIdInfoType.getMethod("getId",
							noparams);

					mAdvertisingId = (String) getIdMethod.invoke(advertisingIdInfo);
					Log.i("google", "ADVID is ====> " + mAdvertisingId);
					if (mAdvertisingId != null) {
						UnityPlayer.UnitySendMessage(callbackHandlerName, "advId", mAdvertisingId);
						Log.v("Unity", "Device Advertisement Id: " + mAdvertisingId);
					}
				} else {
					mAdvertisingId = null;
					if(log_Enabled){
					Log.i("google", "Cant get ADVID");
					}
				}

			} else {
				if(log_Enabled){
				Log.i("google", "Cant get ADVID");
				}
			}
			
		} catch (ClassNotFoundException e) {

		} catch (NoSuchMethodException e) {

		} catch (IllegalAccessException e) {

		} catch (IllegalArgumentException e) {

		} catch (InvocationTargetException e) {

		} catch (NoSuchFieldException e) {

		}
		catch (Exception e) {

		}

	}


	/**
	 * Installs one listener on the existing view, so setAdSpotId and setUxType must have created
	 * it before this task runs. Each callback sends its own event name and the request code to the
	 * Unity object, with an optional toast. The callbacks that receive a view first store it back
	 * into adView.
	 */
	public void setAdListener() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				adView.setAdListener(new VmaxAdListener(){

					@Override
					public VmaxAdView didFailedToLoadAd(String error) {
						adState = error;
						if (callbackHandlerName != null)
						{


							UnityPlayer.UnitySendMessage(callbackHandlerName,
									"didFailedToLoadAd",
									String.valueOf(adView.getRequestCode()));
							if(toast_enabled){
							Toast.makeText(activity, "didFailedToLoadAd",Toast.LENGTH_SHORT).show();
							}
						}
						return adView;
					}
					@Override
					public void adViewDidCacheAd(VmaxAdView view) {
						adView = view;
						if (callbackHandlerName != null) {

							if(toast_enabled){
							Toast.makeText(activity, "adViewDidCacheAd",Toast.LENGTH_SHORT).show();
							}
							UnityPlayer.UnitySendMessage(callbackHandlerName,
									"adViewDidCacheAd",
									String.valueOf(view.getRequestCode()));
						}

					}
					@Override
					public void adViewDidLoadAd(VmaxAdView view) {
						adView = view;
						if (callbackHandlerName != null) {
							if(toast_enabled){
							Toast.makeText(activity, "adViewDidLoadAd",Toast.LENGTH_SHORT).show();
							}
							UnityPlayer.UnitySendMessage(callbackHandlerName,"adViewDidLoadAd",String.valueOf(view.getRequestCode()));
						}
					}
					@Override
					public VmaxAdView didFailedToCacheAd(String error) {
						adState = error;

						if (callbackHandlerName != null) {
							if(toast_enabled){
							Toast.makeText(activity, "didFailedToCacheAd",Toast.LENGTH_SHORT).show();
							}
							UnityPlayer.UnitySendMessage(callbackHandlerName,
									"didFailedToCacheAd",
									String.valueOf(adView.getRequestCode()));
						}
						return adView;

					}
					@Override
					public void didInteractWithAd(VmaxAdView view) {
						adView = view;
						if (callbackHandlerName != null) {
							if(toast_enabled){
							Toast.makeText(activity, "didInteractWithAd",Toast.LENGTH_SHORT).show();
							}
							UnityPlayer.UnitySendMessage(callbackHandlerName,
									"didInteractWithAd",
									String.valueOf(view.getRequestCode()));
						}
					}
					@Override
					public void willDismissAd(VmaxAdView view) {
						adView = view;
						if (callbackHandlerName != null) {
							if(toast_enabled){
							Toast.makeText(activity, "willDismissAd",Toast.LENGTH_SHORT).show();
							}
							UnityPlayer.UnitySendMessage(callbackHandlerName,
									"willDismissAd",
									String.valueOf(view.getRequestCode()));
						}
					}
					@Override
					public void willLeaveApp(VmaxAdView view) {
						// Runs the base listener's handling before storing the view and forwarding
						// the event.
						super.willLeaveApp(view);
						UnityBridgeIncent.adView = view;
						if (callbackHandlerName != null) {
							if(toast_enabled){
							Toast.makeText(activity, "willLeaveApp",Toast.LENGTH_SHORT).show();
							}
							UnityPlayer.UnitySendMessage(callbackHandlerName,
									"willLeaveApp",
									String.valueOf(view.getRequestCode()));
						}
					}
					@Override
					public void willPresentAd(VmaxAdView view) {
						adView = view;
						if (callbackHandlerName != null) {
							if(toast_enabled){
							Toast.makeText(activity, "willPresentAd",Toast.LENGTH_SHORT).show();
							}
							UnityPlayer.UnitySendMessage(callbackHandlerName,"willPresentAd",String.valueOf(view.getRequestCode()));
						}
					}
					@Override
					public void onVideoView(boolean isvideoComplete, int watchMillis, int totalDurationMillis) {
						try{
							if (callbackHandlerName != null) {


								if(toast_enabled){
									Toast.makeText(activity, "onVideoView",Toast.LENGTH_SHORT).show();
								}
								UnityBridgeIncent.this.isVideoComplete=isvideoComplete;
								UnityBridgeIncent.this.watchedMillis=watchMillis;
								UnityBridgeIncent.this.totalDurationMillis=totalDurationMillis;
								UnityPlayer.UnitySendMessage(callbackHandlerName,
										"onVideoView",
										String.valueOf(adView.getRequestCode()));
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					@Override
					public void onAdCollapsed() {
						if (callbackHandlerName != null) {
							if(toast_enabled){
							Toast.makeText(activity, "onAdCollapsed",Toast.LENGTH_SHORT).show();
							}
							UnityPlayer.UnitySendMessage(callbackHandlerName,
									"onAdCollapsed",
									String.valueOf(adView.getRequestCode()));
						}
					}
					@Override
					public void onAdExpand() {
						if (callbackHandlerName != null) {
							if(toast_enabled){
							Toast.makeText(activity, "onAdExpand",Toast.LENGTH_SHORT).show();
							}
							UnityPlayer.UnitySendMessage(callbackHandlerName,
									"onAdExpand",
									String.valueOf(adView.getRequestCode()));
						}
					}
				}					
						);
			}
		});


	}
	/**
	 * Needs the view already built, like setAdListener. A connection failure reaches Unity as
	 * onConnectionFailure.
	 */
	public void setViewMandatoryListener(){
		activity.runOnUiThread(new Runnable() {
			public void run() {
				adView.setViewMandatoryListener(new ViewMandatoryListener() {
					@Override
					public void onConnectionFailure() {
						if (callbackHandlerName != null) {
							UnityPlayer.UnitySendMessage(callbackHandlerName,
									"onConnectionFailure",
									String.valueOf(adView.getRequestCode()));
						}
					}
				});


			}
		});

	}

	public void setRefresh(final boolean refresh) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				adView.setRefresh(refresh);
			}
		});

	}

	/**
	 * Like getVastMarkup, this waits for the version to be fetched on the UI thread.
	 */
	public String getSDkVersion() {
		Log.i("vmax","unity bridge getSDkVersion");
		// If the wait fails, the exception is swallowed and whatever sdkversion held before is
		// returned, which is null before any successful fetch.
		FutureTask<Void> fetch = new FutureTask<Void>(new Runnable() {
			public void run() {
				sdkversion = VmaxSdk.getSDKVersion();
			}
		}, null);
		activity.runOnUiThread(fetch);
		try {
			fetch.get();
		} catch (Exception e) {
		}
		return(sdkversion);

	}
	/**
	 * These three return the values from the latest onVideoView, or false and 0 before any such
	 * call.
	 */
	public boolean isVideoComplete() {
		Log.i("vmax","unity bridge isVideoComplete");
		return(isVideoComplete);
	}
	public int watchedMillis() {
		Log.i("vmax","unity bridge watchedMillis");
		return(watchedMillis);
	}
	public int totalDurationMillis() {
		Log.i("vmax","unity bridge totalDurationMillis");
		return(totalDurationMillis);
	}
	/**
	 * This and the setters below post straight to the view, so they must run after setAdSpotId and
	 * setUxType have built it.
	 */
	public void setRefreshRate(final int refreshRate) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				adView.setRefreshRate(refreshRate);
			}
		});

	}

	public void setAge(final String age) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				adView.setAge(age);
			}
		});

	}

	public void setCity(final String city) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				adView.setCity(city);
			}
		});

	}

	public void setCountry(final String country) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				adView.setCountry(country);
			}
		});

	}

	/**
	 * The Date is passed to the view as it is, on the UI thread.
	 */
	public void setDOB(final Date dob) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				adView.setDOB(dob);
			}
		});

	}

	public void setEmail(final String email) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				adView.setEmail(email);
			}
		});

	}

	public void setGender(final String gender) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				adView.setGender(gender);
			}
		});

	}

	/**
	 * Pauses the view itself before pausing refresh; resumeRefresh mirrors this order, calling
	 * onResume before resumeRefresh.
	 */
	public void pauseRefresh()
	{
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if(log_Enabled)
				{
				Log.i("vmax","pause refresh called");
				}
				adView.onPause();
				adView.pauseRefresh();
			}
		});

	}

	public void resumeRefresh()
	{
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if(log_Enabled)
				{
				Log.i("vmax","pause refresh called");
				}
				adView.onResume();
				adView.resumeRefresh();
			}
		});

	}


	public void stopRefresh() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				adView.stopRefresh();
			}
		});

	}

	/**
	 * The ids arrive as one comma-separated string and are split here. Example: "a,b" gives two
	 * ids, and so does "a,b,", because String.split drops trailing empty parts.
	 */
	public void setTestDevices(final int testMode, final String testDeviceAvdIds) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				String arr[] = testDeviceAvdIds.split(",");
				adView.setTestDevices(testMode,  arr);
			}
		});

	}

	/**
	 * Stored in a static field, so it applies to every sender here, including the static
	 * setOrientation. It can be set before the view exists.
	 */
	public void setCallbackHandlerName(String pCallbackHandlerName)
	{
		callbackHandlerName = pCallbackHandlerName;
	}

	public void setTimeOut(final int seconds) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				adView.setTimeOut(seconds);
			}
		});

	}

	public void setBlockAd(final boolean isBlocking) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				adView.setBlockAd(isBlocking);
			}
		});

	}

	public void setShowAdsSessionCount(final int showAdsAfterSession) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				adView.setShowAdsSessionCount(showAdsAfterSession);
			}
		});

	}

	public void setDisplayOffline(final boolean pDispOffline) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				adView.setDisplayOffline(pDispOffline);
			}
		});

	}

	public void setLanguageOfArticle(final String loa) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				adView.setLanguageOfArticle(loa);
			}
		});

	}

	public void setSection(final String section) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				adView.setSection(section);
			}
		});

	}

	public void setUserDidIAP(final boolean userDidIAP) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				adView.setUserDidIAP(userDidIAP);
			}
		});

	}

	public void setUserDidIncent(final boolean userDidIncent) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				adView.setUserDidIncent(userDidIncent);
			}
		});

	}

	public void setLoginId(final String loginId) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				adView.setLoginId(loginId);
			}
		});

	}


	/**
	 * With a shared activity, the intent goes to the view, but only once objCreated is true;
	 * before that it is only logged. With no activity, the intent is kept in the static field and
	 * passed to a game wall obtained for the activity saved by newIntent.
	 */
	private void onNewIntent(final Intent intent) {
		if(log_Enabled){
		Log.i("unity", "inside onNewIntent");}

		if(activity!=null){
			if(log_Enabled){
			Log.i("unity", "inside if of onNewIntent");}
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if(log_Enabled){
					Log.i("unity", "onNewIntent called");}
					if (objCreated) {
						if(log_Enabled){
						Log.i("unity", "onNewIntent objCreated is true");}
						adView.onNewIntent(intent);
					} else {
						if(log_Enabled){
						Log.i("unity", "onNewIntent objCreated is false");}

					}
				}
			});
		}
		else
		{
			UnityBridgeIncent.intent = intent;

			VservGameWall_Initializer gameWallObj = new VservGameWall_Initializer();
			GameWall mGameWall = gameWallObj.getVservGameWallObject(bee7Activity);
			mGameWall.onNewIntent(intent);

		}

	}


	/**
	 * onPause, onResume and onDestroy post straight to the view, so they need it built.
	 */
	protected void onPause() {
		if(log_Enabled){
			Log.i("unity", "onPause called");
		}

		activity.runOnUiThread(new Runnable() {
			public void run() {
				adView.onPause();
			}
		});
	}

	protected void onResume() {
		if(log_Enabled){
			Log.i("unity", "onResume called");
		}

		activity.runOnUiThread(new Runnable() {
			public void run() {
				adView.onResume();
			}
		});
	}

	/**
	 * Sends the message to the Unity callback handler to set screen orientation.
	 */
	public static void setOrientation(String orientation) {
		
		Log.i("vmax", "setOrientation called of UnityBridgeIncent: " + orientation);
		
		
		try
		{
			// Sends the orientation string unchanged. Nothing is sent without a handler name, and
			// any exception from the send is swallowed.
			if (callbackHandlerName != null)

				UnityPlayer.UnitySendMessage(callbackHandlerName,
						"setOrientation", orientation);
		}catch(Exception e){}

	}
	
	public void onConfigurationChanged() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if(adView != null)
				{
					adView.onConfigurationChanged();
				}
			}
		});

	}
	
	/**
	 * Needs the view. The key is looked up in the offerwall collection for the activity; an
	 * unknown key only writes a log line.
	 */
	public void initOfferwall(final String offerwallKey){
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if(adView != null)
				{
					Log.i("vmax","initOfferWall called of plugin");
					OfferwallCollection offerwallCollection=OfferwallCollection.getInstance(activity);
					Offerwall offerwall=offerwallCollection.getOfferwallElement(offerwallKey);
					if(offerwall !=null){
						adView.initOfferWall(offerwall);
						if(log_Enabled){
						Log.i("vmax","initOfferWall called");
						}
					}
					else{
						if(log_Enabled){
						Log.i("vmax","offerwall is null");
						}
					}
				}
			}
		});
	}
	
	/**
	 * Acts only when the view's ux type is 0 and it is VISIBLE: refresh is turned off and the view
	 * is set to GONE. showBanner reverses this only from GONE, so a view made INVISIBLE elsewhere
	 * is left alone by both.
	 */
	public void hideBanner() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if(adView != null)
				{
					int uxType = adView.getUxType();
					if(uxType == 0&&adView.getVisibility()==View.VISIBLE) 
					{
						adView.setRefresh(false);
						adView.setVisibility(View.GONE);
					}
				}
			}
		});
	}
	
	public void hideAd() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if(adView != null)
				{
					adView.hideAd();
				}
			}
		});
	}
	
	public void showBanner() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if(adView != null)
				{
					int uxType = adView.getUxType();
					if(uxType == 0&&adView.getVisibility()==View.GONE) 
					{
						adView.setRefresh(true);
						adView.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}
	
	/**
	 * Hands destruction to the view on the UI thread; the shared view reference is kept
	 * afterwards.
	 */
	protected void onDestroy() {
		if(log_Enabled){
			Log.i("unity", "onDestroy called");
		}

		activity.runOnUiThread(new Runnable() {
			public void run() {
				adView.onDestroy();
			}
		});
	}

	
}
