/*
 * Obtains one GPS fix and passes it to XMCGVirtualDriver.writeGPS while a cancellable progress
 * dialog is shown. locateGPS registers a location listener and a GPS status listener. The status
 * listener keeps starCount up to date from satellite-status events, and updateLocationInfo drops
 * every fix until starCount is nonzero. The first accepted fix dismisses the dialog, is written to
 * the driver and unregisters both listeners; cancelling the dialog unregisters them and writes
 * null instead. isFirst is reset by each locateGPS call, but starCount keeps its value from
 * earlier sessions.
 */
package com.pelvaro.client.module.vd.xmcg.location;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.pelvaro.client.module.vd.xmcg.XMCGVirtualDriver;

import java.util.Iterator;

public class GetLocation {
	Context context;
	
	//Location定位
	LocationManager locationManager;
	Location location;
	MyLocationListener myLocationListener;
	//提示信息
	ProgressDialog dialog;
	//收到的卫星数，在第一次收到卫星状态之前是0
	int starCount;
	
	boolean isFirst = true;
	XMCGVirtualDriver xmcgVD;
	
    //gps状态变化时触发   
    GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {   
        //GPS状态变化时的回调，如卫星数  
        public void onGpsStatusChanged(int event) { 
            // Passing null makes the framework allocate a fresh GpsStatus on every event instead
            // of refilling an existing one.
            GpsStatus gpsStatus=locationManager.getGpsStatus(null); //取当前状态  
            updateGpsStatus(event,gpsStatus);  
        }
    }; 
	
	public GetLocation(Context context){
		this.context = context; 
	}

	//定位
	public void locateGPS(XMCGVirtualDriver xmcgVD){
		this.xmcgVD = xmcgVD;
		// Reset so a later call can deliver a fix again after a previous session set isFirst to
		// false.
		isFirst = true;
		//监听器
		myLocationListener = new MyLocationListener();
		//提示信息
		dialog = ProgressDialog.show(context, "请稍后", "正在定位...",true,true,new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				dialog.dismiss();
				locationManager.removeUpdates(myLocationListener);  
				locationManager.removeGpsStatusListener(gpsStatusListener);
				
				//定位被取消
				cancelGetLocation();
			}
		});
		/********** GPS定位 ********/
		//1.获取LocationManager 对象，使用 Context.getSystemService 获取 Service。
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        //2.指定LocationManager 的定位方法  
        locationManager.requestLocationUpdates(    
        		LocationManager.GPS_PROVIDER, //provider名称  
        		500,           //时间间隔  
                1,             //位置间隔  
                myLocationListener   //监听器  
                );
        
        //3.GPS卫星状态变化时触发  
        locationManager.addGpsStatusListener(gpsStatusListener);
        
    	//4.查看上一次定位记录
        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // The cached fix only goes through when starCount is already nonzero, for example from a
        // status event in an earlier session; otherwise it is dropped and a live fix is awaited.
        if(location != null){
        	updateLocationInfo(location);
        }
        
	}
	
	/**
	 * A null location tells the driver that no fix will come.
	 */
	void cancelGetLocation(){
		xmcgVD.writeGPS(null);
	}
	
	//更新位置信息
    public void updateLocationInfo(Location location) { 
    	//已经发送过或卫星数是零的时候，不需要处理
    	if(isFirst == false || starCount==0){
    		return;
    	}
    	//第一次获取到位置时发送并结束
    	dialog.dismiss();
    	xmcgVD.writeGPS(location);
    	//移除监听
        locationManager.removeUpdates(myLocationListener);  
        locationManager.removeGpsStatusListener(gpsStatusListener);
        // Cleared last, so any callback still queued after removal returns early instead of
        // writing a second fix.
        isFirst = false;
    }  
    //更新GpsStatus   
    public void updateGpsStatus(int event,GpsStatus status){   
        // A null status leaves starCount unchanged, and other event types such as first fix are
        // ignored.
        if (status == null) {     
        }else if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {     
            int maxSatellites = status.getMaxSatellites();     
            Iterator<GpsSatellite> it = status.getSatellites().iterator();     
            int count = 0;     
            // Counts every satellite the status reports, not only those used in a fix, and stops
            // once the count passes maxSatellites.
            while (it.hasNext() && count <= maxSatellites) {     
                it.next();     
                count++;     
            }     
            starCount = count;
        }     
    }

	//硬件位置信息变化的监听器  
	class MyLocationListener implements LocationListener {    
		//位置发生改变时调用  
		@Override
		public void onLocationChanged(Location location) {
			if(location != null){
				updateLocationInfo(location);
			}
		}
		//provider失效时调用  
		@Override
		public void onProviderDisabled(String provider) {
		}
		//provider启用时调用  
		@Override
		public void onProviderEnabled(String provider) {
		}
		//状态改变时调用  
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
}
