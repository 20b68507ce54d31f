/* Stand-in for the update SDK's data source: there is no update server here, so startUpdate only
   records each call's two arguments, as given. */
package com.taobao.update.datasource;

import java.util.ArrayList;
import java.util.List;

public class UpdateDataSource {
    private static final UpdateDataSource INSTANCE = new UpdateDataSource();

    private final List<boolean[]> startUpdateCalls = new ArrayList<>();

    public static UpdateDataSource getInstance() {
        return INSTANCE;
    }

    public synchronized void startUpdate(boolean flag1, boolean flag2) {
        startUpdateCalls.add(new boolean[]{flag1, flag2});
    }

    /** The arguments of every startUpdate call, oldest first. */
    public synchronized List<boolean[]> getStartUpdateCalls() {
        return new ArrayList<>(startUpdateCalls);
    }
}
