/*
 * Runs one game as a full-screen activity. On create it sets orientation from GnuStat, loads an
 * optional key map, and picks one of four layouts: GeckoView or WebView, each with or without an
 * on-screen keypad. It then copies the XOR-encoded data.bin asset into the private .cache
 * directory as <gameId>.swf, writes an HTML page that embeds that file, and loads the page in the
 * chosen view. Afterwards, keypad touches are turned into injected key events, and the back key
 * opens a rating or recommendation dialog. parseKeyCodeJson must run before initKey, and the SWF
 * and HTML must exist in .cache before loadHtml runs.
 */
package com.solnorio.android.s;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnorio.android.s.bannerAd.GnuAdView;
import com.solnorio.android.s.fullscreenAd.GnuFullscreenAd;
import com.solnorio.android.s.fullscreenAd.GnuFullscreenAdListener;
import com.solnorio.android.s.util.GnuStat;
import com.solnorio.android.s.util.GnuStringEncoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.gecko.GeckoView;
import org.mozilla.gecko.GeckoViewChrome;
import org.mozilla.gecko.PrefsHelper;

public class GameMain extends Activity {
	private static final int DIALOG_HELP = 1;
	/**
	 * Ids passed to showDialog and matched in onCreateDialog; an id with no case there makes
	 * onCreateDialog return null.
	 */
	private static final int DIALOG_RECOMMEND = 2;
	private static final int DIALOG_RATEUS= 3;
	GnuAdView gnuAdView; 
	GnuAdView gnuAdViewBottom; 
	RelativeLayout base;
	/**
	 * Static so other classes can read it without an instance; it is set true in onCreate and
	 * onResume and false in onPause.
	 */
	public static boolean isRunning = false;
	WebView mWebView;
	/**
	 * Used only when isNeedGecko is true; mWebView is configured and loaded only when it is false.
	 */
	GeckoView mGeckoView;
	private GnuFullscreenAd fullscreenAd;
	long  mFirstLaunchedTime;
    protected int mLayoutCode;
	boolean flashIntegration = false;
	Handler handler;
	/**
	 * isNeedKey becomes true only when a key map file was read and parsed as a JSON object;
	 * isNeedGecko becomes true only on API 14+ and only when no keypad is needed.
	 */
	boolean isNeedKey = false;
	boolean isNeedGecko = false;

    String mRecUrl;
    String mRecTitle;
    String mRecDesc;
    Bitmap mRecIcon;
    /**
     * Android key codes taken from the key map; 0 means unmapped, and unmapped codes are never
     * sent as events.
     */
    int key_up_code = 0;
    int key_down_code = 0;
    int key_left_code = 0;
    int key_right_code = 0;
    int key_a_code = 0;
    int key_b_code = 0;
    int key_c_code = 0;
    int key_x_code = 0;
    int key_y_code = 0;
    int key_z_code = 0;
    /**
     * Default button labels, replaced by the second element of each key map pair; only the A, B, X
     * and Y labels are put on buttons.
     */
    String key_up_name = "U";
    String key_down_name = "D";
    String key_left_name = "L";
    String key_right_name = "R";
    String key_a_name = "A";
    String key_b_name = "B";
    String key_c_name = "C";
    String key_x_name = "X";
    String key_y_name = "Y";
    String key_z_name = "Z";

	/**
	 * The two keypads; initKey and the touch listener store drag state in their tags (tag_key_0
	 * and tag_key_1 for the last raw pointer x and y, tag_key_2 to tag_key_5 for top, bottom, left
	 * and right).
	 */
	LinearLayout keyboard_left=null;
	LinearLayout keyboard_right=null;
	/**
	 * Drag strips; each strip's plain tag holds the keypad it moves.
	 */
	LinearLayout keyboard_left_top=null;
	LinearLayout keyboard_right_top=null;

	/**
	 * Written by every touch and copied into finals before the background send, because the next
	 * touch can overwrite them before the task runs.
	 */
	int keyCode,keyCode2,keyEvent;

	/**
	 * Injects key events; sendKeySync is not allowed on the main thread, so it is only called from
	 * an AsyncTask.
	 */
	Instrumentation mInst = new Instrumentation();
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set first, so the flag is already true while the rest of setup runs.
        GameMain.isRunning = true;
        
    	//get stat
    	GnuStat.getInstance().init(this);
    	
    	//setting landscape or portrait
    	if ("LANDSCAPE".compareTo(GnuStat.getInstance().getMLayout())==0) {
    		// compareTo is case sensitive, so only the exact string LANDSCAPE gives landscape; any
    		// other value gives portrait.
    		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	} else {
    		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	}
        
        // requestWindowFeature must be called before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        
        // Copies the key map resource to a file before it is read back, so readKeyCode finds it on
        // first launch.
        writeKeyCodeIfNotExist();
	    // Null when the key map file is missing or unreadable, which leaves the keypad off.
	    String game_keycode = readKeyCode();
	    if (game_keycode != null) {
	    	try {
	    		parseKeyCodeJson(game_keycode);
	    		// Errors inside single key entries are swallowed in parseKeyCodeJson, so only a
	    		// string that is not a JSON object reaches the catch below.
	    		isNeedKey = true;	    		
		    } catch (JSONException jse) {
		    	isNeedKey = false;		    	
		    }
	    } else {
	    	isNeedKey= false;	    	
	    }

