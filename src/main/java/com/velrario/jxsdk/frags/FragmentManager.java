package com.velrario.jxsdk.frags;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.widget.FrameLayout;

import com.velrario.jxsdk.VelrarioSDK;
import com.velrario.jxsdk.utils.MyLogger;

/**
 * SDK 自己的页面管理：容器中同时只显示一个页面
 */
public class FragmentManager {
    private static final FragmentManager ins = new FragmentManager();
    private FrameLayout container;
    private Fragment current;

    public static FragmentManager getIns() {
        return ins;
    }

    /**
     * 由 VelrarioSDK.initActivity 传入页面容器
     */
    public void setContainer(FrameLayout layout) {
        container = layout;
        current = null;
        if (container != null && container.getId() == View.NO_ID) {
            container.setId(View.generateViewId());
        }
    }

    public void switchFragment(String name) {
        switchFragment(name, null);
    }

    public void switchFragment(final String name, final String param) {
        final Activity activity = VelrarioSDK.ins().getActivity();
        if (container == null || activity == null) {
            MyLogger.e("switchFragment: no container for " + name);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Fragment frag = (Fragment) Class.forName(name)
                            .getMethod("newInstance", String.class).invoke(null, param);
                    activity.getFragmentManager().beginTransaction()
                            .replace(container.getId(), frag).commitAllowingStateLoss();
                    current = frag;
                } catch (Exception e) {
                    MyLogger.e("switchFragment " + name + " failed: " + e);
                }
            }
        });
    }

    public void clearFragment() {
        final Activity activity = VelrarioSDK.ins().getActivity();
        if (container == null || activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (current == null) return;
                activity.getFragmentManager().beginTransaction().remove(current).commitAllowingStateLoss();
                current = null;
            }
        });
    }
}
