/* Stand-in for the mtop SDK's MtopConfig: the state of one Mtop instance (env mode, ttid, session). */
package mtopsdk.mtop.global;

import android.content.Context;

import mtopsdk.mtop.domain.EnvModeEnum;

public class MtopConfig {

    public final String instanceId;
    public volatile Context context;
    public volatile EnvModeEnum envMode = EnvModeEnum.ONLINE;
    public volatile String ttid;
    /** Session from registerSessionInfo; null after logout. */
    public volatile String sid;
    public volatile String uid;

    public MtopConfig(String instanceId) {
        this.instanceId = instanceId;
    }
}
