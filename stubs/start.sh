#!/usr/bin/env bash
# Starts ZooKeeper and the Nacos stand-in on this machine, writes the Nacos settings and the six
# items of multiAppPublic-seeyonCloud1, runs MultiTenantConfClient.main, then stops both servers.
set -e
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP=target/classes:$(cat target/cp.txt)
rm -rf target/zk
java -cp "$CP" org.apache.zookeeper.server.ZooKeeperServerMain 2181 target/zk & ZK=$!
java -cp "$CP" stub.NacosServer 8848 nacos nacos & NACOS=$!
trap 'kill $ZK $NACOS' EXIT
until (: > /dev/tcp/127.0.0.1/2181) 2>/dev/null && (: > /dev/tcp/127.0.0.1/8848) 2>/dev/null; do sleep 0.2; done

N=/dev/configuration/default/foundation/nacos
for p in /dev /dev/configuration /dev/configuration/default /dev/configuration/default/foundation $N; do
  echo "create $p"
done > target/zk.txt
cat >> target/zk.txt <<ZK
create $N/nacos.server.addr 127.0.0.1:8848
create $N/nacos.namespace dev
create $N/nacos.username nacos
create $N/nacos.password nacos
ZK
java -cp "$CP" org.apache.zookeeper.ZooKeeperMain -server 127.0.0.1:2181 < target/zk.txt > /dev/null

URL=http://127.0.0.1:8848/nacos/v1
TOKEN=$(curl -s "$URL/auth/users/login?username=nacos" -d password=nacos | sed 's/.*"accessToken":"\([^"]*\)".*/\1/')
publish() {
  curl -s "$URL/cs/configs" -d "accessToken=$TOKEN&tenant=dev&dataId=multiAppPublic-seeyonCloud1&group=$1" \
    --data-urlencode "content=$2" > /dev/null
}
publish WEBURL '{"operateType":2,"data":{"url":"http://127.0.0.1:8080/seeyon"}}'
publish REDIS '{"operateType":2,"data":{"host":"127.0.0.1","port":"6379"}}'
publish JDBC '{"operateType":2,"data":{"url":"jdbc:mysql://127.0.0.1:3306/seeyon"}}'
publish SYSPARAM '{"operateType":1,"data":{"locale":"zh_CN"}}'
publish FS '{"operateType":2,"data":{"root":"/data/seeyon"}}'
publish PERMISSION '{"operateType":3,"data":{"admin":"true"}}'

java -Dctp.zookeeper.address=127.0.0.1:2181 -cp "$CP" com.rentedex.cloud.nacos.client.MultiTenantConfClient
