/*
 * Runs a two-step like-and-share flow in dialog web views over a Facebook SDK session. onCreate
 * opens the active session and shows the page like box. Dismissing that dialog reads the like
 * count and opens the feed share dialog, whose redirect carries the new post id into
 * SHARE_POST_ID; dismissing the share dialog finishes the activity. onDestroy then stores that
 * post id in the default shared preferences, or restores an earlier one, and shows a reminder
 * toast when no post id is known. The pending reauthorization flag is kept across instance state
 * saves.
 */
package com.example.hotline81_pwc.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.galnotia.R;
import org.json.JSONObject;

public class FacebookClass extends Activity
{
	private static String TAG="FacebookClass";
	private static final List<String> PERMISSIONS = Arrays.asList("user_likes","publish_actions","publish_stream","read_stream","offline_access");
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	private SharedPreferences prefs;
	/**
	 * Set on most opened session states and cleared only by a token update while set;
	 * onSaveInstanceState and onCreate carry it across recreation.
	 */
	private boolean pendingPublishReauthorization = false;
	private Bundle postParams = new Bundle();
	private String access_token= "";	
	/**
	 * Counts taken before and after the like box, compared by checkPass.
	 */
	private int OLD_HOTLINE81_LIKES=0;
	private int NEW_HOTLINE81_LIKES=0;
	/**
	 * Empty means no share has been seen in this run; showShare fills it from the redirect URL.
	 */
	private String SHARE_POST_ID="";
	
