package com.velrario.jxsdk.frags;

/**
 * 页面类名，FragmentManager 通过反射调用其 newInstance(String)
 */
public class FragmentClassName {
    public static final String AGREEMENT = "com.velrario.jxsdk.frags.AgreementFragment";
    // noble 平台暂用同一个协议页
    public static final String AGREEMENT_NOBLE = AGREEMENT;
    public static final String LOGIN = "com.velrario.jxsdk.frags.LoginFragment";
    public static final String REGIST = "com.velrario.jxsdk.frags.RegistFragment";
    public static final String PERMISSION = "com.velrario.jxsdk.frags.PermissionFragment";
}
