/*
 * Builds report parameters from cached push-message JSON and sends them through the SDK's request
 * helpers. The cache-driven method reads a map of location scope IDs to message JSON strings and
 * turns each message into a work entry, using the same rules as the single-message builder. It
 * then hands both lists to the show-failure reporter, which resends once on error. Other methods
 * fetch and store a remote configuration behind a Boolean callback, upload location info, append a
 * message to a per-key list, and compute a rounded distance.
 */
package com.mob.pushsdk.a;

import android.text.TextUtils;

import com.mob.pushsdk.MobPushCallback;
import com.mob.pushsdk.f.e.e_2;
import com.mob.pushsdk.f.e.f_2;
import com.mob.pushsdk.h.c_2;
import com.mob.pushsdk.j.d_2;
import com.mob.pushsdk.j.k_2;
import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.ResHelper;

import format.MessageFormatter;

import text.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class b {

    /**
     * Shared parser that turns each stored message string into a HashMap.
     */
    private static Hashon a = new Hashon();

    // 按 locationScopId 汇总缓存的消息并上报展示失败
    public static void a(String errorMsg) {
        try {
            Map<String, List<String>> map = com.mob.pushsdk.a.a.b.c();
            if (d_2.a(map)) return;
            List<Map<String, Object>> locationParams = new ArrayList<>();
            List<Map<String, Object>> workParams = new ArrayList<>();
            long time = System.currentTimeMillis();
            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                Map<String, Object> geoMap = new HashMap<>();
                geoMap.put("locationScopId", entry.getKey());
                List<String> value = entry.getValue();
                if (!d_2.a(value)) {
                    List<String> workIdList = new ArrayList<>();
                    for (String v : value) {
                        HashMap<String, Object> msgMap = a.fromJson(v);
                        if (d_2.a(msgMap)) continue;
                        Map<String, Object> params = new HashMap<>();
                        String messageId = ResHelper.forceCast(msgMap.get("messageId"), "");
                        if (!TextUtils.isEmpty(messageId)) {
                            workIdList.add(messageId);
                            params.put("workId", messageId);
                            params.put("eventTime", time);
                            HashMap<String, Object> extrasMap = ResHelper.forceCast(msgMap.get("serviceTempExtras"), null);
                            if (!d_2.a(extrasMap)) {
                                params.put("traceExtras", extrasMap);
                            }
                            boolean isInApp = ResHelper.forceCast(msgMap.get("showInApp"), Boolean.FALSE);
                            // Subtype precedence: a "style" key gives 2 regardless of showInApp,
                            // otherwise showInApp true gives 3, else 1; for example, a message
                            // with both style and showInApp true yields 2.
                            params.put("msgSubtype", msgMap.containsKey("style") ? 2 : isInApp ? 3 : 1);
                            workParams.add(params);
                        }
                    }
                    if (!d_2.a(workIdList)) {
                        geoMap.put("workids", workIdList);
                    }
                    locationParams.add(geoMap);
                }
            }
            if (!d_2.a(locationParams) || !d_2.a(workParams)) {
                // 上报展示失败
                a(errorMsg, locationParams, workParams);
            }
        } catch (Throwable t) {
            com.mob.pushsdk.f.d.b.a().a(t);
        }
    }

    // 由消息 JSON 构建工单上报参数
    public static Map<String, Object> a(String messageInfo, long showTime) {
        try {
            HashMap<String, Object> msgMap = a.fromJson(messageInfo);
            if (d_2.a(msgMap)) return null;
            Map<String, Object> params = new HashMap<>();
            String messageId = ResHelper.forceCast(msgMap.get("messageId"), "");
            if (!TextUtils.isEmpty(messageId)) {
                params.put("workId", messageId);
                params.put("eventTime", showTime);
                HashMap<String, Object> extrasMap = ResHelper.forceCast(msgMap.get("serviceTempExtras"), null);
                if (!d_2.a(extrasMap)) {
                    params.put("traceExtras", extrasMap);
                }
                boolean isInApp = ResHelper.forceCast(msgMap.get("showInApp"), Boolean.FALSE);
                params.put("msgSubtype", msgMap.containsKey("style") ? 2 : isInApp ? 3 : 1);
                return params;
            }
        } catch (Throwable t) {
            com.mob.pushsdk.f.d.b.a().a(t);
        }
        return null;
    }

    // Haversine 距离（米），角度先换算为半角弧度
    public static double a(double longitudeA, double latitudeA, double longitudeB, double latitudeB) {
        // Each degree value is multiplied by the same factor, so halfLatitude is half the latitude
        // in radians; doubling it again at the cosine calls recovers the full angle.
        double halfLatitudeA = latitudeA * 0.008726646259971648;
        double halfLatitudeB = latitudeB * 0.008726646259971648;
        double latitudeTerm = Math.pow(Math.sin(halfLatitudeA - halfLatitudeB), 2.0);
        double cosLatitudeA = Math.cos(halfLatitudeA * 2.0);
        double cosProduct = Math.cos(halfLatitudeB * 2.0) * cosLatitudeA;
        double longitudeTerm = Math.pow(Math.sin((longitudeA - longitudeB) * 0.008726646259971648), 2.0);
        // The arcsine result is scaled by a fixed constant and then rounded to four decimals:
        // 123.456789 becomes 1234567.89, rounds to 1234568 and returns 123.4568.
        double distance = Math.asin(Math.sqrt(longitudeTerm * cosProduct + latitudeTerm)) * 1.2756274E07;
        distance = Math.round(distance * 10000.0) / 10000.0;
        return distance;
    }

    // 上报展示失败
    public static void a(final String errorMsg, final List<Map<String, Object>> locationInfos, final List<Map<String, Object>> workExtras) {
        f_2.a(new f_2.a_2() {
            @Override
            public void a() {
                final HashMap<String, Object> params = new HashMap<String, Object>();
                StringHelper.putEntries(2, params, "triggerType", 1, "retryNum");
                params.put("type", 11);
                params.put("msg", "Show Fail:" + errorMsg);
                params.put("locationInfos", locationInfos);
                params.put("workExtras", workExtras);
                params.put("channel", "mobpush");
                // On failure the same params map is resent once with retryNum set to 2 and a null
                // callback, so this code makes no further retry.
                c_2.a().a(params, new com.mob.pushsdk.f.e.b() {
                    @Override
                    public void a(int i, Throwable throwable) {
                        // 重试
                        params.put("retryNum", 2);
                        c_2.a().a(params, null);
                    }
                });
            }
        });
    }

    /**
     * The callback gets true after any success result, even when the cast or the store throws,
     * because it runs in finally. It gets false from the error callback or when scheduling itself
     * throws. A result that is not a HashMap fails the cast, is logged, and still reports true.
     */
    public static void a(final MobPushCallback<Boolean> callback) {
        try {
            f_2.a(new f_2.a_2() {
                @Override
                public void a() {
                    e_2.f(new com.mob.pushsdk.f.e.b() {
                        @Override
                        public void a(Object o) {
                            super.a(o);
                            // This log does not return early; the cast, the store and the callback
                            // below still run.
                            if (k_2.a(o)) {
                                com.mob.pushsdk.f.d.b.a().a("gf conf null");
                            }
                            try {
                                HashMap<String, Object> map = (HashMap) o;
                                if (!d_2.a(map)) {
                                    Hashon hashon = new Hashon();
                                    com.mob.pushsdk.a.a.b.a(hashon.fromObject(map));
                                }
                            } catch (Throwable t) {
                                com.mob.pushsdk.f.d.b.a().a(t);
                            } finally {
                                if (k_2.b(callback)) {
                                    callback.onCallback(true);
                                }
                            }
                        }

                        @Override
                        public void a(int i, Throwable throwable) {
                            super.a(i, throwable);
                            if (k_2.b(callback)) {
                                callback.onCallback(false);
                            }
                        }
                    });
                }
            });
        } catch (Throwable t) {
            com.mob.pushsdk.f.d.b.a().c(t);
            if (k_2.b(callback)) {
                callback.onCallback(false);
            }
        }
    }

    /**
     * Uploads location infos only when the list passes the d_2.a check; the server result and
     * error code are only logged, and the caller gets nothing back.
     */
    public static void a(List<Map<String, Object>> locationInfos) {
        try {
            if (!d_2.a(locationInfos)) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("locationInfos", locationInfos);
                e_2.d(params, new com.mob.pushsdk.f.e.b() {
                    @Override
                    public void a(Object o) {
                        super.a(o);
                        com.mob.pushsdk.f.d.b.a().a("onResultOk:" + o, new Object[0]);
                    }

                    @Override
                    public void a(int i, Throwable throwable) {
                        super.a(i, throwable);
                        com.mob.pushsdk.f.d.b.a().a(MessageFormatter.append(i, "onResultError code:"), new Object[0]);
                    }
                });
            }
        } catch (Throwable t) {
            com.mob.pushsdk.f.d.b.a().c(t);
        }
    }

    /**
     * Appends messageInfo under key and returns the map, which the caller must use: when the given
     * map fails the d_2.a check a new HashMap replaces it. An existing list that passes the check
     * is appended to in place, so the caller's map changes too; duplicate strings are appended
     * again, not merged.
     */
    public static Map<String, List<String>> a(String key, String messageInfo, Map<String, List<String>> map) {
        try {
            List<String> idList = new ArrayList<>();
            if (!d_2.a(map)) {
                List<String> list = map.get(key);
                if (!d_2.a(list)) {
                    idList = list;
                }
            } else {
                map = new HashMap<>();
            }
            idList.add(messageInfo);
            map.put(key, idList);
            return map;
        } catch (Throwable t) {
            com.mob.pushsdk.f.d.b.a().a(t);
        }
        return map;
    }
}
