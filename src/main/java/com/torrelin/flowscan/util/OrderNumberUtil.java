package com.torrelin.flowscan.util;

import org.json.JSONObject;

public class OrderNumberUtil {

    /**
     * The order number of an order answer, or null when it names none.
     */
    public static String getOrderNuber(JSONObject response) {
        return response.optString("orderNumber", null);
    }
}
