/*
 * Shows a map centred on the device's last known position, with markers for up to five of the
 * nearest merchants stored in MerCoordinatesDb. onCreateView reads the position into latitude and
 * longitude, creates the map fragment if the layout holds none, and requests the map
 * asynchronously. onMapReady then places the markers, or shows an alert when either coordinate is
 * still zero. The back button is shown only when RefResult.mapClicked was set, and it returns to
 * RefResult. Distances use the spherical law of cosines on a 6371 km radius, and the nearest rows
 * are found by sorting the distance of every row.
 */
package com.quavinor.simpay;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class Account1 extends Fragment implements OnMapReadyCallback {
	TextView headerText;

	View rootView;
	Button backButton;
	/**
	 * Both are requested together when neither fine nor coarse access has been granted.
	 */
	private static String[] locationPermissions = {
			"android.permission.ACCESS_FINE_LOCATION",
			"android.permission.ACCESS_COARSE_LOCATION"
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.account1, container, false);
		// Must run before map.getMapAsync(this) below, because that path reads latitude and longitude.
		updateLocation(getActivity());
		SupportMapFragment map=null;
		map = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapwhere);

		// A map fragment not found in the layout is created and placed into R.id.mapwhere.
		if (map == null) {
			FragmentTransaction ft = this.getFragmentManager().beginTransaction();
			map=SupportMapFragment.newInstance();
			ft.replace(R.id.mapwhere, map).commit();
		}
		backButton=(Button)rootView.findViewById(R.id.BACK);
		// Hidden unless RefResult.mapClicked was set; the flag is cleared here so the next view
		// starts with the button hidden.
		backButton.setVisibility(View.INVISIBLE);
		if(RefResult.mapClicked)
		{
			RefResult.mapClicked=false;
			backButton.setVisibility(View.VISIBLE);
		}
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MainActivity.launchIntent.setClass(getActivity(), RefResult.class);
				startActivity(MainActivity.launchIntent);
				getActivity().finish();
			}
		});

		map.getMapAsync(this);
		AppUtils.acquireWakeLock(getActivity());
		headerText = (TextView) rootView.findViewById(R.id.textView2);
		headerText.setBackgroundColor(Color.LTGRAY);
		// Stops SalesFragment's idle timer while the map is shown.
		SalesFragment.idleTimer.cancel();
		if (LoginScreen.portraitMode)
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		return rootView;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {

		// Zero in either coordinate is treated as no position, which is also what the fields hold
		// when updateLocation found nothing.
		if(latitude!=0.0&&longitude!=0.0)
		{
			LatLng llao= new LatLng(latitude, longitude);
			// At most five merchant markers, fewer when the table holds fewer rows.
			MarkerOptions[] marker=createNearbyMarkers(llao);
			googleMap.addMarker(new MarkerOptions().position(llao).title("You are here"));
			for (MarkerOptions nearby : marker)
				googleMap.addMarker(nearby);
			// move camera to zoom on map
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(llao,10));
		}
		else
		{
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.getActivity());

			// 设置Title的内容
			alertDialog.setTitle("Can not get your position,please check your web set!");
			alertDialog.setNegativeButton(getString(R.string.ID_OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			// 显示AlertDialog
			Dialog d=alertDialog.create();
			d.setCancelable(false);
			d.show();
		}
	}

	/**
	 * The network updates updateLocation asks for when GPS is off; they end with this view.
	 */
	private LocationListener locationListener;

	@Override
	public void onDestroyView() {
		// Set only on the network branch of updateLocation, so it stays null when GPS was enabled.
		if (locationListener != null)
			((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		super.onDestroyView();
	}

	protected double latitude=0,longitude=0;
	/**
	 * Pi divided by 180, which turns degrees into radians.
	 */
	protected final double degreesToRadians=0.0174532925199432958d;
	protected final int earthRadiusKm=6371;
	/**
	 * Fine accuracy, low power, no cost, and no altitude, bearing or speed; getBestProvider
	 * chooses among enabled providers that match.
	 */
	protected Criteria createCriteria(){
		Criteria c = new Criteria();
		c.setAccuracy(Criteria.ACCURACY_FINE);
		c.setAltitudeRequired(false);
		c.setBearingRequired(false);
		c.setSpeedRequired(false);
		c.setCostAllowed(false);
		c.setPowerRequirement(Criteria.POWER_LOW);
		return c;
	}

	private void updateLocation(Context context) {
		LocationManager lms=(LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// With GPS enabled, reads the best provider's cached position and falls back to the
		// network provider's cached one; no new fix is requested.
		if (lms.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{ 
			String bestProvider=lms.getBestProvider(createCriteria(), true); 
			// Without either permission this requests them and returns, leaving the coordinates at
			// zero so onMapReady shows the alert.
			if (ActivityCompat.checkSelfPermission(this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this.getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this.getActivity(),locationPermissions,1);
				return;
			}
			Location location=lms.getLastKnownLocation(bestProvider);
			if(location!=null) 
			{ 
				latitude=location.getLatitude(); //纬度 
				longitude=location.getLongitude(); //经度 
			} 
			else
			{
				//当前为位置信息不可用，且有上一次缓存的信息
				Location lastKnownLocation = lms.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if(lastKnownLocation!=null)
				{
					latitude=lastKnownLocation.getLatitude();
					longitude=lastKnownLocation.getLongitude();
				}
			}
		} 
		else
		{
			// Every callback is empty, so the updates it receives never change latitude or
			// longitude; only the cached network position read below is used.
			locationListener = new LocationListener() {
				// Provider的状态在可用、暂时不可用和无服务三个状态直接切换时触发此函数
				public void onStatusChanged(String provider, int status, Bundle extras) {

				}
				// Provider被enable时触发此函数，比如GPS被打开
				public void onProviderEnabled(String provider) {
				}

				// Provider被disable时触发此函数，比如GPS被关闭
				public void onProviderDisabled(String provider) {

				}
				//当坐标改变时触发此函数，如果Provider传进相同的坐标，它就不会被触发

				public void onLocationChanged(Location location) {

				}
			};

			try {
				if (ActivityCompat.checkSelfPermission(this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this.getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this.getActivity(),locationPermissions,1);
					return;
				}
				// Asks for network updates at most every 100000 ms and 500 m; they continue until
				// onDestroyView removes the listener.
				lms.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 100000, 500, locationListener);

				Location lastKnownLocation = lms.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if(lastKnownLocation!=null)
				{
					latitude=lastKnownLocation.getLatitude();
					longitude=lastKnownLocation.getLongitude();
				}
			} catch (Exception ex) {
				// Any failure leaves the coordinates as they were, which is zero on a new
				// fragment.
				ex.printStackTrace();
			}
		}
	}
	public double distanceKm(LatLng aPoint, LatLng bPoint)
	{
		double latitude1Rad = degreesToRadians * aPoint.latitude;
		double latitude2Rad = degreesToRadians * bPoint.latitude;
		double longitude1Rad = degreesToRadians * aPoint.longitude;
		double longitude2Rad = degreesToRadians * bPoint.longitude;
		double distance;
		// Central angle times 6371 km; two points one degree of longitude apart on the equator
		// give acos(cos 0.01745) = 0.01745 rad, about 111.2 km.
		distance = earthRadiusKm *
				Math.acos( Math.sin(latitude1Rad) * Math.sin(latitude2Rad) +
						Math.cos(latitude1Rad) * Math.cos(latitude2Rad) *
								Math.cos(longitude2Rad - longitude1Rad) );
		return distance;
	}

	/**
	 * Returns markers for the five rows nearest Loca, or for every row when there are fewer.
	 * Column 0 is an integer row id, columns 3 and 4 are latitude and longitude as decimal
	 * strings, and columns 2 and 5 are marker texts.
	 */
	private MarkerOptions[] createNearbyMarkers(LatLng Loca)
	{
		Cursor cr;
		MerCoordinatesDb db=new MerCoordinatesDb(this.getContext());
		db.open(this.getActivity());
		// no merchants to show when the database cannot be copied or opened
		if (db.db == null)
			return new MarkerOptions[0];
		db.beginTransaction();
		cr=db.queryAll();
		// The loop reads the current row before moving on, so queryAll's cursor must already sit
		// on the first row.
		int count=cr.getCount();
		// Each entry holds the distance in km and the row id as a double, so the id moves with its
		// distance during the sort.
		double[][]distance=new double[count][2];
		// Five entries when the table has five or more rows, otherwise one per row; zero rows give
		// an empty array and no markers.
		MarkerOptions marker[]=new MarkerOptions[Math.min(count,5)];
		int i;
		for(i=0;i<count;i++)
		{
			LatLng llao= new LatLng(Double.parseDouble(cr.getString(3)),Double.parseDouble(cr.getString(4)));
			distance[i][0]=distanceKm(Loca, llao);
			distance[i][1]=cr.getInt(0);
			cr.moveToNext();
		}
		double temp=0,temp1;
		cr.moveToFirst();
		// sort by distance, keeping each merchant's row id alongside
		for (int j=0; j<count-1; j++) {
			for (i=0; i<count-1-j; i++) {
				// Ascending bubble sort: distances 4, 1, 3 with ids 1, 2, 3 end as 1, 3, 4 with
				// ids 2, 3, 1.
				if (distance[i][0]>distance[i+1][0]) {
					temp=distance[i][0];
					distance[i][0]=distance[i+1][0];
					distance[i+1][0]=temp;
					temp1=distance[i][1];
					distance[i][1]=distance[i+1][1];
					distance[i+1][1]=temp1;
				}
			}
		}
		for(i=0;i<marker.length;i++)
		{
			// The row id minus one is used as the cursor position, so ids must run 1, 2, 3 in
			// cursor order; id 3 reads position 2.
			cr.moveToPosition((int)distance[i][1]-1);
			LatLng llao= new LatLng(Double.parseDouble(cr.getString(3)),Double.parseDouble(cr.getString(4)));
			// Anchored at the icon's bottom-left corner, so that corner sits on the merchant's
			// position.
			marker[i]=new MarkerOptions()
					.position(llao)
					.title(cr.getString(2))
					.snippet(cr.getString(5))
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.shop)).anchor(0.0f,1.0f); //Marker Icon
		}
		cr.close();db.endTransaction();db.close();
		return marker;
	}
}
