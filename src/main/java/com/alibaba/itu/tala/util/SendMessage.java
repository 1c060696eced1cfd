package com.alibaba.itu.tala.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 发送旺旺(WW)消息
 */
public class SendMessage {
    private static final String TALA_URL = System.getProperty("tala.server.url", "https://review.example/tala/");
    private static final String SEND_MESSAGE_ACTION = "ww!sendMessage.action";
    private static TalaLogger log = TalaLogger.getLogger();

    /**
     * Sends the message to each receiver in turn through the WW message service. Blank receivers
     * are skipped; a receiver that cannot be reached or is not answered with a "success" status is
     * logged and not counted.
     *
     * @return how many receivers the message was sent to
     */
    public static int sendWwMessage(String[] receivers, String message) {
        int sent = 0;
        if (receivers == null) {
            return sent;
        }
        for (String receiver : receivers) {
            if (StringUtil.isEmpty(receiver)) {
                continue;
            }
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("receiver", receiver.trim());
            param.put("message", message);
            try {
                String response = HttpUtil.sendSimplePostRequest(TALA_URL + SEND_MESSAGE_ACTION, param);
                JSONObject result = JSON.parseObject(response);
                if (result != null && "success".equals(result.getString("status"))) {
                    sent++;
                } else {
                    log.warning(new StringBuilder("send ww message to ").append(receiver.trim())
                            .append(" failed: ").append(response).toString());
                }
            } catch (Exception e) {
                log.error(new StringBuilder("send ww message to ").append(receiver.trim())
                        .append(" has error").toString(), e);
            }
        }
        return sent;
    }
}
