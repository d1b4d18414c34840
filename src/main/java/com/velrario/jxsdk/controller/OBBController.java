/*
 * Runs the expansion-file step of the startup queue: doing marks the step running and checks
 * whether the OBB files described in VelrarioConfig are already in place. When they are missing
 * and a main size above zero is set, the player is asked to confirm a download. Progress, stop and
 * failure callbacks from the download side then feed back into this class. Paths that end the step
 * go through onDownloadComplete and onOver, which hide the progress view, set state 2 and post
 * message 1 to the SDK. Dialog flags and the refusal counter live on the instance, so they persist
 * across repeated checks.
 */
package com.velrario.jxsdk.controller;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.velrario.jxsdk.VelrarioConfig;
import com.velrario.jxsdk.VelrarioSDK;
import com.velrario.jxsdk.R;
import com.velrario.jxsdk.obb.MyObbFileMgr;
import com.velrario.jxsdk.obb.ObbUtils;
import com.velrario.jxsdk.utils.CustomDialog;
import com.velrario.jxsdk.utils.DialogHelper;
import com.velrario.jxsdk.utils.VelraRioCallBackListener;
import com.velrario.jxsdk.utils.MyLogger;

public class OBBController implements IStepHandler {
    /**
     * Follows the step convention StepController reads: 0 not started, 1 running, 2 finished.
     */
    private int _state = 0;
    /**
     * Number of times the download prompt may be declined; the decline that brings it to zero
     * calls reqExit.
     */
    private int refuseTime = 3;
    /**
     * Keeps prompts from stacking: it is set before a dialog is built and cleared in each button
     * handler.
     */
    private volatile boolean isShowingAlertDialog = false;
    /**
     * Set once the player accepts the download prompt, so later checks go straight to
     * tryDownloadObb without asking again.
     */
    private boolean isIgnoreWifiDownloadTips = false;
    private ConnectivityManager mConnectivityManager;
    private WifiManager mWifiManager;

    @Override
    public void doing() {
        setState(1);
        checkMyObb();
    }

    public void onOver() {
        setState(2);
        MyLogger.i("-----------------完成OBB检查----------------");
        MyLogger.i("                               ");
        // Message 1 is the same signal the permission and resource steps send when they finish.
        VelrarioSDK.ins().sendEmptyMessage2SDK(1);
    }

    public void checkMyObb() {
        MyLogger.i("开始检查obb");
        ObbUtils.getSaveFilePath();

        int mainObbVer = VelrarioConfig.mainObbVer;
        Long mainObbSize = VelrarioConfig.mainObbSize;
        String mainObbUrl = VelrarioConfig.mainObbUrl;
        int patchObbVer = VelrarioConfig.patchObbVer;
        Long patchObbSize = VelrarioConfig.patchObbSize;
        String patchObbUrl = VelrarioConfig.patchObbUrl;

        MyLogger.i(String.format("mainObbVer:%s, mainObbSize:%s", mainObbVer, mainObbSize));
        MyLogger.i(String.format("patchObbVer:%s, patchObbSize:%s", patchObbVer, patchObbSize));
        MyLogger.i(String.format("mainObbUrl:%s", mainObbUrl));
        MyLogger.i(String.format("patchObbUrl:%s", patchObbUrl));

        ObbUtils.initXAPKS(mainObbVer, mainObbSize, patchObbVer, patchObbSize);
        VelrarioSDK.ins().getActivity();
        // mainObbSize is a boxed Long, so a null value throws here on unboxing; a size of 0 or
        // less skips the download even when the files are absent.
        if (!ObbUtils.expansionFilesDelivered() && mainObbSize > 0) {
            if (isIgnoreWifiDownloadTips) {
                tryDownloadObb();
            } else {
                showTipsDownloadObb();
            }
            return;
        }
        MyLogger.i("不需要重新下载obb....,继续登录");
        onDownloadComplete();
    }

    /**
     * With both need-download flags true, no download starts and control returns to checkMyObb,
     * which tests delivery again.
     */
    public void tryDownloadObb() {
        MyLogger.i("tryDownloadObb");
        if (!VelrarioConfig.isMainObbNeedDownload) {
            MyLogger.i("tryDownloadObb----main");
            MyObbFileMgr.downloadObbFiles();
        } else if (!VelrarioConfig.isPatchObbNeedDownload) {
            MyLogger.i("tryDownloadObb----patch");
            MyObbFileMgr.downloadObbFiles();
        } else {
            checkMyObb();
        }
    }

    /**
     * Returns true only when the active network is connected and is Wi-Fi, Bluetooth, Ethernet, or
     * a mobile link whose subtype is not listed below. No active network, or no
     * ConnectivityManager, gives false.
     */
    public boolean isWifiEnabelAndAvailable() {
        Activity context = VelrarioSDK.ins().getActivity();
        if (mConnectivityManager == null)
            mConnectivityManager = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
        // Both system managers are fetched on first call and reused; the Wi-Fi manager comes from
        // the application context.
        if (mWifiManager == null)
            mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        //判断当前网络是否WIFI
        boolean isNoWifi = true; //其他网络
        boolean isNoConnect = true;
        if (mConnectivityManager == null) {
            return false;
        } else {
            NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();
            if (ni != null) {
                isNoConnect = !ni.isConnected();
                int netType = ni.getType();
                int netSubtype = ni.getSubtype();
                switch (netType) {
                    case ConnectivityManager.TYPE_WIFI:
                    case ConnectivityManager.TYPE_BLUETOOTH:
                    case ConnectivityManager.TYPE_ETHERNET:
                        isNoWifi = false;
                        break;
                    case ConnectivityManager.TYPE_MOBILE:
                        // The listed 2G/3G/4G subtypes count as cellular; any other mobile subtype
                        // falls to default and is treated like Wi-Fi.
                        switch (netSubtype) {
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_LTE:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                                isNoWifi = true; //移动网络
                                break;
                            default:
                                isNoWifi = false;
                                break;
                        }
                        break;
                    default:
                        isNoWifi = true;
                        break;
                }
            }
        }
        return !isNoConnect && !isNoWifi;
    }