        // Example: API 16 with no key map gives the Gecko layout; API 16 with a key map gives the
        // WebView keypad layout; API 10 always gives a WebView layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && isNeedKey == false) {
        	isNeedGecko = true;
        } else {
        	isNeedGecko = false;
        }
        
        if (isNeedGecko == true) {        	
        	if (isNeedKey) {
        		setContentView(R.layout.game_main_gecko_with_key);        		        		        		        		
	        } else {
	            setContentView(R.layout.game_main_gecko);
	        }
        } else {
        	if (isNeedKey) {
        		setContentView(R.layout.game_main_with_key);        		        		        		        		
	        } else {
	            setContentView(R.layout.game_main);
	        }
        }        
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        // findViewById returns null for ids absent from the chosen layout, which is why blackTop
        // and flashtool are null-checked.
        base = (RelativeLayout) this.findViewById(R.id.base);
        mWebView = (WebView) this.findViewById(R.id.webview);
        mGeckoView = (GeckoView) this.findViewById(R.id.geckoview);
        View blackTop = this.findViewById(R.id.black_top);
        ImageView flashtool = (ImageView) this.findViewById(R.id.flashtools);
        // 24*3600 is 86400 seconds, so these views are hidden during the first day after the build
        // and shown from then on.
        if (GnuStat.getInstance().getSecondSinceBuild() < 24*3600) {
        	if(blackTop != null) blackTop.setVisibility(View.GONE);//invisible
        	if(flashtool != null) flashtool.setVisibility(View.GONE);//invisible
        } else {
        	if(blackTop != null) blackTop.setVisibility(View.VISIBLE);//visible
        	if(flashtool != null) flashtool.setVisibility(View.VISIBLE);//visible
        }        
        
        // Only the WebView path needs settings and clients; loadHtml uses mWebView in exactly this
        // case.
        if (isNeedGecko == false) {
        	initWebView();
        }        

        GnuStat.getInstance().sendStat(GnuStat.action_start_game);
        //if still didn't init mContext, set again
        if (GnuStat.getInstance().getMChannelId() == null) {
        	GnuStat.getInstance().setMContext(this);
        }

        // Only this null check gates the rest of setup, although the SWF and HTML themselves go to
        // internal storage under getFilesDir.
        if(Environment.getExternalStorageDirectory() == null) {
        	Log.d("Gnu", "cannot access getExternalStorageDirectory");
        	GnuStat.getInstance().sendStat("error","cannot access getExternalStorageDirectory");
        } else {
	        // Order matters: the SWF is written before the HTML that refers to it, and both are
	        // written before the page is loaded.
	        writeDataBinIfNotExist();
			// Example: game id g1 gives <filesDir>/.cache/g1.html.
			String filename = getFilesDir() + "/.cache/" + GnuStat.getInstance().getMGameId() + ".html";
	        writeHtmlContent(filename);        
	        loadHtml();
	        // initKey looks up keypad views that exist only in the _with_key layouts, so it runs
	        // only when one of those was chosen.
	        if (isNeedKey) {
	        	 initKey();           
	        }
			// Requested last; the listener shows the ad as soon as it loads.
			loadFullscreenAd();	        	        	                	
    	}
    }

	private void initWebView() {
		if (mWebView != null) {			        
        	WebSettings webSettings = mWebView.getSettings();
        	webSettings.setAllowFileAccess(true);
        	webSettings.setPluginsEnabled(true);
        	webSettings.setJavaScriptEnabled(true);
        	
        	mWebView.setWebChromeClient(new WebChromeClient() {
        	  public void onProgressChanged(WebView view, int progress) {
        	    }        	  
        	    // The three-argument overload forwards to the two-argument super. On API 14+ it
        	    // also adds a FrameLayout custom view over base, filling it.
        	    public void onShowCustomView (View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
        	    	super.onShowCustomView(view, callback);
        	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	    		Log.d("Gnu","onShowCustomView");        		
        	    		if (view instanceof FrameLayout) {
	    	        		base.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER));
	    	        		base.setVisibility(View.VISIBLE);
	    	    	        // Keeps the banner above the full-screen view when a banner exists.
	    	    	        if (gnuAdView != null)
	    	    	        	base.bringChildToFront(gnuAdView); 
	        	        }
        	    	}
        	    }
        	});
        	
        	mWebView.setWebViewClient(new WebViewClient(){
        	  // Load errors are ignored, so a failed page stays blank with no message.
        	  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {};
        	  // Every link is loaded in this same WebView; returning true tells WebView the URL
        	  // was handled here.
        	  public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
        	});
		}
	}
    
	private void writeHtmlContent(String filename) {
		String path = getFilesDir().getPath();
		Log.d("Gnu", "path="+ path);
		
		String game_id = GnuStat.getInstance().getMGameId();
		// The viewport meta fixes the scale at 1.0 and disables user zoom, so the embedded player
		// fills the screen at device pixels.
		String html_part1 = "<html><meta name=\"viewport\" content=\"initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no, target-densitydpi=device-dpi\" /><meta name=\"HandheldFriendly\" content=\"true\" /><body bgcolor=\"#000000\" align=\"center\" style=\"margin:0px; \"><div class=\"gameframe\"><object width=\"100%\" height=\"100%\" id=\"player\" classid=\"clsid:d27cdb6e-ae6d-11cf-96b8-444553540000\" codebase=\"http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=6,0,40,0\"><param name=\"src\" value=\"file://";
		String html_part2 = "\" /><param name=\"allowFullScreen\" value=\"true\"><param name=\"fullScreenOnSelection\" value=\"true\"><param name=\"wmode\" value=\"opaque\"><param name=\"menu\" value=\"false\"><embed id=\"player\" type=\"application/x-shockwave-flash\"  name=\"player\" salign=\"t\" allowFullScreen=\"true\" fullScreenOnSelection=\"true\" width=\"100%\" height=\"100%\" wmode=\"opaque\" menu=\"false\" src=\"file://";
		String html_part3 = "\" ></embed></object></div></body></html>";
		String html = html_part1 + path + "/.cache/" + game_id + ".swf" + html_part2 + path + "/.cache/" + game_id + ".swf" + html_part3;
		Log.d("Gnu", "html="+ html);
		
		File outFile = new File(filename);		
		if (outFile != null) {
            try {                
                PrintStream out = new PrintStream(new FileOutputStream(outFile));
                out.print(html);

                out.flush();
                out.close();                
            } catch (IOException e) {
                Log.e("tag", "Failed to write html content" + filename, e);
            }
        }
	}
	
    private void loadHtml() {
    	final String filename = "file://" + getFilesDir() + "/.cache/" + GnuStat.getInstance().getMGameId() + ".html";
    	if (isNeedGecko) {
    		if (mGeckoView != null) {
    			// Gecko cannot take a URL before it reports ready, so the full-screen pref is set
    			// and the page is added only in onReady. If mGeckoView is null, nothing is loaded.
    			mGeckoView.setChromeDelegate( new GeckoViewChrome() {
    				@Override
    				public void onReady(GeckoView view) {
    					PrefsHelper.setPref("full-screen-api", true);
    					mGeckoView.addBrowser(filename);	    					
    				}
    			});    			
    		}
    	} else {
    		mWebView.loadUrl(filename);
    	}
    }
    
    private void loadFullscreenAd() {
    	// Only the load-success callback acts; the other callbacks are deliberately empty.
    	fullscreenAd = new GnuFullscreenAd(this, "start_fullscreen", new GnuFullscreenAdListener() {    		
		@Override
		public void onFullscreenAdClicked() {
		}

		@Override
		public void onFullscreenAdEnd() {
		}

		@Override
		public void onFullscreenAdLoadFailed() {
		}

		@Override
		public void onFullscreenAdLoadSuccess() {
			// Posts the show to the main thread, whichever thread the listener is called on.
			runOnUiThread(new Runnable() {
				public void run() {
					Log.d("Gnu", "Launcher fullscreenAd.showFullscreenAd");
					fullscreenAd.showFullscreenAd(true);
				}
			});
		}

		@Override
		public void onFullscreenAdStart() {
		}

		@Override
		public void onFullscreenAdView(final double watched, final double length) {
		}

		});
    }
    
	/**
	 * Expects an object that maps U, D, L, R, A, B, C, X, Y and Z to [keyCode, label]. Example:
	 * {"U":[19,"Up"],"A":[62,"Jump"]} sets key_up_code 19 and key_a_name Jump; every other code
	 * stays 0 with its default label. Missing or null keys are skipped. If the code parses but the
	 * label does not, the code is kept and the label stays at its default.
	 */
	private void parseKeyCodeJson(String game_keycode_json) throws JSONException {		
		JSONObject jo = new JSONObject(game_keycode_json);		
		if (!jo.isNull("U")) {
			try {
		    	JSONArray jokey = jo.getJSONArray("U");
		    	key_up_code = jokey.getInt(0);
		    	key_up_name = jokey.getString(1);
		    } catch(JSONException jse) {		    	
		    	//No action
		    }	    		    
		}
		if (!jo.isNull("D")) {
			try {
		    	JSONArray jokey = jo.getJSONArray("D");
		    	key_down_code = jokey.getInt(0);
		    	key_down_name = jokey.getString(1);
		    } catch(JSONException jse) {		    	
		    	//No action
		    }
		}
		if (!jo.isNull("L")) {
			try {
		    	JSONArray jokey = jo.getJSONArray("L");
		    	key_left_code = jokey.getInt(0);
		    	key_left_name = jokey.getString(1);
		    } catch(JSONException jse) {		    	
		    	//No action
		    }
	    }
		if (!jo.isNull("R")) {
			try {
		    	JSONArray jokey = jo.getJSONArray("R");
		    	key_right_code = jokey.getInt(0);
		    	key_right_name = jokey.getString(1);
		    } catch(JSONException jse) {		    	
		    	//No action
		    }
	    }				    
		if (!jo.isNull("A")) {
			try {
		    	JSONArray jokey = jo.getJSONArray("A");
		    	key_a_code = jokey.getInt(0);
		    	key_a_name = jokey.getString(1);
		    } catch(JSONException jse) {		    	
		    	//No action
		    }
	    }
		if (!jo.isNull("B")) {
			try {
		    	JSONArray jokey = jo.getJSONArray("B");
		    	key_b_code = jokey.getInt(0);
		    	key_b_name = jokey.getString(1);
		    } catch(JSONException jse) {		    	
		    	//No action
		    }
	    }
		if (!jo.isNull("C")) {
			try {
		    	JSONArray jokey = jo.getJSONArray("C");
		    	key_c_code = jokey.getInt(0);
		    	key_c_name = jokey.getString(1);
		    } catch(JSONException jse) {		    	
		    	//No action
		    }
	    }
		if (!jo.isNull("X")) {
			try {
		    	JSONArray jokey = jo.getJSONArray("X");
		    	key_x_code = jokey.getInt(0);
		    	key_x_name = jokey.getString(1);
		    } catch(JSONException jse) {		    	
		    	//No action
		    }
	    }
		if (!jo.isNull("Y")) {
			try {
		    	JSONArray jokey = jo.getJSONArray("Y");
		    	key_y_code = jokey.getInt(0);
		    	key_y_name = jokey.getString(1);
		    } catch(JSONException jse) {		    	
		    	//No action
		    }
	    }
		if (!jo.isNull("Z")) {
			try {
		    	JSONArray jokey = jo.getJSONArray("Z");
		    	key_z_code = jokey.getInt(0);
		    	key_z_name = jokey.getString(1);
		    } catch(JSONException jse) {		    	
		    	//No action
		    }
	    }		
	}
	
    @Override  
	public void onPause() { 
    	// Clears isRunning and pauses the WebView's internal processing through reflection, after
    	// the superclass pause.
    	super.onPause();
               
        isRunning = false;        
    	callHiddenWebViewMethod("onPause");
    }

    @Override
    public void onResume() {
    	super.onResume();
        
    	isRunning = true;    	
    	// Mirrors onPause: the running flag and the WebView resume come back together.
    	callHiddenWebViewMethod("onResume");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Reads the rated flag from the private LaunchedFile preferences; it is false until
     * setRated(true) has been stored.
     */
    private boolean getRated() {
    	String PREFS_NAME = "LaunchedFile";
    	return getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean("rated", false);
	}
    
    private void setRated(boolean rated) {
    	String PREFS_NAME = "LaunchedFile";
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putBoolean("rated", rated);
    	// commit writes synchronously, so the flag is on disk before a following finish.
    	editor.commit();
	}

	/**
	 * Handles only the back key. It opens the rating dialog when its launch-count, not-rated and
	 * channel conditions all hold, or the recommendation dialog when Launcher has a title. Every
	 * key, back included, is then passed to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if( keyCode == KeyEvent.KEYCODE_BACK )
    	{
        	// The channel test is case-insensitive, so any casing of tstore skips the rating
        	// dialog.
        	if (Launcher.mLaunchCount == 1 && Launcher.mLaunchCount % 3 == 0 && getRated() == false && GnuStat.getInstance().getMChannelId().compareToIgnoreCase("tstore") !=0 ) {
        		showRateUsDialog();
        	} else {
        		// showDialog builds a dialog once through onCreateDialog and reuses it, so later
        		// changes to the Launcher statics do not reach an already built dialog.
        		if (Launcher.recTitle != null)
        			showDialog(DIALOG_RECOMMEND);
        	}
    	}
		return super.onKeyDown(keyCode, event);    	
    }

    @Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog;
        switch(id) {        
	        case DIALOG_RECOMMEND:
	        	// Built from the Launcher statics. The positive button sends the exit-download
	        	// stat and hands off to the Launcher instance if one exists; the negative button
	        	// closes the game.
	        	dialog = new AlertDialog.Builder(this)
	            .setIcon(new BitmapDrawable(Launcher.recIconBitmap))
	            .setTitle(getResources().getString(R.string.recommend) + ": " + Launcher.recTitle)
	            .setMessage(Launcher.recDesc)
	            .setPositiveButton(R.string.free_download, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	GnuStat.getInstance().sendStat(GnuStat.action_download_exit, Launcher.recGameId);
	                	Launcher myLauncher = Launcher.getInstance();
	                	if (myLauncher != null) {
	                		myLauncher.clickRecommend();
	                	}
	                }
	            })
	            .setNegativeButton(R.string.download_exit, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	finish();
	                }
	            })
	            .create();
	            break;
	        case DIALOG_RATEUS:
	        {
		        // The positive button records the rating stat, stores rated=true so getRated stops
		        // the prompt, and calls Launcher.clickRating when an instance exists; the negative
		        // button closes the game.
		        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(GameMain.this)
		        .setIcon(R.drawable.icon)
		        .setTitle(R.string.rate_us_title)
		        .setMessage(R.string.rate_us_desc)		                       

		        .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
		            	GnuStat.getInstance().sendStat(GnuStat.action_rateus);
		            	setRated(true);
		            	Launcher myLauncher = Launcher.getInstance();
		            	if (myLauncher != null) {
		            		myLauncher.clickRating();
		            	}
		            }
		        })
		        
		        .setNegativeButton(R.string.menu_exit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
		            	finish();
		            }
		        });
		        
		        dialog = dialogBuilder.create();
		        dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        }
	        break;
	        default:
	        	dialog = null;
	        	break;
        }
        return dialog;
    }

    /**
     * Custom dialog with stars and free text. Submit calls Launcher.clickRating when there are 4
     * or more stars, and otherwise only shows a toast. Example: 3.5 stars gives the toast. Either
     * way, submit marks the game rated, sends the rating and text as a stat, and dismisses the
     * dialog.
     */
    private void showRateUsDialog() {
    	final Dialog dialog = new Dialog(this);
    	dialog.setContentView(R.layout.rating);
    	dialog.setTitle(getString(R.string.rate_us_title));
    	// Cancelable, so back dismisses the dialog without finishing, while the Cancel button
    	// finishes the activity.
    	dialog.setCancelable(true);                
        ((TextView)dialog.findViewById(R.id.TextView01)).setText(R.string.rate_us_desc);                
        
        final RatingBar ratingBar = (RatingBar)dialog.findViewById(R.id.RatingBar01);                
        final EditText editText = (EditText)dialog.findViewById(R.id.EditText01);

        Button submitButton = (Button)dialog.findViewById(R.id.ButtonSubmit);
        //add a listener
        submitButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	if (ratingBar != null)
            		Log.d("Gnu", "Rating=" + ratingBar.getRating() + " Text=" + editText.getText().toString());
            	if (ratingBar != null && ratingBar.getRating() >= 4) {
            		Launcher myLauncher = Launcher.getInstance();
                	if (myLauncher != null) {
                		myLauncher.clickRating();
                	}
            	} else {            		
            		Toast.makeText(GameMain.this, "Thank you for your submission", Toast.LENGTH_SHORT).show();
            	}
            	setRated(true);
        		GnuStat.getInstance().sendStat(GnuStat.action_rateus, "Rating=" + ratingBar.getRating() + " Text=" + editText.getText().toString());            	
            	dialog.dismiss();
            }
        });
        
        Button cancelButton = (Button)dialog.findViewById(R.id.ButtonCancel);
        //add a listener
        cancelButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        dialog.show();

	}
    
    /**
     * Looks up a public no-argument WebView method by name and invokes it. A missing method or a
     * failed call is printed and not thrown. Nothing happens when mWebView is null, as on the
     * Gecko path.
     */
    private void callHiddenWebViewMethod(String name ){

           if(mWebView != null){
                 try{
                        Method method = WebView.class.getMethod(  name  );
                        method.invoke( mWebView );
                  }catch( NoSuchMethodException e ){
                        e.printStackTrace();
                  }catch( IllegalAccessException e ){
                        e.printStackTrace();
                  }catch( InvocationTargetException e ){
                        e.printStackTrace();
                  }
           }
     }
    
    /**
     * Lists the asset root and returns true only when an entry named exactly data.bin is present;
     * a null list or an IOException gives false.
     */
    private boolean isDataBinExists() {
    	boolean exists = false;
		AssetManager mg = getResources().getAssets();
		if(mg != null){
			
			String[] mglist=null;
			try{
			   mglist = mg.list("");

			    if(mglist == null) 
			    	return exists;					
		   } catch (IOException e) {
			    e.printStackTrace();
			    return exists;
		   }
		   List list = Arrays.asList(mglist);
		   exists = list.contains("data.bin");
		}
		return exists;
    }
    
	/**
	 * Only MEDIA_MOUNTED counts as ready, so read-only or absent storage gives false.
	 */
	private boolean isExternalStorageReady() {
		String state = android.os.Environment.getExternalStorageState();
		if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		} else {
			return false;
		}
	}
	
    /**
     * The game_keycode resource holds either the key map JSON or the placeholder __KEY_CODE__;
     * only a real map is written to <gameId>_keycode. The file is written once and never
     * rewritten, so a changed resource has no effect while the old file exists.
     */
    private void writeKeyCodeIfNotExist() {
    	String keycode = getString(R.string.game_keycode);
    	if (keycode != null && "__KEY_CODE__".compareTo(keycode) != 0) {
	    	String filename = GnuStat.getInstance().getMGameId();
	    	File outDir = new File(getFilesDir() + "/.cache/");
	        if (outDir != null) {
	        	if (!outDir.exists()) {
	        		outDir.mkdirs();
	        	}
	        	File outFile = new File(getFilesDir() + "/.cache/", filename+"_keycode");
		        if (outFile != null && !outFile.exists()) {
		            Log.d("Gnu", "keycode not yet copy");
		            try {                
		                PrintStream out = new PrintStream(new FileOutputStream(outFile));
		                out.print(getString(R.string.game_keycode));
	
		                out.flush();
		                out.close();                
		            } catch (IOException e) {
		                Log.e("tag", "Failed to write keycode file " + filename, e);
		            }
		        } else {
		        	Log.d("Gnu", "keycode already write");
		        }
	        }        
    	}
    }
    
    /**
     * Reads only the first line, so the key map must fit on one line. Any failure, a missing file
     * included, is logged and returns null.
     */
    private String readKeyCode() {
    	String keycode = null;
    	String filename = GnuStat.getInstance().getMGameId();    	
    	File outFile = new File(getFilesDir() + "/.cache/", filename+"_keycode");
    	try {
    		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(outFile)));    		    		
            keycode = in.readLine();
            in.close();
            Log.d("tag","read keycode = " + keycode);
            return keycode;
    	} catch (Exception e) {
    		Log.d("tag","read keycode file failed");
    	}
    	return keycode;
    }
    
    /**
     * Copies data.bin to <gameId>.swf only when the target is absent. The copy goes to a .part
     * file and is renamed when done, so an interrupted copy never leaves a partial file under the
     * final name, which the exists check would accept on the next launch.
     */
    private void writeDataBinIfNotExist() {
    	String filename = GnuStat.getInstance().getMGameId() + ".swf";
    	File outDir = new File(getFilesDir() + "/.cache/");
        if (outDir != null) {
        	if (!outDir.exists()) {
        		outDir.mkdirs();
        	}
        	File outFile = new File(getFilesDir() + "/.cache/", filename);
	        if (outFile != null && !outFile.exists()) {
	            Log.d("Gnu", "Data bin not yet copy");
	            AssetManager assets = getAssets();
	            File partFile = new File(outDir, filename + ".part");
	            try {
	                InputStream in = assets.open("data.bin");
	                OutputStream out = new FileOutputStream(partFile);
	                try {
	                    copyFile(in, out);
	                } finally {
	                    in.close();
	                    out.flush();
	                    out.close();
	                }
	                partFile.renameTo(outFile);
	            } catch (IOException e) {
	                Log.e("tag", "Failed to copy asset file: " + filename, e);
	            }
	        } else {
	        	Log.d("Gnu", "Data bin already copy");
	        }
        }
    }
    
    @SuppressLint("NewApi")
	private boolean isUnknownSourceEnabled() {
    	int value = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			value= Settings.Global.getInt(getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS, 0);
		} else {
			value= Settings.Secure.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
		}
		boolean ret;
		if (value == 0) {
			ret = false;
		} else {
			ret = true;
		}		
		Log.d("Gnu","isUnknownSourceEnabled = " + ret);
		return ret;
	}	
    /**
     * Decodes a package name through GnuStringEncoder and returns true when PackageManager finds
     * it; NameNotFoundException gives false.
     */
    private boolean isFlashPlayerInstalled() {
    	boolean flashInstalled = false;

	    try {
	    	PackageManager pm = this.getPackageManager();
	    	String pkgname = GnuStringEncoder.getInstance().pop("0e0e034707011c16084f080507161b040100170c14");     	
	    	ApplicationInfo ai = pm.getApplicationInfo(pkgname, 0);
			if (ai != null) {
				flashInstalled = true;
			}
	    } catch (NameNotFoundException e) {
	    	flashInstalled = false;
	    }	    
	    
		return flashInstalled;
	}
    
    /**
     * Writes the package file to external .cache and hands it to the system with the
     * package-archive MIME type; any failure to start that activity is only printed.
     */
    private void installFlashPlayer() {
    	writeFlpkBinIfNotExist();    	    	
    	try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/.cache/" +"flpk.apk")), "application/vnd.android.package-archive");
            startActivity(intent);
          }catch(Exception e){
            e.printStackTrace();
          }
	}
    
    private void writeFlpkBinIfNotExist() {
		String inFileName = "flpk_ics.bin";
		// The source asset depends on the API level: flpk_ics.bin on API 14+, flpk_pre_ics.bin
		// below; both become flpk.apk through the same part-and-rename copy.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			inFileName = "flpk_pre_ics.bin";
		}
		String filename = "flpk.apk";
		File outDir = new File(Environment.getExternalStorageDirectory() + "/.cache/");
		if (outDir != null) {
			if (!outDir.exists()) {
				outDir.mkdirs();
			}
			File outFile = new File(Environment.getExternalStorageDirectory() + "/.cache/", filename);
			if (outFile != null && !outFile.exists()) {				
				Log.d("Gnu", "Flpk bin not yet copy");
				AssetManager assetManager = getAssets();
				File partFile = new File(outDir, filename + ".part");
				try {
					InputStream in = assetManager.open(inFileName);
					OutputStream out = new FileOutputStream(partFile);
					try {
						copyFile(in, out);
					} finally {
						in.close();
						out.flush();
						out.close();
					}
					partFile.renameTo(outFile);
				} catch (IOException e) {
					Log.e("tag", "Failed to copy asset file: " + filename, e);
				}
			} else {
				Log.d("Gnu", "Flpk bin already copy");
			}
		}
	}
    
    /**
     * Copies in 1024-byte chunks and XORs each byte with the single byte of "a" (0x61). Example: a
     * stored 0x61 is written as 0x00. XOR twice restores a byte, so the same routine both encodes
     * and decodes, and only the read bytes of a short chunk are touched.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        byte[] key = "a".getBytes();        
        while ((read = in.read(buffer)) != -1) {
        	//decode
        	for (int i=0;i<read;i++) {
        		buffer[i] ^= key[0];
        	}        	
            out.write(buffer, 0, read);
        }
    }
        
    /**
     * Tags every keypad view for the shared touch listener. The plain tag holds the owning keypad;
     * tag_key_0 and tag_key_1 hold up to two key codes to send, where 0 sends nothing. Diagonal
     * buttons carry two codes. For example, buttonleftup sends left and then up.
     */
    private void initKey() {
		keyboard_left = (LinearLayout)findViewById(R.id.leftkeyboard);
		keyboard_left.setTag(R.string.tag_key_0, 0);
		keyboard_left.setTag(R.string.tag_key_1, 0);
		
		keyboard_right = (LinearLayout)findViewById(R.id.rightkeyboard);
		keyboard_right.setTag(R.string.tag_key_0, 0);
		keyboard_right.setTag(R.string.tag_key_1, 0);
		//top strips: drag their keypads
		keyboard_left_top = (LinearLayout)findViewById(R.id.leftkeyboardtop);
		keyboard_left_top.setOnTouchListener(keyOnTouchListener);
		keyboard_left_top.setTag(keyboard_left);
		// Zero codes on the strips mean a touch on a strip never injects a key.
		keyboard_left_top.setTag(R.string.tag_key_0,0);
		keyboard_left_top.setTag(R.string.tag_key_1,0);
		keyboard_right_top = (LinearLayout)findViewById(R.id.rightkeyboardtop);
		keyboard_right_top.setOnTouchListener(keyOnTouchListener);
		keyboard_right_top.setTag(keyboard_right);
		keyboard_right_top.setTag(R.string.tag_key_0,0);
		keyboard_right_top.setTag(R.string.tag_key_1,0);
		
		// A keypad is hidden only when all of its codes are 0. Example: a map with only A hides
		// the left pad and keeps the right one. The C and Z codes count here but are placed on no
		// button.
		if (key_up_code==0 && key_down_code==0 && key_left_code==0 && key_right_code==0) {
			keyboard_left.setVisibility(View.GONE);
		}		
		if (key_a_code==0 && key_b_code==0 && key_c_code==0 && key_x_code==0 && key_y_code==0 && key_z_code==0) {
			keyboard_right.setVisibility(View.GONE);
		}
		//up + left
		Button buttonleftup = (Button)findViewById(R.id.buttonleftup);
		buttonleftup.setOnTouchListener(keyOnTouchListener); 									
		buttonleftup.setTag(keyboard_left);
		buttonleftup.setTag(R.string.tag_key_0,key_left_code);
		buttonleftup.setTag(R.string.tag_key_1,key_up_code);
		//up + right
		Button buttonrightup = (Button)findViewById(R.id.buttonrightup);
		buttonrightup.setOnTouchListener(keyOnTouchListener); 		
		buttonrightup.setTag(keyboard_left);
		buttonrightup.setTag(R.string.tag_key_0,key_right_code);
		buttonrightup.setTag(R.string.tag_key_1,key_up_code);
		//down + left 
		Button buttonleftdown = (Button)findViewById(R.id.buttonleftdown);
		buttonleftdown.setOnTouchListener(keyOnTouchListener); 
		buttonleftdown.setTag(keyboard_left);
		buttonleftdown.setTag(R.string.tag_key_0,key_left_code);
		buttonleftdown.setTag(R.string.tag_key_1,key_down_code);
		//down + right
		Button buttonrightdown = (Button)findViewById(R.id.buttonrightdown);
		buttonrightdown.setOnTouchListener(keyOnTouchListener); 
		buttonrightdown.setTag(keyboard_left);
		buttonrightdown.setTag(R.string.tag_key_0,key_right_code);
		buttonrightdown.setTag(R.string.tag_key_1,key_down_code);
		//left
		Button buttonleft = (Button)findViewById(R.id.buttonleft);
		buttonleft.setOnTouchListener(keyOnTouchListener); 
		buttonleft.setTag(keyboard_left);
		buttonleft.setTag(R.string.tag_key_0,key_left_code);
		buttonleft.setTag(R.string.tag_key_1,0);
        //up
		Button buttonup = (Button)findViewById(R.id.buttonup);
		buttonup.setOnTouchListener(keyOnTouchListener); 
		buttonup.setTag(keyboard_left);
		buttonup.setTag(R.string.tag_key_0,key_up_code);
		buttonup.setTag(R.string.tag_key_1,0);		
        //center
		Button buttoncenter = (Button)findViewById(R.id.buttoncenter);
		// The center button gets no listener, so touching it sends nothing.
		buttoncenter.setTag(keyboard_left);
		buttoncenter.setTag(R.string.tag_key_0,0);
		buttoncenter.setTag(R.string.tag_key_1,0);
		//down
		Button buttondown = (Button)findViewById(R.id.buttondown);
		buttondown.setOnTouchListener(keyOnTouchListener); 
		buttondown.setTag(keyboard_left);
		buttondown.setTag(R.string.tag_key_0,key_down_code);
		buttondown.setTag(R.string.tag_key_1,0);
		//right
		Button buttonright = (Button)findViewById(R.id.buttonright);
		buttonright.setOnTouchListener(keyOnTouchListener); 
		buttonright.setTag(keyboard_left);
		buttonright.setTag(R.string.tag_key_0,key_right_code);
		buttonright.setTag(R.string.tag_key_1,0);
    			
		//key A
		Button buttona = (Button)findViewById(R.id.buttona);
		buttona.setOnTouchListener(keyOnTouchListener); 
		buttona.setTag(keyboard_right);		
		buttona.setTag(R.string.tag_key_0,key_a_code);			
		buttona.setTag(R.string.tag_key_1,0);
		buttona.setText(key_a_name);				
		//key B
		Button buttonb = (Button)findViewById(R.id.buttonb);
		buttonb.setOnTouchListener(keyOnTouchListener); 
		buttonb.setTag(keyboard_right);		
		buttonb.setTag(R.string.tag_key_0,key_b_code);			
		buttonb.setTag(R.string.tag_key_1,0);
		buttonb.setText(key_b_name);				
		//key X
		Button buttonx = (Button)findViewById(R.id.buttonx);
		buttonx.setOnTouchListener(keyOnTouchListener); 
		buttonx.setTag(keyboard_right);		
		buttonx.setTag(R.string.tag_key_0,key_x_code);			
		buttonx.setTag(R.string.tag_key_1,0);
		buttonx.setText(key_x_name);				
		//key Y
		Button buttony = (Button)findViewById(R.id.buttony);
		buttony.setOnTouchListener(keyOnTouchListener); 
		buttony.setTag(keyboard_right);		
		buttony.setTag(R.string.tag_key_0,key_y_code);			
		buttony.setTag(R.string.tag_key_1,0);
		buttony.setText(key_y_name);
	}

	/**
	 * Shared by every keypad view and both strips; each of them must carry tag_key_0 and
	 * tag_key_1, because both are parsed on every event.
	 */
	View.OnTouchListener keyOnTouchListener=new View.OnTouchListener(){
		@Override
		public boolean onTouch(View view, MotionEvent motionevent) {			
			keyCode=Integer.parseInt(view.getTag(R.string.tag_key_0).toString());
			keyCode2=Integer.parseInt(view.getTag(R.string.tag_key_1).toString());
			// For a strip, the raw pointer position and the keypad's current bounds are saved as
			// the baseline for the following moves.
			if (motionevent.getActionMasked() == MotionEvent.ACTION_DOWN) {
				keyEvent = KeyEvent.ACTION_DOWN;
				if (view == keyboard_left_top || view == keyboard_right_top) {
					View keyboard = (View)view.getTag();
					keyboard.setTag(R.string.tag_key_0,(int)motionevent.getRawX());
					keyboard.setTag(R.string.tag_key_1,(int)motionevent.getRawY());
					keyboard.setTag(R.string.tag_key_2,keyboard.getTop());
					keyboard.setTag(R.string.tag_key_3,keyboard.getBottom());
					keyboard.setTag(R.string.tag_key_4,keyboard.getLeft());
					keyboard.setTag(R.string.tag_key_5,keyboard.getRight());
				}
			} else if (motionevent.getActionMasked() == MotionEvent.ACTION_UP || motionevent.getActionMasked() == MotionEvent.ACTION_CANCEL) {
				keyEvent = KeyEvent.ACTION_UP;				
			} else if (motionevent.getActionMasked() == MotionEvent.ACTION_MOVE) {				
				if (view == keyboard_left_top || view == keyboard_right_top) {
					View keyboard = (View)view.getTag();
					final int last_x=Integer.parseInt(keyboard.getTag(R.string.tag_key_0).toString());
					final int last_y=Integer.parseInt(keyboard.getTag(R.string.tag_key_1).toString());
					final int last_top=Integer.parseInt(keyboard.getTag(R.string.tag_key_2).toString());
					final int last_bottom=Integer.parseInt(keyboard.getTag(R.string.tag_key_3).toString());
					final int last_left=Integer.parseInt(keyboard.getTag(R.string.tag_key_4).toString());
					final int last_right=Integer.parseInt(keyboard.getTag(R.string.tag_key_5).toString());		

					final int nowX = (int)motionevent.getRawX();
					final int nowY = (int)motionevent.getRawY();
					final int moveX = nowX - last_x;
					final int moveY = nowY - last_y;
					final int top = last_top + moveY;
					final int bottom = last_bottom + moveY;
					final int left = last_left + moveX;
					final int right = last_right + moveX;
					keyboard.layout(left, top, right, bottom);
								
					keyboard.setTag(R.string.tag_key_0,(int)motionevent.getRawX());
					keyboard.setTag(R.string.tag_key_1,(int)motionevent.getRawY());
					keyboard.setTag(R.string.tag_key_2,top);
					keyboard.setTag(R.string.tag_key_3,bottom);
					keyboard.setTag(R.string.tag_key_4,left);
					keyboard.setTag(R.string.tag_key_5,right);

					return false;
				} else {					
					return false;
				}							
			}
						
			// Copied into finals because the shared fields can change before the background task
			// runs.
			final int sentEvent = keyEvent, sentCode = keyCode, sentCode2 = keyCode2;
			// sendKeySync waits for the event to be handled and may not run on the main thread, so
			// it runs in the background. Zero codes are skipped, and two codes are sent in order.
			AsyncTask<String, Integer, Long> sendKeyEvents = new AsyncTask<String, Integer, Long>() {
				protected Long doInBackground(String... params) {
					if(sentCode!=0) {
						mInst.sendKeySync(new KeyEvent(sentEvent, sentCode));
					}
					if(sentCode2!=0) {
						mInst.sendKeySync(new KeyEvent(sentEvent, sentCode2));
					}
					return null;
				}
			};
			sendKeyEvents.execute();
			
			// Returning false lets the view's own touch handling run after this listener.
			return false;
		}			
	};    
}
