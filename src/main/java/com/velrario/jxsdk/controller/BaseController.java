/*
 * Holds the main activity, its context, version data and the start-screen views (background image,
 * looping video, age icon, login button, update text, progress bar and wait dialog), and shows or
 * hides them. Most methods post their view work to VelrarioSDK's uiHandler, so they can be called
 * from any thread and each change runs later in post order; showVideoView() instead touches views
 * directly. View fields may be null, and the posted code skips any that are. When the background
 * video completes, message 1 goes to the SDK.
 */
package com.velrario.jxsdk.controller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.velrario.jxsdk.InitConfig;
import com.velrario.jxsdk.VelrarioSDK;
import com.velrario.jxsdk.R;
import com.velrario.jxsdk.frags.FragmentManager;
import com.velrario.jxsdk.utils.MyLogger;

/**
 * 控制器基类
 * */
public class BaseController {

    /**
     * mainActivity
     */
    public Activity main;
    /**
     * mainActivity Context
     */
    public Context context;
    /**
     * 调试模式
     */
    public boolean isDebug;
    /**
     * 游戏包版本名称
     */
    public String versionName;
    /**
     * 游戏包版本号
     */
    public int versionCode;

    /**
     * 背景图片
     */
    public ImageView bgImage;
    /**
     * 视频背景
     */
    public VideoView video;
    /**
     * 年龄显示图标
     */
    public ImageView ageIcon;

    /**
     * 布局
     */
    public RelativeLayout relativeLayout;
    /**
     * 登陆按钮
     */
    public Button loginBtn;
    /**
     * 更新文本
     */
    public TextView jxUpdate;
    /**
     * 更新进度条
     */
    public ProgressBar updateProgress;
    /**
     * 等待对话框
     */
    public ProgressDialog waitDialog;

    /**
     * 是否显示背景图片
     */
    public Boolean isShowBgImage = true;

    /**
     * 版本检查完成，隐藏更新文本和进度条
     */
    public void onVersionVsInited(){
        // null, not an empty string, hides both views; an empty string would leave the text
        // visible.
        setTxUpdateText(null);
        setMyUpdateProgress(null);
    }

