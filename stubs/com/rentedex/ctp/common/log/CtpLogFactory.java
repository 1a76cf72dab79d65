/*
 * Stand-in for the maker's logging library, which no registry serves: hands on to commons-logging.
 */
package com.rentedex.ctp.common.log;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CtpLogFactory {

    public static Log getLog(Class<?> clazz) {
        return LogFactory.getLog(clazz);
    }
}
