/*
 * Wraps one shared Jackson ObjectMapper, configured at class load, that accepts single-quoted JSON
 * and ignores unknown properties. Its methods log failures and return null or an empty string
 * instead of throwing.
 */
package com.taobao.kmonitor.tool;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.taobao.kmonitor.common.ToolUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * json格式的工具包
 */
public class JsonUtil {

    private static final Logger logger = LoggerFactory.getLogger(JsonUtil.class);

    private static ObjectMapper mapper;

    static {
        init();
    }

    /**
     * Calling init again replaces the shared mapper with a freshly configured one.
     */
    public static void init() {
        mapper = new ObjectMapper();
        // 允许使用单引号
        mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
        // 忽略json字符串中不识别的属性
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public static Object toObject(String json, Class<?> clazz) {
        return toObject(json, clazz, false);
    }

    /**
     * JSON字符串转对象
     */
    public static Object toObject(String json, Class<?> clazz, boolean force) {
        Object obj = null;
        try {
            // With force, the text is first parsed into a tree and written back out as standard
            // double-quoted JSON before being bound to clazz.
            if(force) {
                JsonNode node = mapper.readValue(json, JsonNode.class);
                json = node.toString();
            }
            obj = mapper.readValue(json, clazz);
        } catch (Exception e) {
            logger.error(ToolUtils.throwableToString(e));
        }
        return obj;
    }

    public static String toString(Object obj) {
        // An empty string is returned when serialization fails.
        String res = "";
        try {
            res = mapper.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            logger.error(ToolUtils.throwableToString(e));
        }
        return res;
    }
}
