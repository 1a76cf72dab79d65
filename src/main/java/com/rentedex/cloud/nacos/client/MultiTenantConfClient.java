/*
 * Wraps a Nacos ConfigService to read, publish and watch per-tenant configuration items. Every
 * item is stored under one data id built from the application UUID and the context path, with the
 * item key used as the Nacos group. Server address, namespace and credentials come from the
 * ZooKeeper-backed defaults in RentedexZKClientUtil. Callers obtain the single shared instance
 * through getInstance before using any other method. Each method logs NacosException instead of
 * throwing it; only getInstance throws, when the ConfigService can't be created.
 */
package com.rentedex.cloud.nacos.client;

import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.config.listener.Listener;
import com.alibaba.nacos.api.exception.NacosException;
import com.rentedex.cloud.nacos.constant.NacosConstant;
import com.rentedex.cloud.nacos.entity.ResourceResponse;
import com.rentedex.cloud.nacos.util.RentedexZKClientUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.json.JSONUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;

public class MultiTenantConfClient {

    private static Log log = CtpLogFactory.getLog(MultiTenantConfClient.class);

    // 数据ID
    private static String NACOS_DATA_ID;

    // 请求NACOS超时时间
    private static final long NACOS_TIME_OUT = 5000L;

    private ConfigService configService;

    private String username;

    private String password;

    /**
     * Field initializers run before the constructor body, so the first of these calls triggers the
     * one-time ZooKeeper load that the username and password lookups then reuse from cache.
     */
    private String serverAddress  = RentedexZKClientUtil.getDefaultConfigProps().get(NacosConstant.NACOS_SERVER_ADDR);
    
    private String namespace = RentedexZKClientUtil.getDefaultConfigProps().get(NacosConstant.NACOS_NAMESPACE);

    /**
     * If createConfigService throws, the error is logged and rethrown, so no instance is left
     * without a configService.
     */
    private MultiTenantConfClient(String contextPath) {

        username = RentedexZKClientUtil.getDefaultConfigProps().get(NacosConstant.NACOS_USERNAME);
        password = RentedexZKClientUtil.getDefaultConfigProps().get(NacosConstant.NACOS_PASSWORD);

        Properties properties = new Properties();
        properties.put("username", StringUtils.defaultString(username));
        properties.put("password", StringUtils.defaultString(password));
        properties.put("serverAddr", serverAddress);
        properties.put("namespace", StringUtils.defaultString(namespace));

        try{
            log.info(String.format("nacos server address 初始化:%s",serverAddress));
            // For example, UUID "multiAppPublic" and context path "rentedexCloud1" give the data id
            // "multiAppPublic-rentedexCloud1".
            NACOS_DATA_ID = NacosConstant.DOCKER_UUID.concat("-").concat(contextPath);
            log.info(String.format("nacos namespace 初始化:%s",namespace));
            log.info(String.format("nacos data id 初始化:%s",NACOS_DATA_ID));
            configService = NacosFactory.createConfigService(properties);
        }catch (NacosException e){
            log.error("nacos client 创建出错！" ,e);
            throw new IllegalStateException("nacos client 创建出错！", e);
        }
    }



    /**
     * 注册租户配置项，当配置发生变化时，能够实时收到通知
     *
     * @param confItemKey
     * @param callback
     */
    public void registerResourceConfItem(String confItemKey, Listener callback) {
        try {
            // The item key goes in the group position, so each item is watched separately under
            // the shared data id.
            configService.addListener(NACOS_DATA_ID, confItemKey, callback);
        }catch (NacosException e){
            log.error("nacos Listener 创建出错！" ,e);
        }
    }

    /**
     * 支持注册多个租户配置项，当配置发生变化时，能够实时收到通知
     *
     * @param registers
     */
    public void registerResourceConfItems(Map<String, Listener> registers) {
        for (String key : registers.keySet()) {
            // Registers one listener per map entry; a NacosException for one key is logged and
            // does not stop the remaining keys.
            registerResourceConfItem(key, registers.get(key));
        }
    }

    /**
     * 获取租户配置项
     *
     * @param confItemKey
     * @return
     */
    public String getResourceConfItem(String confItemKey) {
        String content = "";
        try {
            // Waits at most NACOS_TIME_OUT (5000 ms); if getConfig throws, the method returns the
            // initial empty string.
            content = configService.getConfig(NACOS_DATA_ID, confItemKey, NACOS_TIME_OUT);
        }catch (NacosException e){
            log.error("获取nacos配置报错！" ,e);
        }
        return content;
    }

    /**
     * 支持获取多个租户配置项
     *
     * @param confItemKeys
     * @return
     */
    public Map<String, String> getResourceConfItems(List<String> confItemKeys) {
        // Sized to the key count. A duplicate key is fetched again and its later result overwrites
        // the earlier one.
        Map<String, String> configs = new HashMap<>(confItemKeys.size());
        for (String key : confItemKeys) {
            configs.put(key, getResourceConfItem(key));
        }

        return configs;
    }

    /**
     * 发布租户配置项
     *
     * @param confItemKey
     * @param response
     */
    public void putResourceConfItem(String confItemKey, ResourceResponse response) {
        try {
            // The response is serialized to JSON and published under the same data id and group
            // that getResourceConfItem reads.
            configService.publishConfig(NACOS_DATA_ID, confItemKey, JSONUtil.toJSONString(response));
        }catch (NacosException e){
            log.error("更新nacos配置报错！" ,e);
        }
    }


    static MultiTenantConfClient instance = null;

    /**
     * Synchronized lazy singleton: only the first call's contextPath is used, and later calls
     * return that instance whatever path they pass. If construction fails, nothing is cached and
     * the next call tries again.
     */
    public static synchronized MultiTenantConfClient getInstance(String contextPath) {
        if (instance == null) {
            instance = new MultiTenantConfClient(contextPath);
        }
        return instance;
    }

    public ConfigService getConfigService() {
        return configService;
    }

    public static void main(String[] args) {
        // Set before the first getInstance call, because NacosConstant reads this property only
        // once, when its class initializes during construction.
        System.setProperty(NacosConstant.RENTEDEX_APP_UUID,"multiAppPublic");
        System.out.println("WEBURL");
        System.out.println(getInstance("seeyonCloud1").getResourceConfItem("WEBURL"));
        System.out.println("REDIS");
        System.out.println(getInstance("seeyonCloud1").getResourceConfItem("REDIS"));
        System.out.println("JDBC");
        System.out.println(getInstance("seeyonCloud1").getResourceConfItem("JDBC"));
        System.out.println("SYSPARAM");
        System.out.println(getInstance("seeyonCloud1").getResourceConfItem("SYSPARAM"));
        System.out.println("FS");
        System.out.println(getInstance("seeyonCloud1").getResourceConfItem("FS"));
        System.out.println("PERMISSION");
        System.out.println(getInstance("seeyonCloud1").getResourceConfItem("PERMISSION"));
    }


}