    /**
     * 隐藏背景图片、登陆按钮、年龄图标、视频、进度条和等待框
     */
    public void hideBgImage() {
        VelrarioSDK.ins().uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // 背景图片
                if (bgImage != null) {
                    bgImage.setVisibility(View.INVISIBLE);
                }
                // 登陆按钮
                if (loginBtn != null) {
                    loginBtn.setVisibility(View.INVISIBLE);
                }
                // 年龄图标
                if (ageIcon != null) {
                    ageIcon.setVisibility(View.INVISIBLE);
                }
                //视频
                if( video != null){
                    //暂停播放
                    if(video.isPlaying()){
                        // Pausing before hiding stops the hidden video from playing on;
                        // showVideo() resumes it later.
                        video.pause();
                    }
                    //不显示
                    video.setVisibility(View.INVISIBLE);
                }
                //隐藏进度条
                hideProgress();
                //隐藏等待框
                hideWaitDialog();
            }
        });
    }

    /**
     * 显示背景图片
     */
    public void showBgImage() {
        VelrarioSDK.ins().uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // 背景图片
                if (bgImage != null) {
                    bgImage.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * 显示登陆按钮
     */
    public void showLoginBtn() {
        VelrarioSDK.ins().uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (loginBtn != null) {
                    loginBtn.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * 显示年龄图标
     */
    public void showAgeIcon() {
        VelrarioSDK.ins().uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (ageIcon != null) {
                    ageIcon.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * 播放视频
     */
    public void showVideo() {
        VelrarioSDK.ins().uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Resumes the video that hideBgImage() paused, then makes it visible again.
                if (video != null) {
                    //恢复播放
                    video.resume();
                    // 显示视频
                    video.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * 隐藏进度条
     */
    public void hideProgress() {
        MyLogger.i("----- hide progress --- ");
        // The text is set to "" rather than null, so the update text stays visible but empty while
        // only the bar is hidden.
        VelrarioSDK.ins().uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // 文本
                setTxUpdateText("");
                // 进度条
                if (updateProgress != null) {
                    updateProgress.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * 显示视频界面
     *
     * @param id 视频资源id
     */
    public void showVideoView(int id) {
        // Not posted to uiHandler and with no null checks, so it must run on the UI thread after
        // video, loginBtn and bgImage are set.
        String pkgName = context.getPackageName();

        // 显示视频
        video.setVisibility(View.VISIBLE);
        // 不显示按钮
        loginBtn.setVisibility(View.INVISIBLE);

        String url = "android.resource://" + pkgName + "/" + id;
        Uri uri = Uri.parse(url);
        String str = uri.toString();
        MyLogger.i("播放mp4:" + str);
        // 播放视频
        video.setVideoPath(str);
        video.setZOrderOnTop(true);

        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

                mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        // Once the first frame renders, the view's background is made transparent
                        // so the video is no longer covered.
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) video.setBackgroundColor(Color.TRANSPARENT);
                        return true;
                    }
                });

                mp.start();
                mp.setLooping(true);
                // Scales the video to fill the view and crops whatever overflows, instead of
                // letterboxing.
                mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            }
        });

        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // 显示背景图片
                bgImage.setVisibility(View.VISIBLE);

                // The background image is shown again before message 1 goes to the SDK through
                // handlerOver().
                handlerOver();
            }
        });
        video.start();

    }

    /**
     * 隐藏等待框
     */
    public void hideWaitDialog() {
        //清除dialog fragment
        FragmentManager.getIns().clearFragment();

        // Fragment clearing above runs at once on the caller's thread; only the dialog dismissal
        // is posted.
        VelrarioSDK.ins().uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (waitDialog != null) {
                    waitDialog.dismiss();
                }
            }
        });
    }

    public void showWaitDialog() {
      	showWaitDialog(R.string.apk_login_tips_1);
    }

    public void showWaitDialog(int id) {
    	// Resolves the string resource through the main activity, so main must be set before this
    	// overload is used.
    	showWaitDialog(this.main.getString(id));
    }


    /**
     * 显示等待对话框
     */
    public void showWaitDialog(final String msg) {

        VelrarioSDK.ins().uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // When a dialog is already showing it is kept and the new message is dropped, not
                // applied to it.
                if (waitDialog != null && waitDialog.isShowing()) {
                    // 不重复显示
                    return ;
                }

                // 等待对话框
                waitDialog = new ProgressDialog(main);
                // A new dialog owned by main replaces the field's reference each time none is
                // showing.
                waitDialog.setMessage(msg);
                waitDialog.show();
            }
        });

    }

    /**
     * 设置更新显示文本
     */
    public void setTxUpdateText(final String text) {

        // With HIDE_ALL_TIPS set to "1" the call returns before posting, so the text is neither
        // changed nor hidden.
        if("1".equals( InitConfig.getSetting("HIDE_ALL_TIPS") ) ) {
            return;
        }

        VelrarioSDK.ins().uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (jxUpdate != null) {

                    // null hides the text; any other value, even "", shows it.
                    if (text != null) {
                        jxUpdate.setVisibility(View.VISIBLE);
                        jxUpdate.setText(text);
                    } else {
                        jxUpdate.setVisibility(View.INVISIBLE);
                    }

                }
            }
        });
    }

    /**
     * 设置更新进度条
     */
    public void setMyUpdateProgress(final String progress) {
        VelrarioSDK.ins().uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (updateProgress != null) {

                    if (progress != null) {
                        updateProgress.setVisibility(View.VISIBLE);
                        try {
                            // The string must be a decimal integer: "45" sets the bar to 45, while
                            // for "abc" the parse fails silently and the bar is made visible with
                            // its previous value.
                            int p = Integer.parseInt(progress);
                            updateProgress.setProgress(p);
                        } catch (Exception e) {
                        }

                    } else {
                        updateProgress.setVisibility(View.INVISIBLE);
                    }
                }

            }
        });
    }


    private void handlerOver() {
        VelrarioSDK.ins().sendEmptyMessage2SDK(1);
    }
}
