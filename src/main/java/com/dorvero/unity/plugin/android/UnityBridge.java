/*
 * Wraps one ad view from the ad SDK so Unity script code can drive it. The constructor captures
 * Unity's current activity and posts creation of the view to the UI thread, and most later methods
 * post their work there with runOnUiThread. Events travel back to the script side through
 * UnitySendMessage, addressed to the object named in the static callbackHandlerName; while that
 * name is null, nothing is sent. Settings gathered by setAd_sbd reach the view only when
 * commitAdSettings runs, and the view is placed on screen only by setPosition. getVastMarkup and
 * getSDkVersion block until a FutureTask has run on the UI thread, while video results that a
 * listener stores are read back through plain getters.
 */
package com.dorvero.unity.plugin.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.dorvero.android.ads.api.ViewMandatoryListener;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.api.VmaxSdk;
import com.dorvero.android.ads.common.VmaxAdListener;
import com.dorvero.android.ads.reward.Offerwall;
import com.dorvero.android.ads.reward.OfferwallCollection;
import com.dorvero.android.ads.reward.RewardVideo;
import com.dorvero.android.ads.reward.RewardVideoCollection;
import com.dorvero.android.ads.vast.VmaxVastAd;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;

public class UnityBridge {
	/**
	 * Static, so one name is shared by every instance; the listener callbacks and setOrientation
	 * check it before each send.
	 */
	static String callbackHandlerName;
	/**
	 * UX type given to the view at construction; setUxType changes the view's type but not this
	 * field.
	 */
	int mUxType;
	/**
	 * Zone given at construction; setAdSpotId changes the view's zone but not this field.
	 */
	String zoneId;
	/**
	 * Set to the error text of the most recent failed load or cache.
	 */
	String adState;
	/**
	 * Static, so each constructor call and each initVmaxSdk call replaces the activity used by
	 * every instance.
	 */
	static Activity activity;
	/**
	 * Null until the posted creation step in the constructor has run; listener callbacks also
	 * replace it with the view they report.
	 */
	VmaxAdView adView;
	/**
	 * Last code passed to setPosition, stored on the calling thread before any UI work.
	 */
	int position;
	FrameLayout frame;
	LinearLayout layout;
	/**
	 * Created when setPosition first attaches the view and reused afterwards, so later position
	 * changes only rewrite its gravity.
	 */
	FrameLayout.LayoutParams layoutParams;
	private String VMAX_ANDROID_UNITY_PLUGIN_VERSION_CODE = "3.5.0";
	Map<String ,String> adSettings;
	/**
	 * Position grid codes for setPosition: 1 to 3 are the top row, 4 to 6 the middle row and 7 to
	 * 9 the bottom row, each row ordered left, center, right.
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
	 * Keeps addContentView to a single call, because Android throws IllegalStateException when a
	 * view that already has a parent is added again.
	 */
	boolean viewAdded =false;
	VmaxAdListener mAdListener;
	boolean isLimitAdTrackingEnabled;
	String mAdvertisingId;
	/**
	 * Gates most diagnostic logging; several Log calls in this class ignore it.
	 */
	boolean log_Enabled = true;
	/**
	 * When true, each listener callback also shows a short toast that names the event.
	 */
	boolean toast_enabled = false;
	/**
	 * Written by the onVideoView callback together with the two millisecond fields below; the
	 * script side reads them through the matching getters.
	 */
	boolean isVideoComplete;
	int seconds;
	/**
	 * Holds the markup from the last successful read, so getVastMarkup can still return it when
	 * the current ad has none.
	 */
	String vastMarkup = null;
	String sdkversion = null;
	int watchedMillis = 0;
	int totalDurationMillis = 0;
	/**
	 * UnityPlayer.currentActivity must be non-null here, or the runOnUiThread call below throws a
	 * NullPointerException.
	 */
	public UnityBridge(final String zoneId, final int mUxType) {
		activity = UnityPlayer.currentActivity;
		this.zoneId = zoneId;
		this.mUxType = mUxType;
		adSettings = new HashMap<String, String>();
		if (log_Enabled) {
			Log.i("vmax", "Zone id " + zoneId);
			Log.i("vmax", "M Ux type " + mUxType);
		}
		// The view is built on the UI thread, so it does not yet exist when the constructor
		// returns; methods that null-check adView skip their work until this step has run.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				adView = new VmaxAdView(activity, zoneId, mUxType);
			}
		});
	}
	
	public void onBackPressed(){
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (adView != null) {
					adView.onBackPressed( );
				}
				
			}
		});
	}

	public void loadAd() {
		activity.runOnUiThread(new Runnable() {
			
			public void run() {
				if(adView != null){
					// A banner hidden with hideBanner is made visible again before a new load, but
					// its refresh stays off until showBanner or setRefresh turns it on.
					if (adView.getVisibility() == View.GONE) {
						adView.setVisibility(View.VISIBLE);
					}
					adView.loadAd();
					
				}
			}
		});
	}

	/**
	 * Acts only on a visible view whose current UX type, as read from the view, is 0; refresh is
	 * stopped before the view is hidden, and views of other types are left as they are.
	 */
	public void hideBanner() {
		activity.runOnUiThread(new Runnable() {
			
			public void run() {
				if(adView != null){
					int currentUxType = adView.getUxType();
					if(currentUxType == 0){
						if(adView.getVisibility() == View.VISIBLE){
							adView.setRefresh(false);
							adView.setVisibility(View.GONE);
						}
					}
				}
			}
		});
		
	}
	
	public void hideAd() {
		activity.runOnUiThread(new Runnable() {
			
			public void run() {
				if(adView != null){					
					adView.hideAd();
				}
			}
		});
		
	}

	/**
	 * Reverses hideBanner under the same conditions: only a type-0 view that is GONE has its
	 * refresh restarted and is shown again.
	 */
	public void showBanner() {
		activity.runOnUiThread(new Runnable() {
			
			public void run() {
				if(adView != null){
					int currentUxType = adView.getUxType();
					if(currentUxType == 0){
						if(adView.getVisibility() == View.GONE){
							adView.setRefresh(true);
							adView.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		});
		
	}
	
	public void setAdSpotId(final String zoneId) {
		activity.runOnUiThread(new Runnable() {
			
			public void run() {
				if (adView != null) {
					adView.setAdSpotId(zoneId);
				}				
			}
		});
	}
	
	/**
	 * Only stages the value under the "sbd" key, so a repeated call overwrites the earlier value;
	 * the view sees it only after commitAdSettings. The value is dropped if the view does not
	 * exist yet.
	 */
	public void setAd_sbd(final String sbd){
		activity.runOnUiThread(new Runnable() {
			
			public void run() {
				if (adView != null && adSettings != null) {
					Log.i("vmax", "Inside bridge setAdSettings_sbd: "+sbd);
					adSettings.put("sbd",sbd);
				}				
			}
		});
	}

	/**
	 * An empty map is not sent. The map is never cleared, so every later commit sends again all
	 * the entries staged before it.
	 */
	public void commitAdSettings(){
		activity.runOnUiThread(new Runnable() {
			
			public void run() {
				if (adView != null && adSettings != null && !adSettings.isEmpty()) {
					Log.i("vmax", "Inside bridge commitAdSettings: ");
					adView.setAdSettings(adSettings);
				}				
			}
		});
	}
	
	public void setRequestCode(final int requestCode){
		activity.runOnUiThread(new Runnable() {
			
			public void run() {
				if(adView != null){
					adView.setRequestCode(requestCode);
				}
			}
		});
	}

	public void setUxType(final int uxType) {
		activity.runOnUiThread(new Runnable() {
			
			public void run() {
				if(adView != null){
					adView.setUxType(uxType);
				}				
			}
		});
	}

	/**
	 * If adView is still null when the posted step runs, nothing is attached and layoutParams
	 * stays null; a later call attaches the view then.
	 */
	public void setPosition(final int position) {
		this.position = position;
		if (log_Enabled) {
			Log.i("vmax", "banner ad position is : " +position);
		}
			activity.runOnUiThread(new Runnable() {
			
			public void run() {
				if (adView != null) {
					if (!viewAdded) {
					layoutParams = new FrameLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					// Attaches the view over the activity's content at wrap-content size; it stays
					// in the content view after that.
					activity.addContentView(adView, layoutParams);
					viewAdded = true;
					}
					// Any code outside 1 to 9, for example 0 or 12, falls to the default and gives
					// bottom-center, the same as 8.
					switch (position) {
					case TOP_LEFT:
						layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
						break;
					case TOP_CENTER:
						layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
						break;
					case TOP_RIGHT:
						layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
						break;
					case CENTER_LEFT:
						layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
						break;
					case CENTER:
						layoutParams.gravity = Gravity.CENTER;
						break;
					case CENTER_RIGHT:
						layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
						break;
					case BOTTOM_LEFT:
						layoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
						break;
					case BOTTOM_CENTER:
						layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
						break;
					case BOTTOM_RIGHT:
						layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
						break;
					default:
						layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
						break;
					}
					// The gravity is changed on the shared params object, so it is set on the view
					// again for the new gravity to take effect.
					adView.setLayoutParams(layoutParams);					
				}			
			}
		});
	}

	/**
	 * A view that is GONE is made visible before showAd, the same way loadAd does it.
	 */
	public void showAd() {
		activity.runOnUiThread(new Runnable() {
			
			public void run() {
				if (adView != null) {
					Log.i("vmax", "showAd called");
					if (adView.getVisibility() == View.GONE) {
						adView.setVisibility(View.VISIBLE);						
					}
					adView.showAd();
				}
				
			}
		});
	}

	public void cancelAd() {
		activity.runOnUiThread(new Runnable() {
			
			public void run() {
				if (adView != null) {
					adView.cancelAd();
				}				
			}
		});
	}

	
	/**
	 * Unlike the other loaders, this reads adView and the requested orientation on the calling
	 * thread. Only the visibility change, the load and the orientation change are posted to the UI
	 * thread.
	 */
	public void  loadAdWithOrientation(final int adOrientation){
		if(adView != null){			
			if (adView.getVisibility() == View.GONE) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						adView.setVisibility(View.VISIBLE);
					}
				});
			}
			// The requested orientation is read here, on the calling thread, and compared before
			// any UI work is posted.
			final int current = activity.getRequestedOrientation();
			// Value 0 loads for landscape and, in the same posted step, requests sensor landscape
			// only if that is not already the requested orientation.
			if (adOrientation == 0) {
				if (current != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
					activity.runOnUiThread(new Runnable() {
						
						public void run() {
							adView.loadAdWithOrientation(adOrientation);
							activity
							.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
							
						}
					});
					
				} else {
					activity.runOnUiThread(new Runnable() {
						
						public void run() {
							adView.loadAdWithOrientation(adOrientation);							
						}
					});				
				}
			} else if (adOrientation == 1) {
				if (current != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
					activity.runOnUiThread(new Runnable() {
						
						public void run() {
							adView.loadAdWithOrientation(adOrientation);
							activity
							.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							
						}
					});					
				} else {
					activity.runOnUiThread(new Runnable() {
						
						public void run() {
							adView.loadAdWithOrientation(adOrientation);							
						}
					});
				}
			}
		}
	}
	
	/**
	 * Null-checks the view on the UI thread, unlike loadAdWithOrientation, so a call made before
	 * the view exists is dropped.
	 */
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
				if (adView != null) {
					adView.cacheAd();
				}				
			}
		});
	}

	/**
	 * The markup is read on the UI thread, and this method waits for that read, so it returns the
	 * current ad's markup, or what an earlier read stored if the current ad has none.
	 */
	public String getVastMarkup() {
		try {
			if (log_Enabled) {
				Log.i("vmax", "getVastMarkup : ");
			}
			// Wrapping the read in a FutureTask lets get() below wait for it; if this is already
			// called on the UI thread, runOnUiThread runs the task at once.
			FutureTask<Void> read = new FutureTask<Void>(new Runnable() {
				public void run() {
					if (adView != null) {
						VmaxVastAd vastAd = adView.getVastAd();
						if (vastAd != null) {
							vastMarkup = vastAd.getVastMarkup();
						}
					}
				}
			}, null);
			activity.runOnUiThread(read);
			// An interruption or a failure in the read is swallowed, and the stored value is
			// returned anyway; it is null if no read has ever found markup.
			read.get();

		} catch (Exception vastException) {
		}
		return vastMarkup;
	}

	/**
	 * Runs entirely on the calling thread and reaches Google Play services only through
	 * reflection. If a class, method or field is missing, or a reflective call throws, a catch
	 * block ends the method silently and nothing is sent. getAdvertisingIdInfo is a blocking call
	 * that the Play services library rejects on the main thread.
	 */
	public void getIdThread() {
		try {
			// Get Google play service availability
			Class googlePlayServicesUtilType = Class
					.forName("com.google.android.gms.common.GooglePlayServicesUtil");
			Method isGooglePlayServicesAvailableMethod = googlePlayServicesUtilType.getMethod("isGooglePlayServicesAvailable",
					new Class[] { Context.class });
			int isGooglePlayServicesAvailableMethodReturnValue = ((Number) isGooglePlayServicesAvailableMethod.invoke(null, new Object[] { activity }))
					.intValue();
			// Get connection result
			Class connectionResultType = Class
					.forName("com.google.android.gms.common.ConnectionResult");
			Field successField = connectionResultType.getField("SUCCESS");
			int connectionResultSuccessReturnValue = ((Number) successField.get(null))
					.intValue();

			if (log_Enabled) {
				Log.i("google",
						"connectionResultSuccessReturnValue:"
								+ connectionResultSuccessReturnValue);
				Log.i("google",
						"isGooglePlayServicesAvailableMethodReturnValue:"
								+ isGooglePlayServicesAvailableMethodReturnValue);
			}
			// The availability code is compared with ConnectionResult.SUCCESS, which is also read
			// by reflection, rather than with a literal.
			if (isGooglePlayServicesAvailableMethodReturnValue == connectionResultSuccessReturnValue) {
				Class advertisingIdClientType = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
				Method getAdvertisingIdInfoMethod = advertisingIdClientType.getMethod("getAdvertisingIdInfo", new Class[] { Context.class });
				Object advertisingIdInfo = getAdvertisingIdInfoMethod.invoke(null, new Object[] { activity });
				Method isLimitAdTrackingEnabledMethod = advertisingIdInfo.getClass().getMethod("isLimitAdTrackingEnabled", new Class[] {});
				// The result is unboxed, so a null return throws a NullPointerException that the
				// final catch absorbs.
				this.isLimitAdTrackingEnabled = (Boolean) isLimitAdTrackingEnabledMethod.invoke(advertisingIdInfo);
				if (log_Enabled) {
					Log.i("google", "LAT is ====> "+ isLimitAdTrackingEnabled);
				}
				// The id is read and sent as "advId" only when limit-ad-tracking is off and the id
				// is not null; when tracking is limited, the stored id is cleared and nothing is
				// sent.
				if (!this.isLimitAdTrackingEnabled) {
					Method getIdMethod = advertisingIdInfo.getClass().getMethod("getId",new Class[] {});
					mAdvertisingId = (String) getIdMethod.invoke(advertisingIdInfo);
					Log.i("google", "ADVID is ====> "+ mAdvertisingId);
					if (mAdvertisingId != null) {
						UnityPlayer.UnitySendMessage(callbackHandlerName,
								"advId", mAdvertisingId);
						Log.v("Unity", "Device Advertisement Id: "+ mAdvertisingId);
					}
				} else {
					mAdvertisingId = null;
					if (log_Enabled) {
						Log.i("google", "Cant get ADVID");
					}
				}
			} else {
				if (log_Enabled) {
					Log.i("google", "Cant get ADVID");
				}
			}
		} catch (ClassNotFoundException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (IllegalArgumentException e) {
		} catch (InvocationTargetException e) {
		} catch (NoSuchFieldException e) {
		} catch (Exception e) {
		}
	}
	
	/**
	 * Posts the installation of one listener that passes each SDK event to the script side, using
	 * the callback's own name as the message name and the request code as a string argument.
	 * adView must be non-null when this posted step runs.
	 */
	public void setAdListener(){
		activity.runOnUiThread(new Runnable() {
			
			public void run() {
				adView.setAdListener(new VmaxAdListener() {
					
					// This callback gets no view, so it reports the request code of the view held
					// at that moment and returns it to the SDK.
					public VmaxAdView didFailedToLoadAd(String error) {
						adState = error;
						if (callbackHandlerName != null) {
							UnityPlayer.UnitySendMessage(callbackHandlerName, "didFailedToLoadAd", String.valueOf(adView.getRequestCode()));
							if (toast_enabled) {
								Toast.makeText(activity, "didFailedToLoadAd",Toast.LENGTH_SHORT).show();
							}
						}
						return adView;
					}

					public void adViewDidCacheAd(VmaxAdView vmaxView) {
						// Each success callback replaces the held view with the one reported, so
						// later calls and the no-argument callbacks use it.
						adView = vmaxView;
						if (callbackHandlerName != null) {
							if (toast_enabled) {
								Toast.makeText(activity, "adViewDidCacheAd",Toast.LENGTH_SHORT).show();
							}
							UnityPlayer.UnitySendMessage(callbackHandlerName,"adViewDidCacheAd", String.valueOf(vmaxView.getRequestCode()));
						}
					}

					public void adViewDidLoadAd(VmaxAdView vmaxView) {
						adView = vmaxView;
						if (callbackHandlerName != null) {
							if (toast_enabled) {
								Toast.makeText(activity, "adViewDidLoadAd",Toast.LENGTH_SHORT).show();
							}
							UnityPlayer.UnitySendMessage(callbackHandlerName,"adViewDidLoadAd",String.valueOf(vmaxView.getRequestCode()));
						}
					}

					// Handled like didFailedToLoadAd: the error is kept in adState and the held
					// view's request code is sent.
					public VmaxAdView didFailedToCacheAd(String error) {
						adState = error;
						if (callbackHandlerName != null) {
							if (toast_enabled) {
								Toast.makeText(activity, "didFailedToCacheAd",Toast.LENGTH_SHORT).show();
							}
							UnityPlayer.UnitySendMessage(callbackHandlerName, "didFailedToCacheAd",String.valueOf(adView.getRequestCode()));
						}
						return adView;
					}

					public void didInteractWithAd(VmaxAdView vmaxView) {
						adView = vmaxView;
						if (callbackHandlerName != null) {
							if (toast_enabled) {
								Toast.makeText(activity, "didInteractWithAd",Toast.LENGTH_SHORT).show();
							}
							UnityPlayer.UnitySendMessage(callbackHandlerName,	"didInteractWithAd",String.valueOf(vmaxView.getRequestCode()));
						}
					}

					public void willDismissAd(VmaxAdView vmaxView) {
						adView = vmaxView;
						if (callbackHandlerName != null) {
							Log.i("vmax", "Unity bridge willDismissAd");
							if (toast_enabled) {
								Toast.makeText(activity, "willDismissAd",Toast.LENGTH_SHORT).show();
							}
							UnityPlayer.UnitySendMessage(callbackHandlerName,"willDismissAd", String.valueOf(vmaxView.getRequestCode()));
						}
					}

					public void willLeaveApp(VmaxAdView vmaxView) {
						// Only this callback calls the base listener's implementation before its
						// own work.
						super.willLeaveApp(vmaxView);
						adView = vmaxView;
						if (callbackHandlerName != null) {
							if (toast_enabled) {
								Toast.makeText(activity, "willLeaveApp",Toast.LENGTH_SHORT).show();
							}
							UnityPlayer.UnitySendMessage(callbackHandlerName,	"willLeaveApp", String.valueOf(vmaxView.getRequestCode()));
						}					}

					public void willPresentAd(VmaxAdView vmaxView) {
						adView = vmaxView;
						if (callbackHandlerName != null) {
							if (toast_enabled) {
								Toast.makeText(activity, "willPresentAd",Toast.LENGTH_SHORT).show();
							}
							UnityPlayer.UnitySendMessage(callbackHandlerName,	"willPresentAd", String.valueOf(vmaxView.getRequestCode()));
						}
					}

					// Like onAdExpand, this callback gets no view and uses the held one;
					// exceptions are printed so none reach the SDK.
					public void onAdCollapsed() {
						try {
							// Called when an expanded add is closed
							if (callbackHandlerName != null) {
								if (toast_enabled) {
									Toast.makeText(activity, "onAdCollapsed",Toast.LENGTH_SHORT).show();
								}
								UnityPlayer.UnitySendMessage(callbackHandlerName, "onAdCollapsed",String.valueOf(adView.getRequestCode()));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					public void onAdExpand() {
						try {
							// Called when an expandable add is to be expanded
							if (callbackHandlerName != null) {
								if (toast_enabled) {
									Toast.makeText(activity, "onAdExpand",Toast.LENGTH_SHORT).show();
								}
								UnityPlayer.UnitySendMessage(callbackHandlerName,"onAdExpand", String.valueOf(adView.getRequestCode()));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// The three values are stored before the message is sent, so the script side
					// can read them through the getters when "onVideoView" arrives. They are not
					// stored while callbackHandlerName is null.
					public void onVideoView(boolean t_isvideoComplete, int t_watchMillis, int t_totalDurationMillis) {
						try {
							if (callbackHandlerName != null) {
								if (toast_enabled) {
									Toast.makeText(activity, "onVideoView",Toast.LENGTH_SHORT).show();
								}
								isVideoComplete = t_isvideoComplete;
								watchedMillis = t_watchMillis;
								totalDurationMillis = t_totalDurationMillis;
								UnityPlayer.UnitySendMessage(callbackHandlerName,"onVideoView", String.valueOf(adView.getRequestCode()));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
	}
	
	/**
	 * Installs a listener whose only event is sent as "onConnectionFailure" with the held view's
	 * request code; adView must be non-null when this posted step runs.
	 */
	public void setViewMandatoryListener() {
		activity.runOnUiThread(new Runnable() {
			
			public void run() {
				adView.setViewMandatoryListener(new ViewMandatoryListener() {

					public void onConnectionFailure() {
						if (callbackHandlerName != null) {
							UnityPlayer
									.UnitySendMessage(
											callbackHandlerName,
											"onConnectionFailure",
											String.valueOf(adView
													.getRequestCode()));

						}

					}
				});
			}
		});
	}

	/**
	 * From here on, most forwarding methods have no null check, so each needs the view to exist
	 * before its posted step runs.
	 */
	public void setRefresh(final boolean refresh) {
		activity.runOnUiThread(new Runnable() {
			
			public void run() {
				adView.setRefresh(refresh);
			}
		});
	}

	/**
	 * Works like getVastMarkup: the version is fetched on the UI thread and returned once that
	 * fetch has run.
	 */
	public String getSDkVersion() {
		Log.i("vmax", "unity bridge getSDkVersion");
		FutureTask<Void> fetch = new FutureTask<Void>(new Runnable() {
			public void run() {
				sdkversion = VmaxSdk.getSDKVersion();
			}
		}, null);
		activity.runOnUiThread(fetch);
		try {
			// An interruption or failure is swallowed, so the result is the last version fetched,
			// or null if no fetch has completed.
			fetch.get();
		} catch (Exception e) {
		}
		return sdkversion;
	}

	/**
	 * Returns the value stored by the last onVideoView callback; it is false before any callback,
	 * and the two millisecond getters return 0.
	 */
	public boolean isVideoComplete() {
		Log.i("vmax", "unity bridge isVideoComplete");
		return isVideoComplete;
	}

	public int watchedMillis() {
		Log.i("vmax", "unity bridge watchedMillis");
		return watchedMillis;
	}

	public int totalDurationMillis() {
		Log.i("vmax", "unity bridge totalDurationMillis");
		return totalDurationMillis;
	}

	/**
	 * Static, so it can run before any instance exists; it resets the shared activity and posts
	 * the SDK initialisation to the UI thread.
	 */
	public static void initVmaxSdk() {
		Log.i("vmax", "unity bridge initVmaxSDk");
		activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Log.i("vmax", "unity bridge initVmaxSDk1");
				VmaxSdk.init(activity);
			}
		});
	}
	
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

	@SuppressWarnings("deprecation")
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
	 * Pauses the view and then its refresh in one posted step; resumeRefresh resumes them in the
	 * same order.
	 */
	public void pauseRefresh() {
		activity.runOnUiThread(new Runnable() {
			
			public void run() {
				if (log_Enabled) {
					Log.i("vmax", "pause refresh called");	
				}
					adView.onPause();
					adView.pauseRefresh();
			}
		});
		
	}

	public void resumeRefresh() {
		activity.runOnUiThread(new Runnable() {
			
			public void run() {
				if (log_Enabled) {
					Log.i("vmax", "pause refresh called");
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
	 * The ids arrive as one comma-separated string: "a,b" gives two ids, "a, b" keeps the leading
	 * space in " b", and an empty string gives one empty id.
	 */
	public void setTestDevices(final int testMode, final String testDeviceAvdIds) {
		activity.runOnUiThread(new Runnable() {
			
			public void run() {
				String[] arr = testDeviceAvdIds.split(",");
				adView.setTestDevices(testMode,arr);
			}
		});
	}

	/**
	 * Runs at once on the calling thread and sets the static name, so it redirects the callbacks
	 * of every instance.
	 */
	public void setCallbackHandlerName(String pCallbackHandlerName) {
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
	
	public void onConfigurationChanged() {
		activity.runOnUiThread(new Runnable() {
			
			public void run() {
				if (log_Enabled) {
					adView.onConfigurationChanged();
				}				
			}
		});
	}
	
	/**
	 * Static and not tied to a view; it passes the string to the script side as "setOrientation"
	 * and ignores any error.
	 */
	public static void setOrientation(String orientation){
		Log.i("vmax", "setOrientation called of UnityBridge: "+orientation);
		try {
			if (callbackHandlerName != null) {
				UnityPlayer.UnitySendMessage(callbackHandlerName,
						"setOrientation", orientation);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Looks up the element by key in the shared collection for this activity; an unknown key only
	 * logs, and nothing happens while the view does not exist.
	 */
	public void initRewardedVideo(final String rewardVideoKey){
		activity.runOnUiThread(new Runnable() {
			
			public void run() {
				if(adView != null){
					RewardVideoCollection rewardVideoCollection = RewardVideoCollection.getInstance(activity);
					RewardVideo element = rewardVideoCollection.getRewardVideoElement(rewardVideoKey);
					if(element != null){
						adView.initRewardedVideo(element);
					}else{
						Log.i("vmax", "Reward Video object is null");
					}
				}
			}
		});
	}
	
	/**
	 * Works like initRewardedVideo, but takes the element from the offerwall collection.
	 */
	public void initOfferwall(final String offerwallKey){
		activity.runOnUiThread(new Runnable() {
			
			public void run() {
				if(adView != null){
					OfferwallCollection offerwallCollection = OfferwallCollection.getInstance(activity);
					Offerwall element = offerwallCollection.getOfferwallElement(offerwallKey);
					if(element != null){
						adView.initOfferWall(element);
					}else{
						Log.i("vmax", "Offerwall object is null");
					}
				}
			}
		});
	}

	/**
	 * Like onResume and onDestroy, this forwards the lifecycle call to the view on the UI thread
	 * with no null check.
	 */
	protected void onPause() {
		if (log_Enabled) {
			Log.i("unity", "onPause called");
		}
		activity.runOnUiThread(new Runnable() {
			
			public void run() {
				adView.onPause();								
			}
		});
		
	}

	protected void onResume() {
		if (log_Enabled) {
			Log.i("unity", "onResume called");
		}
		activity.runOnUiThread(new Runnable() {
			
			public void run() {
				adView.onResume();				
			}
		});
		
	}

	protected void onDestroy() {
		if (log_Enabled) {
			Log.i("unity", "onDestroy called");
		}
		activity.runOnUiThread(new Runnable() {
			
			public void run() {
				adView.onDestroy();				
			}
		});
		
	}
}