	//Facebook 分享內容設定
	private String name = "Hotline81";
	private String caption = "「ホットライン81」は、日本のスマートフォン携帯電話ユーザー向けキャリア並の高品質・格安電話サービスです。(APP名称: Hotline81 )";
	private String desc = "台灣研發Hotline81 app，一般電信相同音質，非網路電話";
	private String img = "http://www.callservice.example/style/char_2.jpg";
	private String link = "https://www.facebook.com/CallServicePage";	
	private String redirect_uri = "http://www.callservice.example/";
	private String msg = "按讚加分享，我免費獲得Hotline81 200點通話費!!";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
		setContentView(R.layout.fb);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);     
		      
        //Save the activity posting parameters
		postParams.putString("name", name);
        postParams.putString("caption", caption);
        postParams.putString("description", desc);
        postParams.putString("link", link);
        postParams.putString("picture",img);

 	        
        if (savedInstanceState != null) 
        {
            // Restores the flag saved by onSaveInstanceState when the activity is recreated.
            pendingPublishReauthorization = savedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
        }
    	//WebView 
        showLikeWebView();
        
        // Passing true lets the SDK show its login UI; the result comes back through
        // onActivityResult, which must forward it to the session.
        Session.openActiveSession(this, true, new Session.StatusCallback() 
        {
	  		@Override
	  		public void call(Session session, SessionState state, Exception exception) 
	  		{
	  			onSessionStateChange(session, state, exception);
	  			if (session.isOpened()) 
	  			{
	  				// The token and the starting like count are taken only once the session is
	  				// open, so a callback for a closed or opening state changes nothing here.
	  				access_token = session.getAccessToken();
	  				
	  				//Get like count before liking
	  				OLD_HOTLINE81_LIKES = getHotline81Like();	
	  				//Get User info
	  				Request.executeMeRequestAsync(session, new Request.GraphUserCallback() 
					{
			            @Override
			            public void onCompleted(GraphUser user, Response response) {
			            }
			        });
	  			  
	  			}  				  		      
	  		} 
        });
 
	}
 	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
	  	// Forwarding lets the active session finish a login started by openActiveSession.
	  	Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
	
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
                
        checkPass();
        //第一次打開FB分享頁面
        if(SHARE_POST_ID.equals(""))
        	SHARE_POST_ID =  prefs.getString("FB_SHARE_POST_ID","");
        else
        	prefs.edit().putString("FB_SHARE_POST_ID", SHARE_POST_ID).commit();
        
     
        //沒贈送點數
        if(SHARE_POST_ID.equals("")){
        	// Reached only when this run found no post id and the preferences hold none either: an
        	// id from the share dialog is committed above, and an empty one is replaced by the
        	// stored value, so after one successful share later closings show no reminder.
        	Toast.makeText(this, "提醒您，您的贈點動作未完成，無法贈送免費點數 ，請再試一次加入Hotline81粉絲團並分享，取得免費點數，謝謝!!",Toast.LENGTH_LONG).show();
        }
        
     
    }
    
	@Override
	public void onSaveInstanceState(Bundle outState) 
    {
       super.onSaveInstanceState(outState);
       outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
    }
	
	private void onSessionStateChange(Session session, SessionState state, Exception exception) 
    {
       if (state.isOpened()) 
       {
           // Only an OPENED_TOKEN_UPDATED state arriving while the flag is set clears it; any
           // other opened state, including the first OPENED, sets it. Closed states leave it
           // unchanged.
           if (pendingPublishReauthorization && state.equals(SessionState.OPENED_TOKEN_UPDATED)) 
           {   
                pendingPublishReauthorization = false;
            } 
            else 
            {
                pendingPublishReauthorization = true;
            }
        }
       else if (state.isClosed()) 
       {
              
       }
	}
	private boolean checkPass(){
		boolean likeNum=false,shareNum=false;
		
		// Passes when the like count rose or a share post id is known; for example, equal counts
		// with an empty id fail.
		if(NEW_HOTLINE81_LIKES>OLD_HOTLINE81_LIKES)	likeNum=true;
		if(!SHARE_POST_ID.equals(""))	shareNum=true;
		
		return likeNum || shareNum;		
	}
	
	
	private void showLikeWebView(){
		
		String like_uri = "http://www.facebook.com/plugins/likebox.php?href=https%3A%2F%2Fwww.facebook.com%2FCallServicePage&width=292&height=258&show_faces=true&colorscheme=light&stream=false&border_color&header=false&appId=YOUR_APP_ID";		
		setWebView(like_uri
				
				,new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url){
					// Loading the URL in the same view and returning true keeps every navigation
					// inside the dialog instead of an external browser.
					view.loadUrl(url);		
					return true;
				}
				@Override
				public void onPageFinished(WebView view, String url)
				{
					Log.e(TAG,"***url=    "+url);
					// When the like box reaches the opt-in dialog page, the view is sent to
					// redirect_uri instead of staying on it.
					if(url.startsWith("https://m.facebook.com/dialog/plugin.optin?_path=plugin.optin&")){
						view.loadUrl(redirect_uri);						
					}			
					else							
						super.onPageFinished(view, url);
				}
						
				},new DialogInterface.OnDismissListener(){
						@Override
						public void onDismiss(DialogInterface arg0) {
							//get like total
			  				NEW_HOTLINE81_LIKES = getHotline81Like();	
			  				showShare(); //show share link
						}			
				});
	}
	
	
	private void showShare(){
		// The feed dialog's parameters are appended as they stand, with the app id from a string
		// resource; onPageFinished below looks for the post id in the URLs the dialog goes on to
		// load.
		String share_uri = "https://www.facebook.com/dialog/feed?"
				+ "app_id="+getText(R.string.app_id).toString()+"&"
				+ "link="+link+"&"
				+ "picture="+img+"&"
				+ "name="+name+"&"
				+ "caption="+caption+"&"
				+ "description="+desc+"&"
				+ "redirect_uri="+redirect_uri;		
		
		setWebView(share_uri,new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){					
				Log.e(TAG,"url="+url);
				view.loadUrl(url);		
				return true;
			}
		    @Override
			public void onPageFinished(WebView view, String url)
			{
		    	// indexOf greater than 0 requires post_id somewhere after the start of the URL;
		    	// for example, ...?post_id=12_34#_=_ is cut to post_id=12_34 and then to 12_34.
		    	if( url.indexOf("post_id")>0){
		    		// the post id runs up to the "#_=_" fragment, or to the end if there is none
		    		int postIdEnd = url.indexOf("#_=_");
		    		if (postIdEnd < 0) postIdEnd = url.length();
					SHARE_POST_ID = 
						url.substring(url.indexOf("post_id"), postIdEnd)
						.replace("post_id=", "");
					
					Log.e(TAG,"PID = "+SHARE_POST_ID);
				}
		    	
				super.onPageFinished(view, url);
		    }	
		},new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface arg0) {
				// Closing the share dialog ends the activity, which leads to onDestroy and its
				// post id check.
				FacebookClass.this.finish();			
			}
		});
		
	}

	/**
	 * Each call builds a fresh dialog from the fb layout and loads myURL in its mybrowser WebView
	 * with JavaScript and zoom enabled.
	 */
	private void setWebView(String myURL, WebViewClient  wvc,DialogInterface.OnDismissListener dismiss){
		try{
			final Dialog fbWeb = new Dialog(this);
			fbWeb.setContentView(R.layout.fb);		
					
			final WebView myBrowser = (WebView)fbWeb.findViewById(R.id.mybrowser);
		
			WebSettings websettings = myBrowser.getSettings();  
		    websettings.setAppCacheEnabled(true);  
		    websettings.setSupportZoom(true);  
		    websettings.setBuiltInZoomControls(true);  
		    websettings.setJavaScriptEnabled(true);  
		    websettings.setJavaScriptCanOpenWindowsAutomatically(true);  
		    
		    myBrowser.loadUrl(myURL);
		    myBrowser.setWebViewClient(wvc);
		    
		    // The dismiss listener drives the next step of the flow, so if anything above throws,
		    // the exception is swallowed, no dialog appears and the flow stops there.
		    fbWeb.setOnDismissListener(dismiss);
		    fbWeb.show();				
		}catch(Exception e){}	
		
	}

	private int getHotline81Like(){
		return 0;
	}
	private void test0(){
		Session session = Session.getActiveSession();
		List<String> PERMISSIONS2 = new ArrayList<String>();
		PERMISSIONS2.add("user_likes");
		session.requestNewReadPermissions(new Session.NewPermissionsRequest(this,PERMISSIONS2));
		Log.e(TAG,"PERMISSION-->");		
		List<String> al= session.getPermissions();
		for(String s:al){
			Log.e(TAG,">>>"+s);
		}
		
		if(session.getPermissions().contains("user_likes")){
			Request request = new Request(session, "YOUR_PAGE_ID/likes");
			request.setCallback(new Request.Callback()
			{
                @Override
                public void onCompleted(Response response) { 
                	Log.e(TAG,"Facebook response:"+response.toString());                                       
                    GraphObject go = response.getGraphObject();
                    JSONObject jso = (go!=null)?go.getInnerJSONObject():new JSONObject();
                       
                    Log.e(TAG,"JsonObject:"+jso.toString());

                }
            });
			
			Request.executeAndWait(request);
		}
	}
	
	private void test1(){
		Session session = Session.getActiveSession();
		
		try{
	        session.getPermissions();

	        Bundle postParams = new Bundle();
	        postParams.putString("fields", "likes"); 
	        
	    	Request.Callback callback = new Request.Callback()
	        {
	            @Override
	            public void onCompleted(Response response)
	            {
	            	try{
	            		response.getError();
	            		JSONObject res = response.getGraphObject().getInnerJSONObject();
	            		Log.e(TAG,"graphResponse="+res);
	            		res.getString("id");
	            		
	            	}catch (Exception e) {}                                                                                                   
	            }
	        };

	        

	        Request request = 
	        		new Request(session, "YOUR_PAGE_ID/feed", postParams, HttpMethod.POST, callback);
	        RequestAsyncTask task = new RequestAsyncTask(request);
	        task.execute();
	        
		}catch(Exception e){
			
		}
		
		
		
	}
	
	
}
