/*
 * Lazily loads the per-environment Nacos properties file from the classpath once and caches it for
 * all callers.
 */
package com.rentedex.cloud.nacos.util;

import com.rentedex.cloud.nacos.client.MultiTenantConfClient;
import com.rentedex.cloud.nacos.constant.NacosConstant;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NacosPropertiesUtil {

    private static Logger log = LoggerFactory.getLogger(NacosPropertiesUtil.class);

    private static volatile Properties properties = null;

    public static Properties getNacosConfigProperties() {
        if (properties == null) {
            // Double-checked locking, so only one thread creates and loads the Properties object.
            synchronized (NacosPropertiesUtil.class) {
                if (properties == null) {
                    InputStream inputStream = null;
                    // Cached only once loaded, so if the file is missing or load fails, the next
                    // call reads it again.
                    Properties loaded = new Properties();
                    try {
                        // The path comes from NacosConstant.CONFIG_FILE_NAME, such as
                        // "dev/nacos-config.properties".
                        inputStream = MultiTenantConfClient.class.getClassLoader().getResourceAsStream(NacosConstant.CONFIG_FILE_NAME);
                        loaded.load(inputStream);
                        properties = loaded;
                    } catch (IOException e) {
                        log.error("读取nacos配置文件出错", e);
                    } finally {
                        IOUtils.closeQuietly(inputStream);
                    }
                }
            }
        }
        return properties;
    }
}
