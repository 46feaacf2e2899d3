/*
 * Callback interface whose implementers receive PlayerMetrics through onDraribexAnalytics.
 */
package com.draribex.plugin.core.Listeners;

import com.draribex.plugin.core.services.PlayerMetrics;

import java.util.EventListener;

public interface AnalyticsListener extends EventListener{
    void onDraribexAnalytics(PlayerMetrics metrics);
}
