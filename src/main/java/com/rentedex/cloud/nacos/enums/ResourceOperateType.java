/*
 * Lists four resource operations, each paired with a numeric code from 1 to 4 and a display label.
 */
package com.rentedex.cloud.nacos.enums;

public enum ResourceOperateType {

    INIT(1,"资源初始化"),
    OPEN(2,"资源开通"),
    ADJUST(3,"资源调整"),
    RECLAIM(4,"资源回收");

    private int type;

    private String name;

    ResourceOperateType(int type, String name) {
        this.name = name;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

}
