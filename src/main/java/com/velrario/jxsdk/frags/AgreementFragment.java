package com.velrario.jxsdk.frags;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrario.jxsdk.VelrarioSDK;
import com.velrario.jxsdk.R;
import com.velrario.jxsdk.controller.AgreementController;
import com.velrario.jxsdk.controller.Step;

/**
 * @desc: 隐私协议
 *
 */
public class AgreementFragment extends Fragment implements View.OnClickListener {

    /**
     * param1 ("1,null") is ignored.
     */
    public static AgreementFragment newInstance(String param1) {
        return new AgreementFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_agree, container, false);
        view.findViewById(R.id.btn_agree_confirm).setOnClickListener(this);
        view.findViewById(R.id.btn_agree_cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_agree_confirm) {
            // 控制器在 initActivity 注册到步骤表，点击时再取
            AgreementController controller =
                    (AgreementController) VelrarioSDK.ins().step.stepMap.get(Step.STEP_AGREEMENT);
            controller.userAgreeHandler();
        } else if (v.getId() == R.id.btn_agree_cancel) {
            VelrarioSDK.ins().reqExit();
        }
    }
}
