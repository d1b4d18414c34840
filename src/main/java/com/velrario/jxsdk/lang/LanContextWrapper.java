/*
 * Picks the app locale from a language number stored in JxSharedPreference under the package name
 * plus "_language", falling back to the SDK's default locale id. It then returns a context whose
 * resources use that locale. The number is matched against the LangType codes, and 0 means follow
 * the system language. In that case the detected code is written back to preferences, so later
 * calls take a named case. The chosen code is also stored in VelrarioSDK.ins().curLangTag.
 * getCountry reads the country of the first locale in the application resources' configuration.
 */
package com.velrario.jxsdk.lang;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;

import com.velrario.jxsdk.VelrarioSDK;
import com.velrario.jxsdk.utils.JxSharedPreference;
import com.velrario.jxsdk.utils.MyLogger;

import java.util.Locale;

/**
 * @desc: 多语言类
 */
public class LanContextWrapper extends ContextWrapper {

    public LanContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context) {
        //load language type
        String key = VelrarioSDK.ins().getPackageName() + "_language";
        String lan = JxSharedPreference.get(key);
        int lanType = VelrarioSDK.ins().getDefaultLocaleId();
        if (lan != null) {
            // Integer.valueOf throws NumberFormatException if the stored text is not a whole
            // number, and nothing here catches it.
            lanType = Integer.valueOf(lan);
        }
        MyLogger.i("wrap " + lan + " lang:" + lanType);
        // These defaults apply when lanType matches no named case; the default branch sets the
        // same pair.
        int langTag = LangType.CH;
        Locale locale = Locale.SIMPLIFIED_CHINESE;
        switch (lanType) {
            case LangType.EN:
                langTag = LangType.EN;
                locale = Locale.ENGLISH;
                break;
            case LangType.HK:
                langTag = LangType.HK;
                locale = Locale.TRADITIONAL_CHINESE;
                break;
            case LangType.KR:
                langTag = LangType.KR;
                locale = Locale.KOREA;
                break;
            case LangType.VN:
                langTag = LangType.VN;
                locale = new Locale("vi");
                break;
            case LangType.TH:
                langTag = LangType.TH;
                locale = new Locale("th");
                break;
            // Detection from the system locale: a language containing "en" gives EN and ENGLISH,
            // "zh" gives HK or CH depending on the country, and anything else, or an empty
            // language, gives CH.
            case 0: {
                // 根据系统语言选择语言类型
                String language = Locale.getDefault().getLanguage();
                if (TextUtils.isEmpty(language)) {
                    langTag = LangType.CH;
                    locale = Locale.CHINESE;
                } else if (language.contains("en")) {
                    langTag = LangType.EN;
                    locale = Locale.ENGLISH;
                } else if (language.startsWith("zh")) {
                    String country = Locale.getDefault().getDisplayCountry();
                    // getDisplayCountry returns the country name in the default locale's language,
                    // so these two names match only when it renders them in Traditional Chinese.
                    if (country.equals("香港特別行政區") || country.equals("台灣")) {
                        langTag = LangType.HK;
                        locale = Locale.TRADITIONAL_CHINESE;
                    } else {
                        langTag = LangType.CH;
                        locale = Locale.SIMPLIFIED_CHINESE;
                    }
                } else {
                    langTag = LangType.CH;
                    locale = Locale.CHINESE;
                }
                // Saving the detected code means the next wrap call takes its named case instead
                // of detecting again.
                JxSharedPreference.set(key, String.valueOf(langTag));
            }
            break;
            case LangType.CH:
            default:
                langTag = LangType.CH;
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
        }
        Context ctx = getLanContext(context, locale);
        // The tag is set only after the new context is built, and it always equals the case that
        // produced the locale.
        VelrarioSDK.ins().curLangTag = langTag;
        return new ContextWrapper(ctx);
    }

    private static Context getLanContext(Context context, Locale locale) {
        Context newContext;
        // setLocale and setLocales are applied to the configuration object returned by the
        // application resources, and createConfigurationContext is then built from it.
        Configuration configuration = context.getApplicationContext().getResources().getConfiguration();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(locale);
            LocaleList localeList = new LocaleList(locale);
            // On API 24 and above, the process-wide default LocaleList is also replaced with a
            // list holding only the chosen locale.
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
            newContext = context.createConfigurationContext(configuration);
        } else {
            configuration.setLocale(locale);
            newContext = context.createConfigurationContext(configuration);
        }
        return newContext;
    }

    /**
     * The country code can be empty when the first locale has no country part; Locale.ENGLISH, for
     * example, yields "".
     */
    public static String getCountry(Context context) {
        Resources resources = context.getApplicationContext().getResources();
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = resources.getConfiguration().getLocales().get(0);
        } else {
            locale = resources.getConfiguration().locale;
        }
        return locale.getCountry();
    }
}
