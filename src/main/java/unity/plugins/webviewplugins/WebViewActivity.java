/*
 * Shows a web page full-screen inside the app with JavaScript enabled. OpenURL stores the address
 * in the static URL field and starts the activity, whose onCreate then loads that field, so a
 * second call before creation replaces the first address. The Back key steps through the page
 * history and closes the activity once there is none left.
 */
package unity.plugins.webviewplugins;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

public class WebViewActivity extends Activity
{
	public static String URL; 
	public WebView  mWebView;
	public static void OpenURL(String url) 
    { 
        URL=url; 
        Intent intent = new Intent(UnityPlayer.currentActivity, WebViewActivity.class); 
        UnityPlayer.currentActivity.startActivity(intent); 
    } 
	
	@SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {   
        super.onCreate(savedInstanceState);  
        mWebView = new WebView(this);
        mWebView.loadUrl(URL);
        mWebView.getSettings().setJavaScriptEnabled(true);
        setContentView(mWebView);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {  
        if (keyCode == KeyEvent.KEYCODE_BACK) 
        { 
            // Back is consumed while history remains, so only the press on the first page leaves
            // the activity.
            if(mWebView.canGoBack()) 
            { 
                mWebView.goBack();
                return true;
            }
            else
            {
            	finish();
            }
        } 
        else
        {
            return super.onKeyDown(keyCode, event);
        }
        // Reached after finish(); the key is reported as unhandled.
        return false;
    }
}
