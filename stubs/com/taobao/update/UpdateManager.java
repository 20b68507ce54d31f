/* Stand-in for the update SDK's manager: init keeps the config (and its second argument as
   given); UpdateRuntime serves the config's application context from it. */
package com.taobao.update;

public class UpdateManager {
    private static final UpdateManager INSTANCE = new UpdateManager();

    private Config config;
    private boolean initFlag;

    public static UpdateManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Config config, boolean flag) {
        this.config = config;
        this.initFlag = flag;
    }

    /** The config of the last init, or null before init. */
    public synchronized Config getConfig() {
        return config;
    }

    /** init's second argument, as given. */
    public synchronized boolean getInitFlag() {
        return initFlag;
    }
}
