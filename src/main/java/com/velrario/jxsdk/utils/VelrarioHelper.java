/*
 * Builds a device-info JSON object with a hashed hardware id, turns JsonObjects into OkHttp
 * request bodies (form, JSON or multipart), and checks URLs before handing GET and POST requests
 * to MyHttpUtil. A body from one of the builders is meant to be passed to sendPhpPost. Device,
 * context and activity data come from the VelrarioSDK singleton, which must be initialized first.
 * Version checks and size formatting round it out.
 */
package com.velrario.jxsdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velrario.jxsdk.VelrarioSDK;
import com.velrario.jxsdk.net.MyHttpUtil;
import com.velrario.jxsdk.net.MyPhpGet;
import com.velrario.jxsdk.net.MyPhpPost;
import com.velrario.jxsdk.net.NetRequestListener;

import java.io.File;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class VelrarioHelper {




    /**
     * Needs a current activity from VelrarioSDK, both for the CCIDUtils fallback and for the
     * display metrics.
     */
    public static JsonObject getDevInfo() {
        Activity activity = VelrarioSDK.ins().getActivity();
        JsonObject det = new JsonObject();
        String phoneMac = VelrarioHelper.getAddressMAC();
        // getAddressMAC gives an empty string when no wlan interface is found, so the unique id is
        // used instead.
        if(phoneMac.isEmpty()){
            phoneMac = CCIDUtils.getUniqueId(activity);
        }
        long macHex = 0l;
        if(!phoneMac.isEmpty()){
            phoneMac = MyMD5Util.getStrMD5(phoneMac);
            // A 32-character MD5 hex string is expected. Characters 8 to 23 are 16 hex digits, or
            // 64 bits. parseHex wraps them into a long, so a first digit of 8 or above gives a
            // negative number.
            if(!phoneMac.isEmpty() && phoneMac.length()==32){
                macHex = VelrarioHelper.parseHex(phoneMac.substring(8,24));
            }
        }

        // 0 means no id could be derived, and then the mac property is left out.
        if(macHex!=0){
            det.addProperty("mac",macHex);
        }
        det.addProperty("os","Android");
        det.addProperty("browser","webview");
        det.addProperty("agent","APK");
        det.addProperty("b_brand",Build.BRAND);
        det.addProperty("b_model",Build.MODEL);
        det.addProperty("os_version",Build.VERSION.RELEASE);
        det.addProperty("b_display",Build.DISPLAY);
        det.addProperty("b_product",Build.PRODUCT);
        det.addProperty("os_sdk",Build.VERSION.SDK_INT);
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Width and height in pixels, then the float dpi values, such as "1080x1920_420.0x420.0".
        det.addProperty("pixel", dm.widthPixels+"x"+dm.heightPixels+"_"+dm.xdpi+"x"+dm.ydpi);
        return det;
    }

    /**
     * Formats each hardware address as colon-separated uppercase hex pairs; the bytes 0x02 and
     * 0xAB give "02:AB". Only interfaces whose name contains "wlan" are kept, and the last one
     * found wins. Returns "" when there is none or on any exception.
     */
    public static String getAddressMAC() {
        String strMacAddr = "";
        try {
            Enumeration<NetworkInterface> interfaces= NetworkInterface.getNetworkInterfaces();//遍历手机网卡
            while (interfaces.hasMoreElements()){
                NetworkInterface inter = interfaces.nextElement();
                byte[] bytes = inter.getHardwareAddress();  //获取MAC地址数组
                if(bytes==null || bytes.length==0) {
                    continue;
                }
                StringBuilder strBldr = new StringBuilder();
                for(byte addrByte : bytes) {    //拼接成字符串
                    strBldr.append(String.format("%02X:",addrByte));
                }
                if(strBldr.length()>0){
                    strBldr.deleteCharAt(strBldr.length()-1);
                }
                String addStr = strBldr.toString();
                if(inter.getName().contains("wlan")){
                    //如果地址有wlan则选择它
                    strMacAddr = addStr;
                }
            }
            return strMacAddr;
        }catch (Exception e){
            return strMacAddr;
        }
    }

    /**
     * Works from the last character, multiplying the place value by 16 each step. For "1a": 10×1 +
     * 1×16 = 26. Uppercase A to F work the same way. Any other character counts as 0 but still
     * moves the place value, so "1z" gives 16. Sums beyond 64 bits wrap around.
     */
    public static long  parseHex(String hex) {
        long sum = 0;
        long t = 1;
        int temp;
        for(int i= hex.length()-1;i >= 0;i--){
            char curChar = hex.charAt(i);

            //ASCII码48对应字符'0'，49对应'1'，依次类推
            if(curChar >= 48 && curChar <= 57){
                temp = curChar - 48;
            }else if(curChar >= 97 && curChar  <= 102){
                temp = curChar - 87 ;   //t = 'a'-87 = 97-87 = 10,b对应的ASCII码为98-87=11，一次类推
            }else if(curChar >= 65 && curChar  <= 70){
                temp = curChar - 55;
            }else{
                System.out.println("unkwon char");
                temp = 0;
            }
            sum += t * temp;
            t *= 16;

        }
        return sum;
    }

    private static final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
    private static final MediaType MEDIA_TYPE_ZIP = MediaType.parse("application/zip");

    /**
     * Sends each top-level field as a form field. Gson's toString gives JSON text, so the
     * surrounding quotes are stripped from strings: "abc" becomes abc. Numbers stay as they are,
     * such as 5, and nested objects are sent as JSON text. An empty string has length 2, fails the
     * check, and is sent as two quote characters.
     */
    public static RequestBody getPhpReuest(JsonObject jsonData) {
        FormBody.Builder builder = new FormBody.Builder();
        for ( Map.Entry<String, JsonElement> obj : jsonData.entrySet()) {
            String str = obj.getValue().toString();
            if(str.length()>2 && str.substring(0,1).equals("\"")  && str.substring(str.length()-1,str.length()).equals("\"")){
                str = str.substring(1,str.length()-1);
            }
            builder.add(obj.getKey(),str);

        }
        return builder.build();
    }

    /**
     * Sends the whole object as one UTF-8 JSON body.
     */
    public static RequestBody getJSONRequest(JsonObject jsonData) {
        Gson gson = new Gson();
        String jsonDataStr = gson.toJson(jsonData);
        return RequestBody.create(MediaType.get("application/json; charset=utf-8"), jsonDataStr);
    }

    /**
     * The file part is labelled application/zip whatever the file holds. The other fields follow
     * the same quote-stripping rule as getPhpReuest.
     */
    public static RequestBody getFileRequest(File file, JsonObject jsonData) {
        RequestBody fileBody = RequestBody.create(MEDIA_TYPE_ZIP, file);
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("file", file.getName(), fileBody);
        for ( Map.Entry<String, JsonElement> obj : jsonData.entrySet()) {
            String str = obj.getValue().toString();
            if(str.length()>2 && str.substring(0,1).equals("\"")  && str.substring(str.length()-1,str.length()).equals("\"")){
                str = str.substring(1,str.length()-1);
            }
            builder.addFormDataPart(obj.getKey(),str);
        }
        return builder.build();
    }

    public static void sendPhpPost(String urlTemp,NetRequestListener listener,RequestBody body) {
        if(null == urlTemp || urlTemp.trim().isEmpty()) {
            if(null != listener) {
                listener.OnCallBack(-1,"Empty URL");
            }
            return;
        }
        if(!urlTemp.matches("^(?i)https?://.+")) {
            MyLogger.e("PHP请求失败：非法URL协议["+urlTemp+"]");
            if(null != listener) {
                listener.OnCallBack(-2,"Invalid URL protocol");
            }
            return;
        }
        MyHttpUtil.getInstance().sendPhpPost(new MyPhpPost(urlTemp, body, listener));
    }

    public static void sendPhpGet(String urlTemp,NetRequestListener listener) {
        if(null == urlTemp || urlTemp.trim().isEmpty()) {
            if(null != listener) {
                listener.OnCallBack(-1,"Empty URL");
            }
            return;
        }


        if(!urlTemp.matches("^(?i)https?://.+")) {
            MyLogger.e("PHP请求失败：非法URL协议["+urlTemp+"]");
            if(null != listener) {
                listener.OnCallBack(-2,"Invalid URL protocol");
            }
            return;
        }
        MyHttpUtil.getInstance().sendPhpGet(new MyPhpGet(urlTemp,listener));
    }

    /**
     * True when the app's target SDK is 23 (M) or higher. A failed package lookup leaves it false.
     */
    public static boolean checkTargetISAbove23(){
        boolean ret = false;
        Context context = VelrarioSDK.ins().base.context;
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            PackageInfo pkgInfo = pm.getPackageInfo(packageName,0);
            if(pkgInfo.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.M){
                ret = true;
            }
        }catch(Exception e){
        }
        return ret;
    }

    public static Boolean checkSDKVerionsAbove(Integer above) {
        // A strict comparison, so above = 23 on a device with SDK 23 gives false.
        return Build.VERSION.SDK_INT>above;
    }

    /**
     * Integer division truncates: 1536 gives "1KB", 1048575 gives "1023KB", and 5,500,000 gives
     * "5M".
     */
    public static String formatSize(Long t) {
        if(t<1024){
            return t+"Byte";
        }else if(t<1024*1024){
            return t/1024+"KB";
        }
        return t/1024/1024+"M";
    }
}
