// Stand-in for the UMS payment app entry point (not vendor code): simulates the payment app of a
// UMS terminal, which approves payments, keeps them in an in-memory ledger by extOrderNo, and
// answers transaction queries from that ledger. Each payment/query writes a "UMS pay" line.
package com.ums;

import android.content.Context;

import com.ums.anypay.service.IOnTransEndListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import standin.Terminal;

public final class AppHelper {
    public static final String PAY_WITH_PIN = "凭密消费";
    public static final String PAY_BY_SCAN = "扫码消费";
    public static final String QUERY = "交易明细";
    public static final String SIGN_IN = "签到";

    /** resultCode values. */
    public static final int RESULT_OK = 0;
    public static final int RESULT_NOT_INSTALLED = -1;
    public static final int RESULT_UNSUPPORTED = -2;

    private static final String TAG = "UMS pay";
    /** Approved payments (their transData) by extOrderNo. */
    private static final Map<String, JSONObject> LEDGER = new HashMap<String, JSONObject>();
    private static int trace;

    private AppHelper() {
    }

    /**
     * Runs transaction transName of the payment app and calls listener.onEnd at once on this
     * thread. resultCode 0 means the app handled the call; then transData.resCode "00" means
     * approved / found. Refusals: "30" no extOrderNo, "13" amt not above 0, "94" extOrderNo
     * already paid, "25" (query) no such order.
     */
    public static void callTrans(Context context, String appName, String transName, JSONObject transData,
                                 IOnTransEndListener listener) {
        // context and appName are ignored here, unlike the real helper, which starts the named
        // payment app through the context.
        JSONObject request = transData != null ? transData : new JSONObject();
        String reply;
        try {
            reply = handle(transName, request).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (listener != null) {
            listener.onEnd(reply);
        }
    }

    private static JSONObject handle(String transName, JSONObject request) throws JSONException {
        if (!Terminal.is("upos")) {
            return result(RESULT_NOT_INSTALLED, "UMS支付应用未安装 (payment app not installed)", null);
        }
        if (PAY_WITH_PIN.equals(transName) || PAY_BY_SCAN.equals(transName)) {
            JSONObject data = pay(transName, request);
            return result(RESULT_OK, data.getString("resDesc"), data);
        }
        if (QUERY.equals(transName)) {
            JSONObject data = query(request);
            return result(RESULT_OK, data.getString("resDesc"), data);
        }
        if (SIGN_IN.equals(transName)) {
            return result(RESULT_OK, "签到成功", null);
        }
        return result(RESULT_UNSUPPORTED, "unsupported transName: " + transName, null);
    }

    private static synchronized JSONObject pay(String transName, JSONObject request) throws JSONException {
        String order = request.isNull("extOrderNo") ? "" : request.getString("extOrderNo");
        Object amt = request.isNull("amt") ? null : request.get("amt");
        long fen = request.optLong("amt", 0);
        JSONObject data = new JSONObject();
        data.put("extOrderNo", order);
        data.put("amt", amt);
        String outcome;
        if (order.trim().isEmpty()) {
            outcome = refuse(data, "30", "订单号缺失");
        } else if (fen <= 0) {
            outcome = refuse(data, "13", "金额无效");
        } else if (LEDGER.containsKey(order)) {
            outcome = refuse(data, "94", "重复交易");
        } else {
            trace++;
            data.put("resCode", "00");
            data.put("resDesc", "交易成功");
            data.put("traceNo", String.format("%06d", trace));
            data.put("refNo", String.format("%012d", trace));
            LEDGER.put(order, new JSONObject(data.toString()));
            outcome = "approved traceNo=" + data.getString("traceNo");
        }
        Terminal.out(TAG, transName + " extOrderNo=" + order + " amt=" + amt + " " + outcome);
        return data;
    }

    private static synchronized JSONObject query(JSONObject request) throws JSONException {
        String order = request.isNull("extOrderNo") ? "" : request.getString("extOrderNo");
        JSONObject paid = LEDGER.get(order);
        if (paid != null) {
            Terminal.out(TAG, QUERY + " extOrderNo=" + order + " found amt=" + paid.opt("amt")
                    + " traceNo=" + paid.optString("traceNo"));
            return new JSONObject(paid.toString());
        }
        JSONObject data = new JSONObject();
        data.put("extOrderNo", order);
        refuse(data, "25", "交易不存在");
        Terminal.out(TAG, QUERY + " extOrderNo=" + order + " not found");
        return data;
    }

    private static String refuse(JSONObject data, String resCode, String resDesc) throws JSONException {
        data.put("resCode", resCode);
        data.put("resDesc", resDesc);
        return "refused " + resCode + " " + resDesc;
    }

    private static JSONObject result(int code, String msg, JSONObject transData) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("resultCode", code);
        result.put("resultMsg", msg);
        result.put("transData", transData != null ? transData : new JSONObject());
        return result;
    }
}
