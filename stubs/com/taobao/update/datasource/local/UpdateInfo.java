/* Stand-in for the update SDK's update info: the available updates by name (e.g. "main"). */
package com.taobao.update.datasource.local;

import java.util.Map;

public class UpdateInfo {
    public Map<String, Object> updateList;
}
