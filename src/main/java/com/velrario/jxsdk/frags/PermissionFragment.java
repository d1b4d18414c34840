/*
 * Shows a permission prompt as a fragment styled with the CustomDialog theme, with text built from
 * the permission_intro template and the sdcard intro string. Pressing the confirm button first
 * asks the shared PermissionController to apply all permissions, then clears the fragment through
 * FragmentManager.getIns().
 */
package com.velrario.jxsdk.frags;

import android.app.Fragment;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velrario.jxsdk.VelrarioSDK;
import com.velrario.jxsdk.R;
import com.velrario.jxsdk.controller.PermissionController;
import com.velrario.jxsdk.utils.MyLogger;

/**
 * @desc: 权限提示
 *
 */
public class PermissionFragment extends Fragment implements View.OnClickListener {
    /**
     * Read once when the class loads, so VelrarioSDK.ins().permission must already be set before
     * this fragment is first used.
     */
    private static PermissionController controller = VelrarioSDK.ins().permission;
    private View view;

    /**
     * param1 is ignored; every call returns a new fragment with no arguments bundle.
     */
    public static PermissionFragment newInstance(String param1) {
        return new PermissionFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyLogger.i("permission fragment creted !");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Wrapping the activity in the CustomDialog theme and cloning the inflater with it makes
        // the layout inflate under that theme instead of the activity's own.
        ContextThemeWrapper ctp = new ContextThemeWrapper(getActivity(), R.style.CustomDialog);
        LayoutInflater localInflater = inflater.cloneInContext(ctp);
        view = localInflater.inflate(R.layout.fragment_permission, container, false);

        TextView permiContent = view.findViewById(R.id.txt_permi_content);
        // The template gets empty strings as its first two format arguments and the sdcard intro
        // text as its third.
        String permiSDcard = String.format(getResources().getString(R.string.permission_intro),
                "", "", getResources().getString(R.string.permission_intro_sdcard));
        permiContent.setText(permiSDcard);

        ImageButton confirmBtn = view.findViewById(R.id.btn_permi_confirm);
        confirmBtn.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // 申请全部权限并关闭提示
        if (v.getId() == R.id.btn_permi_confirm) {
            // Permissions are requested before the prompt is cleared, so the controller starts its
            // request while the fragment is still attached.
            controller.applyAllPermissionAndDo();
            FragmentManager.getIns().clearFragment();
        }
    }


}
