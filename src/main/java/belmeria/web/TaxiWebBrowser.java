/*
 * Full-screen Activity hosting a `WebView` that shows company web pages chosen from its options
 * menu, each requested with the device IMEI as a query parameter. `onCreate` only applies
 * orientation and theme from preferences and finds the view; nothing loads until a menu item is
 * picked. Every load wipes the view's cache, history, form data and SSL choices, enables
 * JavaScript and installs fresh clients. The Back key walks the page history first, then falls
 * through to default Activity handling.
 */
package belmeria.web;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import dalrotro.xtaxi.R;

import belmeria.preferences.CompanyInfo;
import belmeria.preferences.PrefsActivity;
import belmeria.utils.XLogger;

public class TaxiWebBrowser extends AppCompatActivity {
	private static final String TAG = "WEB";
	private WebView webview;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Set up the screen
	    setRequestedOrientation(PrefsActivity.getScreenOrientation(getApplicationContext()));
	    // The theme and window feature are set before `setContentView`, because Android rejects
	    // `requestWindowFeature` once content has been added.
	    setTheme(PrefsActivity.getTheme(getApplicationContext()));
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	                         WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    setContentView(R.layout.web_browser_layout);
	    
	    webview = findViewById(R.id.web_webview);
	    
		XLogger.getInstance().d(TAG, "Starting WEB Browser", true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		 // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.web_menu, menu);
        
        return true;
	}
	 @Override
     public boolean onOptionsItemSelected(MenuItem item) {
         int id = item.getItemId();

         switch(id)
         {
         	case R.id.web_menu_load_reload:
         		// The address is formed as server + `?imei=` + IMEI, so the configured page is
         		// expected to carry no query string of its own.
         		String url = CompanyInfo.getCompany().getWebPageServer() + "?imei=" + CompanyInfo.getCompany().getIMEI();
         		loadWebBrowser(url);
         		break;
         	case R.id.web_menu_show_queue:
         		loadWebBrowser(CompanyInfo.getCompany().getWebPageQueues() + "?imei=" + CompanyInfo.getCompany().getIMEI());
         		break;
         	default:
         		// Returning false leaves unrecognised items to other menu handlers.
         		return false;
         }
         
         return true;
     }
	 
	private void loadWebBrowser(String url)
	{
		// Clearing before each load means Back can only reach pages opened since this load, and
		// cached or saved form data from a previous selection is not reused.
		webview.clearCache(true);
	 	webview.clearHistory();
	 	webview.clearFormData();
	 	webview.clearSslPreferences();
	 	WebSettings webSetting = webview.getSettings();
	 	webSetting.setJavaScriptEnabled(true);
	 	webview.getSettings().setSaveFormData(false);
	 	
	 	webview.setWebChromeClient(new WebChromeClient());
        webview.setWebViewClient(new WebViewClient() {

    		@Override
    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		         // This String overload loads the link in this same view; the
    		         // `WebResourceRequest` overload returns false, which also lets the view load
    		         // it itself. Either way, links stay inside the Activity.
    		         view.loadUrl(url);
        		         return true;
        		}
        		 
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest url) {
                return false;
           }
        });
        
        webview.loadUrl(url);
	}
	
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) 
	 {
	        // With no earlier page, Back falls through to the default handling, which closes the
	        // Activity.
	        if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) 
	        {	        	
	            webview.goBack();
	            // Form data is cleared again after each step back, so entries typed on later pages
	            // are not offered on earlier ones.
	            webview.clearFormData();
	            return true;
	        }
	        return super.onKeyDown(keyCode, event);
	 }
	 
	 @Override
	 public void onStop() {
		 super.onStop();		
	}
	
	@Override
	public void onDestroy() {
		XLogger.getInstance().d(TAG, "Destroying WEB Browser", true);
		super.onDestroy();
		finish();
	}
}