    public void showTipsDownloadObb() {
        if (isShowingAlertDialog) return;
        isShowingAlertDialog = true;
        MyLogger.i("showTipsDownloadObb");

        final Activity activity = VelrarioSDK.ins().getActivity();

        CustomDialog.Builder builder = new CustomDialog.Builder(activity);

        // Integer division by 1024 twice truncates: 157286400 gives "150", and anything under
        // 1048576 gives "0".
        String sizeText = "" + (VelrarioConfig.mainObbSize / 1024 / 1024);
        builder.setMessage(String.format(activity.getString(R.string.apk_res_download_tips_2), sizeText));
        builder.setTitle(activity.getString(R.string.change_wifi_tips_title));
        builder.setPositiveButton(activity.getString(R.string.change_wifi_tips_confirm),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        isShowingAlertDialog = false;
                        isIgnoreWifiDownloadTips = true;
                        dialog.dismiss();
                        tryDownloadObb();
                    }
                });

        builder.setNegativeButton(activity.getString(R.string.change_wifi_tips_cancel),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        isShowingAlertDialog = false;
                        MyLogger.i("添加XWalkView组件233");
                        dialog.dismiss();
                        // With refuseTime starting at 3, the first two declines retry and the
                        // third reaches 0 and calls reqExit.
                        refuseTime--;
                        if (refuseTime <= 0) {
                            VelrarioSDK.ins().reqExit();
                        } else {
                            // When isDebug is set, a decline skips the download and finishes the
                            // step. Otherwise checkMyObb runs again through delayCall, which
                            // normally shows this prompt once more.
                            if (VelrarioSDK.ins().isDebug) {
                                onDownloadComplete();
                            } else {
                                VelrarioSDK.ins().delayCall(new VelraRioCallBackListener() {
                                    @Override
                                    public void onCallback(Object data) {
                                        checkMyObb();
                                    }
                                }, 1);

                            }
                        }
                    }
                });
        CustomDialog dialog = builder.create();
        // Touching outside cannot dismiss the dialog, since only the button handlers clear
        // isShowingAlertDialog and move the step on.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }


    /**
     * Offers a switch to Wi-Fi: confirm re-runs checkMyObb, and cancel finishes the step without
     * downloading. It shares the isShowingAlertDialog guard with the download prompt, so only one
     * of the two shows at a time.
     */
    private void showChangeWifiTips() {
        if (isShowingAlertDialog) return;
        isShowingAlertDialog = true;
        final Activity activity = VelrarioSDK.ins().getActivity();
        DialogHelper.Confirm(activity,
                activity.getString(R.string.change_wifi_tips_title),
                activity.getString(R.string.change_wifi_tips_msg),
                activity.getString(R.string.change_wifi_tips_confirm),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        isShowingAlertDialog = false;
                        dialog.dismiss();
                        checkMyObb();
                    }
                },
                activity.getString(R.string.change_wifi_tips_cancel),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        isShowingAlertDialog = false;
                        MyLogger.i("添加XWalkView组件2");
                        dialog.dismiss();
                        onDownloadComplete();
                    }
                });

    }

    /**
     * A stopped download still ends the step, so startup continues without the files.
     */
    public void onDownloadStop() {
        MyLogger.i("download obb stoped!");
        onDownloadComplete();
    }

    public void onDownloadPause() {
        MyLogger.i("download obb pause!");
    }

    /**
     * Progress arrives as a whole percentage and is passed to the base controller as a string,
     * together with its description text.
     */
    public void onDownloadUpdate(int mCurrProgress, String desc) {
        MyLogger.i("download obb update ,curr progress :" + mCurrProgress + "%,desc :" + desc);
        BaseController base = VelrarioSDK.ins().base;
        base.setMyUpdateProgress(mCurrProgress + "");
        base.setTxUpdateText(desc);
    }

    /**
     * Failure goes back through tryDownloadObb, which re-reads the two need-download flags to
     * choose what happens next.
     */
    public void onDownloadFail(int errorCode) {
        MyLogger.i("download obb failed, will retry after 2 seconds");
        tryDownloadObb();
    }

    /**
     * Shared exit for the finishing paths: the progress view is hidden before onOver marks the
     * step done.
     */
    public void onDownloadComplete() {
        VelrarioSDK.ins().base.hideProgress();
        onOver();
    }

    public boolean checkIsNeedUnzipObb() {
        return true;
    }

    @Override
    public int getState() {
        return _state;
    }

    @Override
    public void setState(int i) {
        _state = i;
    }
}
