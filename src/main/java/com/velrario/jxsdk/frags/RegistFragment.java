package com.velrario.jxsdk.frags;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.velrario.jxsdk.VelrarioSDK;
import com.velrario.jxsdk.R;
import com.velrario.jxsdk.controller.VelrarioLoginController;
import com.velrario.jxsdk.controller.VelrarioLoginManager;

/**
 * @desc: 注册（含实名信息）
 *
 */
public class RegistFragment extends Fragment implements View.OnClickListener {
    private static VelrarioLoginController controller = VelrarioSDK.ins().loginController;
    private View view;

    public static RegistFragment newInstance(String param1) {
        return new RegistFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_regist, container, false);
        view.findViewById(R.id.reg_regist_btn).setOnClickListener(this);
        view.findViewById(R.id.reg_backLogin_txt).setOnClickListener(this);
        return view;
    }

    private String text(int id) {
        return ((EditText) view.findViewById(id)).getText().toString().trim();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.reg_regist_btn) {
            String account = text(R.id.reg_name_ipt);
            String password = text(R.id.reg_pw_ipt);
            String repeat = text(R.id.reg_repeat_ipt);
            String cname = text(R.id.reg_realName_ipt);
            String cid = text(R.id.reg_realNum_ipt);
            if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password) || TextUtils.isEmpty(repeat)
                    || TextUtils.isEmpty(cname) || TextUtils.isEmpty(cid)) {
                VelrarioSDK.ins().showTips("请填写完整的注册信息");
                return;
            }
            if (!password.equals(repeat)) {
                VelrarioSDK.ins().showTips("两次输入的密码不一致");
                return;
            }
            VelrarioLoginManager.setAgreeState(((CheckBox) view.findViewById(R.id.reg_Agree_cb)).isChecked());
            Bundle info = new Bundle();
            info.putString("account", account);
            info.putString("password", password);
            info.putString("cname", cname);
            info.putString("cid", cid);
            VelrarioLoginManager.regist(info, getActivity());
        } else if (v.getId() == R.id.reg_backLogin_txt) {
            controller.toLogin();
        }
    }
}
