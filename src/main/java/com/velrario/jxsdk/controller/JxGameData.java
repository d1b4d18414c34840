/*
 * Keeps one shared instance holding three Bundles of game-side data; setHero fills the hero Bundle
 * from a JSON object and stores every top-level value in its string form.
 */
package com.velrario.jxsdk.controller;

import android.os.Bundle;

import com.velrario.jxsdk.VelrarioSDK;

import java.util.Iterator;

import org.json.JSONObject;

public class JxGameData {
    private static JxGameData _ins;
    public Bundle account;
    public Bundle hero;
    public Bundle misc;

    public static JxGameData getIns() {
        if (_ins == null) {
            _ins = new JxGameData();
        }
        return _ins;
    }

    public JxGameData() {
        this.account = new Bundle();
        this.hero = new Bundle();
        this.misc = new Bundle();
    }
    public void setHeroProperty(String key ,String value){
        hero.putString(key, value);
    }
    /**
     * An empty string swaps in a fresh Bundle. Otherwise keys merge into the existing Bundle, so
     * old keys survive, and {"lv":5} stores "5". A null argument throws at isEmpty, before the
     * try.
     */
    public void setHero(String roleJSON){
        if(roleJSON.isEmpty()){
            hero = new Bundle();
            return;
        }
        try {
            JSONObject jo = new JSONObject(roleJSON);
            Iterator<String> keys = jo.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                setHeroProperty(key, jo.get(key).toString());
            }
        }catch (Exception ex){
            VelrarioSDK.ins().showTipsLong("解析游戏数据格式错了");
        }
    }
}
