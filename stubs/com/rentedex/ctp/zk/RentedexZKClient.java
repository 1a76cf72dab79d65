/*
 * Stand-in for the maker's ZooKeeper client, which no registry serves: a small client on Curator
 * that reads nodes under /<env>.
 */
package com.rentedex.ctp.zk;

import java.io.Closeable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;

public class RentedexZKClient implements Closeable {

    private final CuratorFramework client;

    public RentedexZKClient(String address, String env, String unused1, String unused2) {
        client = CuratorFrameworkFactory.builder().connectString(address).namespace(env)
                .connectionTimeoutMs(5000).retryPolicy(new RetryOneTime(1000)).build();
        client.start();
    }

    /**
     * Each child of the path by name, mapped to its data; null when the path is missing or
     * ZooKeeper can't be read.
     */
    public Map<String, String> getConfigPropsByStartPath(String path) {
        try {
            Map<String, String> props = new HashMap<>();
            for (String child : client.getChildren().forPath(path)) {
                byte[] data = client.getData().forPath(path + "/" + child);
                props.put(child, data == null ? null : new String(data, StandardCharsets.UTF_8));
            }
            return props;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void close() {
        client.close();
    }
}
