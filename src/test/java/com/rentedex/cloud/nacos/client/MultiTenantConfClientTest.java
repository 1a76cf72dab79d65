/*
 * Tests MultiTenantConfClient, NacosPropertiesUtil, NacosConstant and RentedexZKClientUtil against
 * an in-memory ZooKeeper from Curator's TestingServer and the local HTTP server started by
 * NacosServer. Both servers are held in static fields and shared by every test. startServers
 * points the code at ZooKeeper through system properties and writes the Nacos settings for env
 * "dev". Tests that depend on static state reload the class under test with fresh, pick an env
 * through system.runningMode, and clear or restore those properties in finally so that later tests
 * see the starting values.
 */
package com.rentedex.cloud.nacos.client;

import com.alibaba.nacos.api.config.listener.AbstractListener;
import com.alibaba.nacos.api.config.listener.Listener;
import com.rentedex.cloud.nacos.constant.NacosConstant;
import com.rentedex.cloud.nacos.entity.ResourceResponse;
import com.rentedex.cloud.nacos.enums.ResourceOperateType;
import com.rentedex.cloud.nacos.util.NacosPropertiesUtil;
import com.rentedex.cloud.nacos.util.RentedexZKClientUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stub.NacosServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MultiTenantConfClientTest {

    private static final String UUID = "app";

    private static final String CONTEXT_PATH = "ctx";

    private static TestingServer zookeeper;

    private static HttpServer nacos;

    @BeforeAll
    static void startServers() throws Exception {
        zookeeper = new TestingServer();
        // Port 0 lets the system pick a free port; writeSettings reads the real port back. The
        // username and password must match the ones written to ZooKeeper, or login answers 403.
        nacos = NacosServer.start(0, "nacos", "secret");
        // These properties must be set before the client classes are first used; tests that need
        // other values reload the classes with fresh.
        System.setProperty("ctp.zookeeper.address", zookeeper.getConnectString());
        System.setProperty(NacosConstant.RENTEDEX_APP_UUID, UUID);
        writeSettings("dev");
    }

    @AfterAll
    static void stopServers() throws Exception {
        nacos.stop(0);
        zookeeper.close();
    }

    private static void writeSettings(String env) throws Exception {
        // Points env at the local server's real port, the "tenant" namespace and the same
        // credentials the server was started with.
        writeSettings(env, NacosConstant.NACOS_SERVER_ADDR, "127.0.0.1:" + nacos.getAddress().getPort(),
                NacosConstant.NACOS_NAMESPACE, "tenant", NacosConstant.NACOS_USERNAME, "nacos", NacosConstant.NACOS_PASSWORD, "secret");
    }

    /**
     * settings holds name, value pairs, so an odd count throws at settings[i + 1]. create() fails
     * on a node that already exists, so each env can be written only once per ZooKeeper run, which
     * is why the tests use distinct env names.
     */
    private static void writeSettings(String env, String... settings) throws Exception {
        try (CuratorFramework client = CuratorFrameworkFactory.newClient(zookeeper.getConnectString(), new RetryOneTime(100))) {
            client.start();
            for (int i = 0; i < settings.length; i += 2) {
                client.create().creatingParentsIfNeeded().forPath("/" + env + "/configuration/default/foundation/nacos/"
                        + settings[i], settings[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Loads the class afresh with its own class loader, so that its static state is set anew; the
     * extra folders come first on its class path.
     */
    private static Class<?> fresh(Class<?> type, URL... extra) throws Exception {
        // The extra folders go first, so files in them are found ahead of same-named resources on
        // the normal class path.
        List<URL> urls = new ArrayList<>(List.of(extra));
        for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(path).toURI().toURL());
        }
        // With the platform loader as parent, application classes are loaded again instead of
        // being delegated, which gives them new statics. Passing true runs the static initializers
        // now, under the current system properties. The returned class differs from the imported
        // one, so callers reach it only through reflection.
        return Class.forName(type.getName(), true, new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader()));
    }

    @Test
    void getInstanceConnectsUnderUuidAndContextPath() throws Exception {
        MultiTenantConfClient client = MultiTenantConfClient.getInstance(CONTEXT_PATH);
        // Published with data id "app-ctx" and group "WEBURL"; reading "WEBURL" back checks that
        // the client uses the uuid-contextPath data id and the item key as group.
        client.getConfigService().publishConfig(UUID + "-" + CONTEXT_PATH, "WEBURL", "http://web");
        assertEquals("http://web", client.getResourceConfItem("WEBURL"));
    }

    @Test
    void putThenGetGivesResponseJson() {
        ResourceResponse response = new ResourceResponse();
        response.setOperateType(ResourceOperateType.OPEN.getType());
        response.setData(Map.of("host", "127.0.0.1"));
        MultiTenantConfClient.getInstance(CONTEXT_PATH).putResourceConfItem("REDIS", response);
        // 2 is the code of OPEN, and the fields appear as operateType and then data.
        assertEquals("{\"operateType\":2,\"data\":{\"host\":\"127.0.0.1\"}}",
                MultiTenantConfClient.getInstance(CONTEXT_PATH).getResourceConfItem("REDIS"));
    }

    @Test
    void getItemsGivesEachKey() throws Exception {
        MultiTenantConfClient client = MultiTenantConfClient.getInstance(CONTEXT_PATH);
        client.getConfigService().publishConfig(UUID + "-" + CONTEXT_PATH, "FS", "/data");
        Map<String, String> expected = new HashMap<>();
        expected.put("FS", "/data");
        // A key with no item maps to null rather than being left out; HashMap is used because
        // Map.of rejects nulls.
        expected.put("UNKNOWN", null);
        assertEquals(expected, client.getResourceConfItems(List.of("FS", "UNKNOWN")));
    }

    @Test
    void listenersReceiveLaterPublish() throws Exception {
        Map<String, String> received = new ConcurrentHashMap<>();
        Map<String, Listener> listeners = new HashMap<>();
        List<String> keys = List.of("JDBC", "SYSPARAM", "PERMISSION");
        for (String key : keys) {
            // Each listener stores only non-null content under its own key, so received fills one
            // key per delivered change.
            listeners.put(key, new AbstractListener() {
                @Override
                public void receiveConfigInfo(String configInfo) {
                    if (configInfo != null) {
                        received.put(key, configInfo);
                    }
                }
            });
        }
        MultiTenantConfClient client = MultiTenantConfClient.getInstance(CONTEXT_PATH);
        // JDBC goes through the single-key method and the rest through the map method, so both
        // registration paths are covered.
        client.registerResourceConfItem("JDBC", listeners.remove("JDBC"));
        client.registerResourceConfItems(listeners);
        // Content new to every run, so a snapshot left by an earlier run does not hide the change
        ResourceResponse response = new ResourceResponse();
        response.setData(Map.of("run", String.valueOf(System.nanoTime())));
        Map<String, String> expected = new HashMap<>();
        for (String key : keys) {
            client.putResourceConfItem(key, response);
            // The expected content is what the client reads back after publishing, not a
            // hand-built JSON string.
            expected.put(key, client.getResourceConfItem(key));
        }
        // This waits up to 600 × 100 ms = 60 s for long polling to deliver all three changes, and
        // it stops early once they match.
        for (int i = 0; i < 600 && !received.equals(expected); i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, received);
    }

    @Test
    void propertiesFileIsReadForEnv() {
        // This value comes from the properties file on the test class path, not from ZooKeeper.
        assertEquals("127.0.0.1:8848", NacosPropertiesUtil.getNacosConfigProperties().getProperty(NacosConstant.NACOS_SERVER_ADDR));
    }

    @Test
    void propertiesFileIsReadAgainOnceItIsThere() throws Exception {
        // No stage/nacos-config.properties exists on the class path, so the first load must fail.
        System.setProperty("system.runningMode", "stage");
        try {
            Path folder = Files.createTempDirectory("nacos");
            // The method is looked up once, so both calls below run against the same loaded class
            // and its statics.
            Method getProperties = fresh(NacosPropertiesUtil.class, folder.toUri().toURL()).getMethod("getNacosConfigProperties");
            // Reflection wraps the failure from the missing file in InvocationTargetException.
            assertThrows(InvocationTargetException.class, () -> getProperties.invoke(null));
            Files.createDirectories(folder.resolve("stage"));
            // Once the file exists, the next call on the same class reads it, which shows the
            // earlier failure was not kept.
            Files.writeString(folder.resolve("stage/nacos-config.properties"), NacosConstant.NACOS_SERVER_ADDR + "=stage:8848");
            assertEquals("stage:8848", ((Properties) getProperties.invoke(null)).getProperty(NacosConstant.NACOS_SERVER_ADDR));
        } finally {
            System.clearProperty("system.runningMode");
        }
    }

    @Test
    void constantsFollowModeProfileAndUuid() throws Exception {
        try {
            // In the docker-dev mode with no app uuid set, EVN becomes "dev" and DOCKER_UUID falls
            // back to "paas".
            System.setProperty("system.runningMode", "docker-dev");
            System.setProperty("spring.profiles.active", "test");
            System.clearProperty(NacosConstant.RENTEDEX_APP_UUID);
            Class<?> constant = fresh(NacosConstant.class);
            assertEquals("dev", constant.getField("EVN").get(null));
            assertEquals("paas", constant.getField("DOCKER_UUID").get(null));

            // In prod mode the file path follows the mode, and the uuid comes from the property.
            System.setProperty("system.runningMode", "prod");
            System.setProperty(NacosConstant.RENTEDEX_APP_UUID, UUID);
            constant = fresh(NacosConstant.class);
            assertEquals("prod/nacos-config.properties", constant.getField("CONFIG_FILE_NAME").get(null));
            assertEquals(UUID, constant.getField("DOCKER_UUID").get(null));

            // With no running mode, the file path follows the active Spring profile "test".
            System.clearProperty("system.runningMode");
            assertEquals("test/nacos-config.properties", fresh(NacosConstant.class).getField("CONFIG_FILE_NAME").get(null));
        } finally {
            // Restores exactly what startServers set, so the tests that follow run with the shared
            // uuid.
            System.clearProperty("system.runningMode");
            System.clearProperty("spring.profiles.active");
            System.setProperty(NacosConstant.RENTEDEX_APP_UUID, UUID);
        }
    }

    @Test
    void zkSettingsAreReadAgainWhileMissing() throws Exception {
        // Env "qa" has no settings yet, so the first read returns null.
        System.setProperty("system.runningMode", "qa");
        try {
            Method getDefaultConfigProps = fresh(RentedexZKClientUtil.class).getMethod("getDefaultConfigProps");
            assertNull(getDefaultConfigProps.invoke(null));
            // After writing, the same loaded class reads ZooKeeper again, so a missing result was
            // not cached.
            writeSettings("qa");
            assertEquals("nacos", ((Map<?, ?>) getDefaultConfigProps.invoke(null)).get(NacosConstant.NACOS_USERNAME));
        } finally {
            System.clearProperty("system.runningMode");
        }
    }

    @Test
    void getInstanceWithoutCredentialsOrServerAddress() throws Exception {
        // Env "open" has only a server address, with no namespace or credentials, and getInstance
        // still builds a config service.
        writeSettings("open", NacosConstant.NACOS_SERVER_ADDR, "127.0.0.1:" + nacos.getAddress().getPort());
        // Env "blank" has every setting except an empty server address.
        writeSettings("blank", NacosConstant.NACOS_SERVER_ADDR, "", NacosConstant.NACOS_NAMESPACE, "tenant",
                NacosConstant.NACOS_USERNAME, "nacos", NacosConstant.NACOS_PASSWORD, "secret");
        try {
            System.setProperty("system.runningMode", "open");
            Object client = fresh(MultiTenantConfClient.class).getMethod("getInstance", String.class).invoke(null, CONTEXT_PATH);
            assertNotNull(client.getClass().getMethod("getConfigService").invoke(client));

            System.setProperty("system.runningMode", "blank");
            Method getInstance = fresh(MultiTenantConfClient.class).getMethod("getInstance", String.class);
            // Both calls throw IllegalStateException, so a failed first call leaves no instance
            // behind, and a retry fails the same way.
            for (int i = 0; i < 2; i++) {
                InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> getInstance.invoke(null, CONTEXT_PATH));
                assertInstanceOf(IllegalStateException.class, e.getCause());
            }
        } finally {
            System.clearProperty("system.runningMode");
        }
    }
}
