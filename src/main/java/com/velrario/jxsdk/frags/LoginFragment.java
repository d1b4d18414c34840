package com.velrario.jxsdk.frags;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.velrario.jxsdk.VelrarioSDK;
import com.velrario.jxsdk.R;
import com.velrario.jxsdk.controller.VelrarioLoginController;
import com.velrario.jxsdk.controller.VelrarioLoginManager;

/**
 * @desc: 登录
 *
 */
public class LoginFragment extends Fragment implements View.OnClickListener {
    private static VelrarioLoginController controller = VelrarioSDK.ins().loginController;
    private EditText nameIpt;
    private EditText pwIpt;

    public static LoginFragment newInstance(String param1) {
        return new LoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        nameIpt = view.findViewById(R.id.login_name_ipt);
        pwIpt = view.findViewById(R.id.login_pw_ipt);
        view.findViewById(R.id.login_signin_btn).setOnClickListener(this);
        view.findViewById(R.id.login_regist_txt).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login_signin_btn) {
            String account = nameIpt.getText().toString().trim();
            String password = pwIpt.getText().toString().trim();
            if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
                VelrarioSDK.ins().showTips("请输入帐号和密码");
                return;
            }
            Bundle info = new Bundle();
            info.putString("account", account);
            info.putString("password", password);
            VelrarioLoginManager.signIn(info, getActivity());
        } else if (v.getId() == R.id.login_regist_txt) {
            controller.toRegist();
        }
    }
}
