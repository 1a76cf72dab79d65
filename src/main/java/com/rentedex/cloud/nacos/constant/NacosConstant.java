/*
 * Holds the property keys and the runtime values that are resolved once, when the class loads,
 * from system properties and the environment. The environment name decides which bundled
 * properties file is read. The application UUID becomes the prefix of the Nacos data id.
 */
package com.rentedex.cloud.nacos.constant;

import org.apache.commons.lang3.StringUtils;

public class NacosConstant {

    /**
     * Defaults that remain only when the static block finds no override.
     */
    public static String EVN = "dev";
    public static String DOCKER_UUID = "rentedex";
    public static String ZK_SERVER_ADDRESS = System.getProperty("ctp.zookeeper.address");
    public static final String CONFIG_FILE_NAME;


    public static final String NACOS_SERVER_ADDR = "nacos.server.addr";
    public static final String RENTEDEX_APP_UUID = "rentedex.app.uuid";
    public static final String NACOS_USERNAME = "nacos.username";
    public static final String NACOS_PASSWORD = "nacos.password";
    public static final String NACOS_NAMESPACE = "nacos.namespace";

    static {
        //docker 环境运行模式
        String runningMode = System.getProperty("system.runningMode");

        String profileActive = System.getProperty("spring.profiles.active");

        //paas 分配的资源名称
        String paasAppName = System.getenv("PAAS_APP_NAME");

        //应用的UUID
        String rentedexAppUuid = System.getProperty(RENTEDEX_APP_UUID);

        if(!StringUtils.isEmpty(runningMode)){
            // A running mode that contains "dev" is reduced to "dev", so "docker-dev" becomes
            // "dev"; otherwise the mode is used as it is. spring.profiles.active is consulted only
            // when no running mode is set.
            EVN = runningMode.contains("dev")? "dev" : runningMode;
        }else if(!StringUtils.isEmpty(profileActive)){
            EVN = profileActive;
        }

        // The system property wins over the PAAS_APP_NAME environment variable; if neither is set,
        // "rentedex" is kept.
        if(!StringUtils.isEmpty(rentedexAppUuid)){
            DOCKER_UUID = rentedexAppUuid;
        }else if(!StringUtils.isEmpty(paasAppName)){
            DOCKER_UUID = paasAppName;
        }

        // For example, EVN "prod" gives "prod/nacos-config.properties".
        CONFIG_FILE_NAME = EVN.concat("/nacos-config.properties");
    }

}
