/*
 * Shows a web page in a WebView and lets that page ask the app for login, location and payment
 * replies through a JavaScript object named "APP". The address comes from the launching intent's
 * "url" extra, or else a mall page built from the current user id. A bundled error page replaces
 * it when there is no network or the host lookup fails. GPS listeners keep the latest longitude
 * and latitude as strings in lng and lat; they are registered in onCreate and onResume and removed
 * in onStop. Send builds a reply to a command from the page and returns it by calling T.Send in
 * that page.
 */
package com.zalnolio.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.quadano.zk.Net;
import com.quadano.zk.NetCallBacks;
import com.quadano.zk.model.UsersMod;
import com.zalnolio.sfd.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Web extends Activity implements NetCallBacks{
	protected static final String TAG = "Web";
	private WebView myWeb;//webview
	private TextView web_title;
	/**
	 * Built with this activity as both context and callback; its callback, uiNetReturnData, does
	 * nothing here, so the instance is used here only for the connectivity check.
	 */
	private Net MyNet=new Net(this,this);
	private String myUrl="";
	
	
	/**
	 * Starts null; onProgressChanged creates a new dialog on each progress report below 100 and
	 * hides it at 100.
	 */
	ProgressDialog dialog =  null;  
	private List<Map<String,Object>> data=new ArrayList<Map<String,Object>>();
	/**
	 * lng and lat stay null until a non-null location arrives, so a GetGPS reply before any fix
	 * carries the text null for both values.
	 */
	private String lng;//经度
	private String lat;//纬度
	private   LocationManager lm;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web);
        ////返回按钮
        findViewById(R.id.fanhui).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Web.this.finish();
			}
		});
        /////返回按钮//////////
        

        
        web_title=(TextView)findViewById(R.id.web_title);
        /*--------------WebView---------------*/
		myWeb = (WebView)findViewById(R.id.webView1);
		SetWebView();
	    lm=(LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
        // Both listeners are registered further down whether or not GPS is enabled, so this
        // removal only clears registrations made earlier.
        if(!lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER )){
            lm.removeGpsStatusListener(listener);
            lm.removeUpdates(locationListener);
            }
        // With enabledOnly set to true, only providers that are switched on and match the criteria
        // are chosen; getLastKnownLocation may return null, which updateView ignores.
        String provider = lm.getBestProvider(getCriteria(), true); //获取GPS信息
        Location location = lm.getLastKnownLocation(provider); //通过GPS获取位置
        updateView(location); //显示当前设备的位置信息
        //获取当前的GPS状态
        lm.addGpsStatusListener(listener);
        // Asks the GPS provider itself, not the provider picked above, for a fix at least every
        // 1000 ms or after 1 metre of movement.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,1000,1,locationListener);
        }
	 
    //Provider的定义
    private Criteria getCriteria(){
	        Criteria criteria = new Criteria();
	        criteria.setAccuracy(Criteria.ACCURACY_FINE); //高精度
	        criteria.setAltitudeRequired(false); //无高度要求
	        criteria.setBearingRequired(false); //无方向要求
	        criteria.setSpeedRequired(false); //无速度要求
	        criteria.setCostAllowed(false); //免费
	        criteria.setPowerRequirement(Criteria.POWER_LOW); //低功耗
	        return criteria;
    }
    private void SetWebView(){

	    	/*--------------获取传进来的地址---------------*/
	    	Intent intent=this.getIntent();
	    	// The extra is assumed to already hold a query string, so "…?id=5" becomes
	    	// "…?id=5&gettype=app".
	    	if(intent.getStringExtra("url")!=null){
	    		myUrl=intent.getStringExtra("url").toString()+"&gettype=app";
	    	}else{
	    		myUrl="https://www.mall-app.example/mmall/?uid="+UsersMod.get_uID();
	    	}
	    	/*--------------获取传进来的地址[完毕]---------------*/
		 	
	    	 
		    
		    WebSettings webSettings = myWeb.getSettings();
		    webSettings.setUseWideViewPort(true);
		    webSettings.setLoadWithOverviewMode(true);
		    webSettings.setJavaScriptEnabled(true);//支持JAVASCRIPT
		    myWeb.addJavascriptInterface(createJsBridge(), "APP");
		    //联网判断，断网执行错误显示页面
		    if(!MyNet.Available()){ 
		    	myUrl="file:///android_asset/error_handle.html";
		    }
		    // Any address of 10 characters or fewer is never loaded, which leaves the view blank;
		    // all three addresses built above are longer.
		    if(myUrl.length()>10){
			    Log.e(TAG,myUrl);
		    	myWeb.loadUrl(myUrl);//WEBVIEW加载URL			    	
		    }
			myWeb.setWebViewClient(new WebViewClient() {	
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {  //防止重新打开浏览器应用
				view.loadUrl(url);
				return true;
			}
	});
			
		myWeb.setWebChromeClient(new WebChromeClient()
		{  
			@Override  
			public void onProgressChanged(WebView view, int newProgress)  
			{  
					if(newProgress==100){  
				//隐藏掉进度栏  
				 Log.i("加载完成",newProgress+"");
				 dialog.hide();
				 dialog.dismiss();
					}else{  
				//显示进度栏  
					  Log.i("加载中",newProgress+"");  
					  dialog = ProgressDialog.show(Web.this, null,  
							"页面加载中，请稍后..");  				 
					}    
			}  
			});						
		myWeb.setWebChromeClient(new WebChromeClient()	{  
		@Override  
			public void onReceivedTitle(WebView view, String title){  
			web_title.setText(title);	
			}			
		});				
		
		myWeb.setWebViewClient(new WebViewClient(){ 		    
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) { 
		        // Only a failed host lookup swaps in the error page; other error codes leave the
		        // WebView's own handling in place.
		        switch (errorCode) { 
		        // "find server address fail":   
		        // "webpage not available": 
		        case WebViewClient.ERROR_HOST_LOOKUP: 		  
		                    view.loadUrl("file:///android_asset/error_handle.html"); 		  
		            break; 
		        } 
		    } 
		}); 			
    }
	
	/**
	 * A null location leaves lng and lat unchanged, so onProviderDisabled keeps the last known
	 * values.
	 */
	private void updateView(Location location){
	        if(location != null){
	            lng=String.valueOf(location.getLongitude());
	            lat=String.valueOf(location.getLatitude());
	            Log.i(TAG,"设备位置信息"+"\n\n经度："+String.valueOf(location.getLongitude()));
	            }
	        }
    //LocationListern监听器

	private LocationListener locationListener = new LocationListener() {
	 
            @Override
            public void onLocationChanged(Location location) {
                updateView(location);
                Log.i(TAG,"时间："+location.getTime());
                Log.i(TAG,"经度："+location.getLongitude());
                Log.i(TAG,"纬度："+location.getLatitude());
                Log.i(TAG,"海拔："+location.getAltitude());
            }
         
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                switch(status){
                case LocationProvider.OUT_OF_SERVICE:
                Log.i(TAG,"当前GPS状态为服务区外状态");
                break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                Log.i(TAG,"当前GPS状态为暂停服务状态");
                break;
                case LocationProvider.AVAILABLE:
                Log.i(TAG,"当前GPS状态为可见状态");
                break;
            }
        }
         
        @Override
        public void onProviderEnabled(String provider) {
            // When a provider comes back on, its cached last fix is read at once instead of
            // waiting for the next update.
            Location location = lm.getLastKnownLocation(provider); //通过GPS获取位置
            updateView(location);
        }
        @Override
        public void onProviderDisabled(String provider) {
            updateView(null);
            }
        };
        //状态监听
    GpsStatus.Listener listener = new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int event) {
            switch (event) {
            //定位启动
            case GpsStatus.GPS_EVENT_STARTED:
            	Log.i(TAG, "定位启动");
            	break;
            //第一次定位
            case GpsStatus.GPS_EVENT_FIRST_FIX:
            	Log.i(TAG, "第一次定位");
            	break;
            //卫星状态改变
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
            	Log.i(TAG, "卫星状态改变");
            	//获取当前状态
            	GpsStatus gpsStatus=lm.getGpsStatus(null);
            	//获取卫星颗数的默认最大值
            	int maxSatellites = gpsStatus.getMaxSatellites();
            	//创建一个迭代器保存所有卫星
            	Iterator<GpsSatellite> iters = gpsStatus.getSatellites().iterator();
            	int count = 0;
            	// Counts the reported satellites, stopping after maxSatellites plus one; the count
            	// is only printed.
            	while (iters.hasNext() && count <= maxSatellites) {
            	GpsSatellite s = iters.next();
            	count++;
            	}
            	System.out.println("搜索到："+count+"颗卫星");
            	break;
            //定位结束
            case GpsStatus.GPS_EVENT_STOPPED:
            	Log.i(TAG, "定位结束");
            	break;
            	default:
            	break;
            }
    	}
    };
    @Override 
    protected void onStop() { 
     super.onStop(); 
     lm.removeGpsStatusListener(listener);    
     lm.removeUpdates(locationListener);
    } 
    @Override 
    protected void onResume() { 
     super.onResume(); 
     lm.addGpsStatusListener(listener);
     lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,1000,1,locationListener);
    } 
    @Override
	public void uiNetReturnData(String tUrl, String tData, int tSign) {
	}
	
	/*--------------javascriptInterface提供JAVASCRIPT接口---------------*/
	@JavascriptInterface
	private Object createJsBridge()
	{		
	        return new Object()
	        {
	            @JavascriptInterface
	            public String Test()
	            {
	                return "OK";
	            }	
	            @JavascriptInterface
	            public void Send(final String param)
	            {
        	    	// Script calls arrive on a WebView background thread, while getUrl and loadUrl
        	    	// must run on the UI thread.
        	    	runOnUiThread(new Runnable() {					
  			          @Override
  			       public void run() {
  			    	   // Commands from any page outside the mall site's https prefix get no reply
  			    	   // at all.
  			    	   if(!myWeb.getUrl().startsWith("https://www.mall-app.example/")) return;//只有商城页面可用本地接口
  			    	   String runJs="";
  			    	   String ReJs="";
  			    	   try {
						// If decoding fails, runJs stays empty, matches no command, and the page
						// is sent an empty reply.
						runJs=URLDecoder.decode(param, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
  			    	   Log.e("JS",runJs);
  			    	   // LoginWX, LoginQQ and GetGPS must match exactly, while Share, PayWX and
  			    	   // PayAL match by prefix so arguments may follow. Share and unknown commands
  			    	   // produce an empty reply.
  			    	   if(runJs.equals("LoginWX")){
  			    		   ReJs="LoginWX:{\"niname\":\"测试用户\",\"Openid\":\"openid_placeholder\"}"  ;
  			    	   }else if(runJs.equals("LoginQQ")){
  			    		   ReJs="LoginQQ:{\"niname\":\"测试用户\",\"Openid\":\"openid_placeholder\"}"  ;
  			    	   }else if(runJs.equals("GetGPS") ){
  			    		   // With lng "116.3" and lat "39.9" this yields
  			    		   // GPS:{"lng":116.3,"lnt":39.9}; the latitude key is spelled lnt.
  			    		   ReJs="GPS:{\"lng\":"+lng+",\"lnt\":"+lat+"}"  ;
  			    	   }else if(runJs.startsWith("Share") ){
  			    	   }else if(runJs.startsWith("PayWX") ){
  			    		   ReJs="PayWX:{\"stat\":\"success\"}"  ;
  			    	   }else if(runJs.startsWith("PayAL") ){
  			    		   ReJs="PayAL:{\"stat\":\"success\"}"  ;
  			    	   }
  			    	   Log.e("ReJs",ReJs);
  			    	   try {
  			    		   // The reply is encoded twice, so ":" becomes "%3A" and then "%253A",
  			    		   // and the page has to decode it twice. Encoding also ensures that no
  			    		   // double quote can end the string literal built below.
  			    		   ReJs=URLEncoder.encode(ReJs, "UTF-8");
  			    		   ReJs=URLEncoder.encode(ReJs, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
  			    	   Log.e("encodeReJs",ReJs);
  			    	   // The encoded reply is passed as a quoted string argument to the page's
  			    	   // T.Send function.
  			    	   myWeb.loadUrl("javascript:T.Send(\""+ReJs+"\")");
  			      }
  			    	   });
  			    	   }
	        };
	}
   
}
