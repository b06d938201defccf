/*
 * Keeps the device's latest position in static fields shared by every caller. init stores the
 * context, gets the LocationManager, builds one listener that copies each fix into those fields
 * and logs it through Clog, then seeds the fields from a cached fix. startMonitor attaches that
 * listener to the network and GPS providers and stopMonitor detaches it; the getters return 0
 * until some fix is stored. The remaining methods format coordinates as underscore-joined strings,
 * parse them back and compute surface distance in metres.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

import java.text.DecimalFormat;

public class Cloc
{
    private static double m_latitude;  // 纬度
    private static double m_longitude; // 经度
    private static double m_altitude; // 海拔
    private static double m_speed; // 速度
    /**
     * Written only by the listener; getCurrLocation leaves it alone, so it stays empty until a
     * live fix arrives.
     */
    private static String m_gps_time = "";  //GPS时间
    private static LocationManager m_locmng;  //位置管理
    private static Context m_cntxt; //程序上下文对象


    /**
     * Built once by init and shared by startMonitor, stopMonitor and stop; it is null before init
     * and after stop, and those methods check for that.
     */
    private static LocationListener m_locListener = null;

    /**
     * Unregisters and also drops the listener, so unlike stopMonitor a later startMonitor does
     * nothing until init builds a new one.
     */
    public static void stop()
    {
        if (m_locListener != null) {
            m_locmng.removeUpdates(m_locListener);
            m_locListener = null;
        }
    }


    public static void init(Context cntxt) {
        m_cntxt = cntxt;
        m_locmng = (LocationManager) m_cntxt.getSystemService(Context.LOCATION_SERVICE); //获取LocationManager 对象
        if (m_locmng == null) {
            KMToast.show("系统无定位服务");
        }


        // Repeated init calls keep the first listener, so a single removeUpdates detaches every
        // registration made by startMonitor.
        if (m_locListener == null) {
            m_locListener = new LocationListener() {
                public void onLocationChanged(Location location) { //在位置改变是触发。
                    if (location != null) {
                        m_latitude = location.getLatitude();
                        m_longitude = location.getLongitude();
                        m_altitude = location.getAltitude();
                        m_speed = location.getSpeed();


                        long utc = location.getTime();
                        m_gps_time = KMString.getNormalTime(utc);

                        Clog.v("gps:" + KMString.formatDouble2(m_longitude)
                                + ":" + KMString.formatDouble2(m_latitude)
                                + ":" + KMString.formatDouble2(m_altitude)
                                + ":" + m_speed
                                + ":" + m_gps_time);
                    }
                }


                public void onProviderDisabled(String provider) {
                    Clog.v(provider + "关闭了");
                }


                public void onProviderEnabled(String provider) {
                    Clog.v(provider + "启动了");
                }


                public void onStatusChanged(String provider, int status, Bundle extras) {
                    Clog.v(provider + "状态=" + status);
                }
            };
        }
        // Seeds the fields from a cached fix so the getters have values before the first update.
        getCurrLocation();

    }


    // 启动监视位置
    public static void startMonitor() {
        // After stop() there is no listener until the next init.
        if (m_locmng == null || m_locListener == null)
            return;
        try {
            // Network and GPS feed the same listener, so whichever reports last sets the shared
            // fields; each asks for a minimum interval of 60 000 ms and a minimum move of 200 m.
            m_locmng.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60 * 1000,
                    200, m_locListener);
            m_locmng.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60 * 1000,
                    200, m_locListener);
        } catch (SecurityException sex) {
            // Missing location permission arrives as SecurityException and is shown to the user
            // instead of thrown.
            KMToast.show("GPS 无法启动" + sex.getMessage(), Toast.LENGTH_LONG);
        }
    }


    // 停止监视位置
    public static void stopMonitor() {
        if (m_locmng != null && m_locListener != null)
            m_locmng.removeUpdates(m_locListener);
    }


    // 获取最后已知的位置
    public static void getCurrLocation() {


        Location loc = null;
        try {
            // GPS is preferred when enabled; if it has no cached fix the network provider's is
            // used, and with neither the previous values stay.
            if (m_locmng.isProviderEnabled(LocationManager.GPS_PROVIDER))
                loc = m_locmng.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (loc == null)
                loc = m_locmng.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            Clog.v(e.getMessage());
        }
        if (loc != null) {
            m_latitude = loc.getLatitude();
            m_longitude = loc.getLongitude();
            m_altitude = loc.getAltitude();
            m_speed = loc.getSpeed();
        }
    }


    public static double getLatitude() {
        return m_latitude;
    }


    public static double getlongitude() {
        return m_longitude;
    }


    public static double getaltitude() {
        return m_altitude;
    }


    public static double getspeed() {
        return m_speed;
    }


    //获取三维坐标字符串
    public static String getxyz() {
        // Always four decimals and no forced integer digit: 116.39741 gives 116.3974 and 0.5 gives
        // .5000; the order is longitude, latitude, altitude.
        DecimalFormat df = new DecimalFormat("####.0000");

        return df.format(m_longitude) + "_" + df.format(m_latitude) + "_" + df.format(m_altitude);

    }


    public static String getlongxyz() {
        return String.valueOf(m_longitude) + "_" +
                String.valueOf(m_latitude) + "_" +
                String.valueOf(m_altitude);
    }
    //获取三维坐标字符串


    public static String getxyz(double Lon, double Lat, double Alt) {
        DecimalFormat df = new DecimalFormat("####.0000");
        return df.format(Lon) + "_" + df.format(Lat) + "_" + df.format(Alt);

    }


    public static double getX(String sXYZ) {
        // Splits on '_' when present, else on ','; field 0 is longitude in getxyz output, and a
        // missing or unparseable field yields 0.
        String[] ls_Poxy = sXYZ.split(sXYZ.contains("_") ? "_" : ",");
        double dx = 0;
        try {
            dx = Double.valueOf(ls_Poxy[0]);
        } catch (Exception e) {
        }
        return dx;
    }


    public static double getY(String sXYZ) {
        String[] ls_Poxy = sXYZ.split(sXYZ.contains("_") ? "_" : ",");
        double dx = 0;
        try {
            // Field 1 is latitude in getxyz output; a string with only one field throws an index
            // error, caught here, giving 0.
            dx = Double.valueOf(ls_Poxy[1]);
        } catch (Exception e) {
        }
        return dx;
    }


    public static double getDistance(Location loc1, Location loc2) {
        return getDistance(loc1.getLongitude(), loc1.getLatitude(), loc2.getLongitude(), loc2.getLatitude());
    }


    // 球面余弦公式计算两点距离
    public static double getDistance(double lng1, double lat1, double lng2,
                                     double lat2) {
        // Spherical law of cosines on degrees turned into radians: two equator points 1° apart
        // give acos(cos 1°) = 0.0174533 rad, times 6 371 000 m ≈ 111 195 m; altitude plays no
        // part.
        double radLat1 = lat1 * (Math.PI / 180);
        double radLat2 = lat2 * (Math.PI / 180);
        // Rounding can push the cosine of a zero distance just above 1, where acos gives NaN.
        double s = Math.acos(Math.min(1, Math.sin(radLat1) * Math.sin(radLat2)
                + Math.cos(radLat1) * Math.cos(radLat2)
                * Math.cos(lng2 * (Math.PI / 180) - lng1 * (Math.PI / 180))));
        double EARTH_RADIUS = 6371;
        s = s * EARTH_RADIUS;
        s = s * 1000;// 单位米
        return s;
    }
}
