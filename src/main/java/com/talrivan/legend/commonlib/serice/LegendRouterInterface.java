/*
 * Contract for opening the main activity from a given Context; LegendRouterUtil holds the instance
 * in use.
 */
package com.talrivan.legend.commonlib.serice;

import android.content.Context;

public interface LegendRouterInterface {

    void startLegendMainActivity(Context context);
}
