/*
 * Shows a web page in a WebView, chosen by the "url" string extra of the starting intent. The
 * keywords "cdrqry" and "didbuy" are replaced by URLs from the CaltaVexService singleton, and any
 * other value is loaded as given. A progress dialog appears before loading and is passed to
 * MyWebViewClient.
 */
package com.example.hotline81_pwc.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.caltavex.obj.CaltaVexService;
import com.example.hotline81_pwc.model.util.MyWebViewClient;

import org.galnotia.R;

public class WebViewActivity extends Activity {
	private TextView tv_balance;
	/**
	 * Singleton that supplies the URLs behind the two keywords.
	 */
	private CaltaVexService dss=CaltaVexService.getInstance();
	private SharedPreferences prefs;
	private ProgressDialog pd;
	private Context context;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.webview);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        context=this;
        
        //進度視窗
        pd = new ProgressDialog(context);
		pd.setMessage("載入中…");
		pd.show();
		
        Intent intent = getIntent();
        // The intent must carry extras with a "url" string; if the extras are missing, getExtras
        // returns null, and if the key is missing, url.equals receives a null url; either case
        // throws a NullPointerException.
        String url= intent.getExtras().getString("url");
        String myURL=url;
        
        // "cdrqry" and "didbuy" are keywords that resolve to CaltaVexService URLs. Any other value
        // is loaded as given.
        if(url.equals("cdrqry")){
        	myURL=dss.getLIST_URL();
        }else if(url.equals("didbuy")){
        	myURL=dss.getDIDBUY_URL();
        }
        System.out.println("url="+myURL);
        WebView webview = (WebView) findViewById(R.id.webview);
      //Webview的setting細節
		WebSettings websettings=webview.getSettings();
		websettings.setSupportZoom(true);//就是支援縮放功能可以縮放網頁,但是某些網頁可能會不支援縮放
		websettings.setBuiltInZoomControls(true);//它內建的縮放工具,想要禁止縮放的话，参数false
        websettings.setJavaScriptEnabled(true);//支援javascript網頁
		websettings.setUseWideViewPort(true);//设置伪装访问电脑网页
		websettings.setLightTouchEnabled(true);
        webview.loadUrl(myURL);
        // Each progress update moves focus back to the WebView being loaded.
        webview.setWebChromeClient(new WebChromeClient(){
        	@Override   
        	public void onProgressChanged(WebView view,int newProgress){
        		super.onProgressChanged(view,newProgress);
        		view.requestFocus();
        	}
        });
        
        webview.requestFocus(163);
        webview.setWebViewClient(new MyWebViewClient(pd));
    }
   
}
