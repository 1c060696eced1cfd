package com.alibaba.itu.tala.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.itu.tala.model.Task;
import com.alibaba.itu.tala.util.HttpUtil;
import com.alibaba.itu.tala.util.TalaLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Every call is an HTTP POST to TALA_URL plus an action name. The default host is reached over
 * HTTPS, so the login password does not cross the network in plain text.
 */
public class AoneTaskService {
    private static final String TALA_URL = System.getProperty("tala.server.url", "https://review.example/tala/");
    private static final String SUBMIT_REVIEW_RESULT_ACTION = "task!submitReviewResult.action";
    private static final String LOGIN_ACTION = "task!login.action";
    private static TalaLogger log = TalaLogger.getLogger();

    public static boolean submitReviewResult(String taskId, String projectId, String reviewer,
            Task.StatusType reviewResult) {
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("taskId", taskId);
        param.put("projectId", projectId);
        param.put("reviewer", reviewer);
        param.put("result", reviewResult.getStatus());
        String response = null;
        try {
            response = HttpUtil.sendSimplePostRequest(TALA_URL + SUBMIT_REVIEW_RESULT_ACTION, param);
        } catch (Exception e) {
            log.error("submitReviewResult has error", e);
        }
        // Succeeds only when the JSON reply's "status" equals "success". A failed request leaves
        // response null, so the result is false.
        return "success".equals(getStatus(response));
    }

    /**
     * Returns the "status" field as text, or null when there is no response, the response is not a
     * JSON object (an error page, an empty body) or it has no such field.
     */
    private static String getStatus(String response) {
        if (response != null) {
            try {
                JSONObject result = JSON.parseObject(response);
                Object status = result != null ? result.get("status") : null;

                return status != null ? status.toString() : null;
            } catch (Exception e) {
                log.error("the response is not a JSON object: " + response, e);
                return null;
            }
        } else {
            return null;
        }

    }

    /**
     * Same contract as submitReviewResult: true only on a "success" status.
     */
    public static boolean loginAone(String userId, String password) {
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("userId", userId);
        param.put("password", password);
        String response = null;
        try {
            response = HttpUtil.sendSimplePostRequest(TALA_URL + LOGIN_ACTION, param);
        } catch (Exception e) {
            log.error("submitReviewResult has error", e);
        }
        return "success".equals(getStatus(response));
    }

}
