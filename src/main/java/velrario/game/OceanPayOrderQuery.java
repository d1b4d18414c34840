/*
 * After a payment, polls an order-query web API on a background thread and, once the order comes
 * back paid, reports a purchase event through `ConvertReportHelper.onEventPurchase`.
 * `startAfterPaySuccess` starts a loop tagged with a new generation number. A later start or
 * `cancel` bumps `sGen`, and the older loop exits at its next check. `sReported` collects the
 * query order number and the response's `orderNo` and `productOrderNo`, which keeps one payment
 * from being reported twice in this process. Every step is written to logcat and to
 * `OceanPayFileLog`.
 */
package velrario.game;

import android.util.Log;

import com.bytedance.ads.convert.event.ConvertReportHelper;
import com.quickgamesdk.constant.Constant;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public final class OceanPayOrderQuery {

    private static final String TAG = "OceanPay";
    /**
     * Attempts are counted from 1. The loop sleeps between attempts but not after the last, so
     * sleeping adds at most 2 × 3000 ms = 6 s on top of the request times.
     */
    private static final int MAX_ATTEMPTS = 3;
    private static final long SLEEP_MS = 3000L;
    private static final String PATH = "/webapi/queryOrderByOrderNo";

    // Generation counter; bumping it stops any running query loop.
    public static volatile int sGen = 0;

    /**
     * Synchronized because the query thread and the callers of `startAfterPaySuccess` use it from
     * different threads. Entries are only ever added, so the set lasts for the whole process.
     */
    private static final Set<String> sReported =
            Collections.synchronizedSet(new HashSet<String>());

    private OceanPayOrderQuery() {
    }

    /**
     * The three log helpers do the same thing: an error-level logcat entry under two tags, plus
     * the file. The separate names only mark intent at the call sites.
     */
    private static void logInfo(String msg) {
        Log.e(TAG, msg);
        Log.e("OceanPayDetect", msg);
        OceanPayFileLog.append(msg);
    }

    private static void logWarn(String msg) {
        Log.e(TAG, msg);
        Log.e("OceanPayDetect", msg);
        OceanPayFileLog.append(msg);
    }

    private static void logError(String msg) {
        Log.e(TAG, msg);
        Log.e("OceanPayDetect", msg);
        OceanPayFileLog.append(msg);
    }

    /**
     * Does not interrupt the thread. A sleeping loop notices at its next attempt, up to 3 s later,
     * and a request already in flight still completes first.
     */
    public static void cancel(String reason) {
        sGen = sGen + 1;
        logInfo("STEP=cancelQuery reason=" + reason + " gen=" + sGen);
    }

    public static void startAfterPaySuccess(String orderNo) {
        if (orderNo == null || orderNo.length() == 0) {
            logWarn("STEP=skipQuery reason=empty_orderNo");
            return;
        }
        // Returns without touching `sGen`, so a loop already running for another order keeps
        // going.
        if (sReported.contains(orderNo)) {
            logWarn("STEP=skipQuery reason=already_reported orderNo=" + orderNo);
            return;
        }
        // Any older loop now sees `gen != sGen` and stops.
        final int gen = sGen + 1;
        sGen = gen;
        logInfo("STEP=startQuery orderNo=" + orderNo + " gen=" + gen + " path=" + PATH + " maxAttempts=" + MAX_ATTEMPTS + " sleepMs=" + SLEEP_MS);
        // The caller returns at once; all network work and reporting happen on this named thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runLoop(orderNo, gen);
            }
        }, "OceanPayOrderQuery").start();
    }

    private static void runLoop(String orderNo, int gen) {
        String base;
        try {
            // Read inside try so that a failure while loading `Constant` falls back to the fixed
            // host instead of killing the thread.
            base = Constant.HOST;
        } catch (Throwable e) {
            base = null;
        }
        logInfo("STEP=resolveHost Constant.HOST=" + base);
        if (base == null || base.length() == 0) {
            base = "http://order-api.example";
            logInfo("STEP=resolveHost fallback=" + base);
        }
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        String url = base + PATH;
        logInfo("STEP=queryReady url=" + url + " orderNo=" + orderNo + " gen=" + gen);

        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            // Checked at the start of every attempt; this is where `cancel` or a newer start takes
            // effect.
            if (gen != sGen) {
                logInfo("STEP=stopQuery reason=cancelled attempt=" + attempt + " gen=" + gen + " sGen=" + sGen);
                return;
            }
            // Also catches a report made in the meantime under this number from a response handled
            // elsewhere.
            if (sReported.contains(orderNo)) {
                logInfo("STEP=stopQuery reason=already_reported mid-loop orderNo=" + orderNo);
                return;
            }
            try {
                JSONObject root = queryOnce(url, orderNo, attempt);
                logInfo("STEP=queryResp attempt=" + attempt + "/" + MAX_ATTEMPTS + " body=" + root);
                if (root == null) {
                    logInfo("STEP=decision WAIT reason=null_body attempt=" + attempt);
                } else if (!isStatusOk(root)) {
                    logInfo("STEP=decision WAIT status=false message=" + root.optString("message", "") + " attempt=" + attempt);
                } else {
                    JSONObject data = extractData(root);
                    if (data == null) {
                        logInfo("STEP=decision WAIT reason=empty_data attempt=" + attempt);
                    } else {
                        // Only `isSuccess` decides whether to report. `payStatus` and
                        // `asyncStatus` are only logged, with -1 marking a missing field.
                        boolean isSuccess = data.optBoolean("isSuccess", false);
                        int payStatus = data.optInt("payStatus", -1);
                        int asyncStatus = data.optInt("asyncStatus", -1);
                        String contentType = data.optString("contentType", "");
                        String contentName = data.optString("contentName", "");
                        String contentId = data.optString("contentId", "");
                        int contentNumber = data.optInt("contentNumber", 0);
                        String paymentChannel = data.optString("paymentChannel", "");
                        String currency = data.optString("currency", "");
                        // `opt` with `String.valueOf` logs a missing value as "null" and shows
                        // numbers or strings as they were sent.
                        String currencyAmount = String.valueOf(data.opt("currencyAmount"));
                        String amount = data.optString("amount", "");
                        String dealAmount = data.optString("dealAmount", "");
                        String ttOpenId = data.optString("ttOpenId", "");
                        String dataOrderNo = data.optString("orderNo", "");
                        String dataProductOrderNo = data.optString("productOrderNo", "");
                        String payType = String.valueOf(data.opt("payType"));
                        logInfo("STEP=orderFields contentType=" + contentType + " contentName=" + contentName
                                + " contentId=" + contentId + " contentNumber=" + contentNumber
                                + " paymentChannel=" + paymentChannel + " currency=" + currency
                                + " isSuccess=" + isSuccess + " currencyAmount=" + currencyAmount
                                + " amount=" + amount + " dealAmount=" + dealAmount
                                + " payStatus=" + payStatus + " asyncStatus=" + asyncStatus
                                + " ttOpenId=" + ttOpenId + " orderNo=" + dataOrderNo
                                + " productOrderNo=" + dataProductOrderNo + " payType=" + payType);
                        if (isSuccess) {
                            logInfo("STEP=decision SUCCESS isSuccess=true payStatus=" + payStatus + " asyncStatus=" + asyncStatus + " attempt=" + attempt);
                            // Checked again because `cancel` may have arrived while the request
                            // was in flight.
                            if (gen != sGen) {
                                logInfo("STEP=abortReport reason=cancelled_before_report");
                                return;
                            }
                            reportFromData(data, orderNo);
                            return;
                        } else {
                            logInfo("STEP=decision NO_REPORT_YET isSuccess=false payStatus=" + payStatus + " attempt=" + attempt + "/" + MAX_ATTEMPTS);
                            // An unpaid order on the last attempt ends here with its own reason.
                            // The timeout message after the loop therefore covers only runs whose
                            // last attempt failed or was not ready.
                            if (attempt >= MAX_ATTEMPTS) {
                                logWarn("STEP=decision NO_REPORT reason=unpaid_after_3_tries orderNo=" + orderNo);
                                return;
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                // Any failure, such as a network error, an empty body or bad JSON, ends only this
                // attempt; the loop then sleeps and tries again.
                logError("STEP=queryError attempt=" + attempt + " error=" + e);
            }
            // No sleep after the final attempt.
            if (attempt >= MAX_ATTEMPTS) {
                break;
            }
            try {
                logInfo("STEP=sleepMs=" + SLEEP_MS + " before attempt=" + (attempt + 1));
                Thread.sleep(SLEEP_MS);
            } catch (InterruptedException e) {
                // An interrupt ends the loop without writing the final no-report line.
                return;
            }
        }
        logWarn("STEP=decision NO_REPORT reason=timeout_or_error orderNo=" + orderNo + " attempts=" + MAX_ATTEMPTS);
    }

    private static JSONObject queryOnce(String url, String orderNo, int attempt) throws Exception {
        // The order number is URL-encoded in UTF-8, so characters such as '&' or spaces cannot
        // break the query string.
        String q = url + "?orderNo=" + URLEncoder.encode(orderNo, "UTF-8");
        logInfo("STEP=httpGet attempt=" + attempt + " url=" + q);
        HttpURLConnection conn = (HttpURLConnection) new URL(q).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        int code = conn.getResponseCode();
        logInfo("STEP=httpCode attempt=" + attempt + " http=" + code);
        // For HTTP codes of 400 and above, the error stream is read so that a JSON error body is
        // still parsed and judged by `isStatusOk`. The code itself is only logged.
        InputStream in = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
        if (in == null) {
            conn.disconnect();
            throw new RuntimeException("HTTP " + code + " empty body");
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = br.readLine()) != null) {
                // Lines are joined without separators, which is harmless for JSON because newlines
                // there are only whitespace.
                sb.append(line);
            }
        } finally {
            // Closes the stream and disconnects even if reading fails; the null-stream path above
            // disconnects on its own.
            br.close();
            conn.disconnect();
        }
        String s = sb.toString();
        if (s == null || s.length() == 0) {
            throw new RuntimeException("HTTP " + code + " empty json");
        }
        return new JSONObject(s);
    }

    /**
     * Accepts a boolean true, or the text "true" in any case or "1", under either "status" or
     * "result". For example, with {"result":"1"} both `optBoolean` checks are false and "status"
     * yields "", but "result" yields "1", so the status is ok.
     */
    private static boolean isStatusOk(JSONObject root) {
        if (root.optBoolean("status", false)) return true;
        if (root.optBoolean("result", false)) return true;
        String value = root.optString("status", "");
        if ("true".equalsIgnoreCase(value) || "1".equals(value)) return true;
        value = root.optString("result", "");
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /**
     * Accepts "data" as a JSON object, or as a string holding JSON text that starts with '{'.
     * Anything else, such as an array, a number or malformed text, yields null, which the loop
     * treats as "not ready".
     */
    private static JSONObject extractData(JSONObject root) {
        JSONObject d = root.optJSONObject("data");
        if (d != null) return d;
        Object dataObj = root.opt("data");
        if (dataObj instanceof String) {
            String s = (String) dataObj;
            if (s.length() > 0 && s.charAt(0) == '{') {
                try {
                    return new JSONObject(s);
                } catch (Throwable ignore) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Skips null and empty keys, because missing response fields come back from `optString` as "".
     */
    private static void markReported(String... keys) {
        if (keys == null) return;
        for (int i = 0; i < keys.length; i++) {
            String k = keys[i];
            if (k == null || k.length() <= 0) continue;
            sReported.add(k);
        }
    }

    /**
     * True if any of the three numbers is already in the set; empty response numbers are never
     * looked up.
     */
    private static boolean alreadyReported(String queryOrderNo, JSONObject data) {
        if (queryOrderNo != null && sReported.contains(queryOrderNo)) {
            return true;
        }
        if (data == null) {
            return false;
        }
        String dataOrderNo = data.optString("orderNo", "");
        String prodNo = data.optString("productOrderNo", "");
        if (dataOrderNo != null && dataOrderNo.length() > 0 && sReported.contains(dataOrderNo)) {
            return true;
        }
        if (prodNo != null && prodNo.length() > 0 && sReported.contains(prodNo)) {
            return true;
        }
        return false;
    }

    private static void reportFromData(JSONObject data, String queryOrderNo) {
        try {
            if (alreadyReported(queryOrderNo, data)) {
                logWarn("STEP=decision SKIP_DUP already_reported queryOrderNo=" + queryOrderNo + " orderNo=" + data.optString("orderNo", "") + " productOrderNo=" + data.optString("productOrderNo", ""));
                return;
            }
            // `optString`'s default applies only when the key is absent, so the separate checks
            // also replace values that are present but empty.
            String contentType = data.optString("contentType", "gift");
            if (contentType == null || contentType.length() == 0) contentType = "gift";
            String contentName = data.optString("contentName", "goods");
            if (contentName == null || contentName.length() == 0) contentName = "goods";
            String contentId = data.optString("contentId", "goods_id");
            if (contentId == null || contentId.length() == 0) contentId = "goods_id";
            int contentNumber = data.optInt("contentNumber", 1);
            if (contentNumber <= 0) contentNumber = 1;
            String channel = data.optString("paymentChannel", "other");
            if (channel == null || channel.length() == 0) channel = "other";
            String currency = data.optString("currency", "¥");
            if (currency == null || currency.length() == 0) currency = "¥";
            // The amount comes from `currencyAmount`, then `dealAmount`, then `amount`; the first
            // positive value wins, and a parse failure keeps the previous value. It is then
            // rounded to whole units. For example, a missing `currencyAmount` with `dealAmount`
            // "6.5" gives 7, while 0.4 rounds to 0 and nothing is reported.
            double rawAmount = data.optDouble("currencyAmount", 0d);
            if (rawAmount <= 0) {
                try { rawAmount = Double.parseDouble(data.optString("dealAmount", "0")); } catch (Throwable ignore) {}
            }
            if (rawAmount <= 0) {
                try { rawAmount = Double.parseDouble(data.optString("amount", "0")); } catch (Throwable ignore) {}
            }
            int currencyAmount = (int) Math.round(rawAmount);
            if (currencyAmount <= 0) {
                logWarn("STEP=decision NO_REPORT reason=currencyAmount<=0 raw=" + data.opt("currencyAmount"));
                return;
            }
            String ttOpenId = data.optString("ttOpenId", "");
            if (ttOpenId == null) ttOpenId = "";
            // Marked before the SDK call, so if `onEventPurchase` throws, the order still counts
            // as reported and will not be reported again.
            markReported(queryOrderNo, data.optString("orderNo", ""), data.optString("productOrderNo", ""));
            logWarn("STEP=decision REPORT contentType=" + contentType + " contentName=" + contentName + " contentId=" + contentId + " contentNumber=" + contentNumber + " paymentChannel=" + channel + " currency=" + currency + " isSuccess=true currencyAmount=" + currencyAmount + " ttOpenId=" + ttOpenId + " orderNo=" + data.optString("orderNo", ""));
            ConvertReportHelper.onEventPurchase(contentType, contentName, contentId, contentNumber, channel, currency, true, currencyAmount, ttOpenId);
            logInfo("STEP=onEventPurchase_done amount=" + currencyAmount + " name=" + contentName + " id=" + contentId + " channel=" + channel + " via=webapiQueryOrder");
        } catch (Throwable e) {
            // Any failure here is only logged, so reporting errors never escape the query thread.
            logError("STEP=reportError error=" + e);
        }
    }
}
