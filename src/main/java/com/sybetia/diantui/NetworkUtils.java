/*
 * Groups connectivity checks, IP lookups, a blocking HTTP helper and two static input validators;
 * the instance methods use the Context given to the constructor. networkPostRequest and
 * networkGetRequest both go through request. request runs the call on a new thread and waits for
 * it, so callers get the parsed JSON, or null, as an ordinary return value.
 */
package com.sybetia.diantui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import org.json.JSONObject;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;

public class NetworkUtils {
    Context context;

    public NetworkUtils(Context context) {
        this.context = context;
    }

    /**
     * Returns false when the system service or the active network is missing, as well as when the
     * network is not connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isWifiConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Uses its own context argument here, not the field.
     */
    public String getWifiIP(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
    }

    public String getLocalIpAddress() {
        try {
            // Returns the first non-loopback IPv4 address in interface enumeration order; null
            // means none was found or the enumeration threw.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // POST 表单文本 params，返回解析后的 JSON，失败时返回 null
    public JSONObject networkPostRequest(String params, String url) {
        return request("POST", params, url);
    }

    public JSONObject networkGetRequest(String url) {
        return request("GET", null, url);
    }

    // 请求在子线程中执行，调用者等待其结果
    private JSONObject request(final String method, final String params, final String url) {
        // A one-element array lets the worker thread hand its result back, because the anonymous
        // class can only capture final locals.
        final JSONObject[] result = new JSONObject[1];
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method);
                    // Connecting gives up after 3 s and reading after 5 s; a timeout lands in the
                    // catch and leaves the result null.
                    connection.setConnectTimeout(3000);
                    connection.setReadTimeout(5000);
                    connection.setUseCaches(false);
                    // Only a POST carries params, and they are written as given. Callers must
                    // therefore pass a string that is already form-encoded.
                    if (params != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
                        dos.write(params.getBytes("UTF-8"));
                        dos.flush();
                        dos.close();
                    }
                    // getInputStream throws for error statuses, and a body that is not a JSON
                    // object makes the constructor throw, so both cases end with a null result.
                    String text = HttpUtils.readInputStream(connection.getInputStream());
                    connection.disconnect();
                    result[0] = new JSONObject(text);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
        try {
            // join blocks the calling thread until the request finishes. If the wait is
            // interrupted, the method returns whatever result holds at that moment, usually null.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result[0];
    }

    // 11 位大陆手机号，以 1 开头
    public static boolean checkPhone(String phone) {
        // matches requires the whole string to fit, so "13800000000" passes while a 12-digit
        // number, or one starting with 2, fails.
        return phone != null && phone.matches("1\\d{10}");
    }

    public static boolean isEmail(String email) {
        return email != null && email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }
}
