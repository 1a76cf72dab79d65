/*
 * Holds the result of a resource operation: the code of a ResourceOperateType and the resource's
 * settings. MultiTenantConfClient publishes it as JSON.
 */
package com.rentedex.cloud.nacos.entity;

import java.util.Map;

public class ResourceResponse {

    private int operateType;

    private Map<String, String> data;

    public int getOperateType() {
        return operateType;
    }

    public void setOperateType(int operateType) {
        this.operateType = operateType;
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

}
