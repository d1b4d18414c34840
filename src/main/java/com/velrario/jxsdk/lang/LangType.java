/*
 * Integer codes for the supported languages, used as stored language numbers and as curLangTag,
 * plus five display names.
 */
package com.velrario.jxsdk.lang;

/**
 * @desc: 语言类型配置
 *
 */
public class LangType {
    public final static int CH = 1;
    public final static int HK = 2;
    public final static int EN = 3;
    public final static int KR = 4;
    public final static int VN = 5; //越南
    public final static int TH = 6; //泰国

    public static final String[] langs = {"简体中文", "繁体中文", "English", "한국어", "Tiếng Việt"};
}
