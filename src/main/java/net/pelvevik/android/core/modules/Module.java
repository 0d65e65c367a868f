/*
 * Contract for a component the core drives: it is started with a context, time handler and core,
 * stopped, pinged through heartbeat, reconfigured, flushed, switched into and out of navigation,
 * and asked for monitoring info.
 */
package net.pelvevik.android.core.modules;

import android.content.Context;

import net.pelvevik.android.core.AppConfiguration;
import net.pelvevik.android.core.Core;
import net.pelvevik.android.core.TimeHandler;

public interface Module {
    String getName();

    String start(Context context, TimeHandler timeHandler, Core core);

    void stop();

    void heartbeat();

    void transferConfig(AppConfiguration newConfig, boolean restart);

    void flushData();

    void startNavigation();

    void stopNavigation();

    MonitoringInfo getMonitoringInfo();
}
