// Stand-in for the QuickSDK channel SDK (not available here): order info; keeps what is set for logging.
package com.quicksdk.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Only cpOrderID can be read back, for Payment's failure answer; the other values only feed
 * toString.
 */
public class OrderInfo {
    private final Map<String, Object> f = new LinkedHashMap<>();

    public void setCpOrderID(String v) { f.put("cpOrderID", v); }

    public String getCpOrderID() { return (String) f.get("cpOrderID"); }

    public void setGoodsName(String v) { f.put("goodsName", v); }

    public void setGoodsID(String v) { f.put("goodsID", v); }

    public void setGoodsDesc(String v) { f.put("goodsDesc", v); }

    public void setCallbackUrl(String v) { f.put("callbackUrl", v); }

    public void setExtrasParams(String v) { f.put("extrasParams", v); }

    public void setCount(int v) { f.put("count", v); }

    public void setAmount(float v) { f.put("amount", v); }

    public void setPrice(float v) { f.put("price", v); }

    @Override
    public String toString() {
        return "OrderInfo" + f;
    }
}
