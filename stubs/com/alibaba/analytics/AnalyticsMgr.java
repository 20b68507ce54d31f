/* Stand-in for the analytics SDK's manager: isInit turns true once
   UTAnalytics.setAppApplicationInstance has run. */
package com.alibaba.analytics;

public class AnalyticsMgr {
    public static volatile boolean isInit = false;
}
