/*
 * Fetches the default Nacos connection settings from ZooKeeper once and caches the resulting map.
 * Access goes through double-checked locking on the class, and a short-lived client is closed
 * right after the read.
 */
package com.rentedex.cloud.nacos.util;

import com.rentedex.cloud.nacos.constant.NacosConstant;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.zk.RentedexZKClient;

import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;

public class RentedexZKClientUtil {

    private static Log log = CtpLogFactory.getLog(RentedexZKClientUtil.class);

    private static Map<String, String> properties = null;

    public static Map<String, String> getDefaultConfigProps() {

        if (properties == null) {

            synchronized (RentedexZKClientUtil.class) {

                if (properties == null) {

                    log.info(String.format("zk connect server address:%s", NacosConstant.ZK_SERVER_ADDRESS));

                    // Connects to the address from the ctp.zookeeper.address system property,
                    // using the resolved environment name.
                    RentedexZKClient zkClient = new RentedexZKClient(NacosConstant.ZK_SERVER_ADDRESS, NacosConstant.EVN, null, null);

                    // If this returns null, the cache stays null and the next call connects to
                    // ZooKeeper again.
                    properties = zkClient.getConfigPropsByStartPath("/configuration/default/foundation/nacos");

                    IOUtils.closeQuietly(zkClient);

                }

            }

        }

        return properties;

    }
}
