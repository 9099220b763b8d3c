/*
 * Router entry point that runs consent-gated startup and then opens LegendMainActivity without a
 * transition animation. The given context must be an Activity for the overridePendingTransition
 * call.
 */
package com.mobile.game.acivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.talrivan.legend.commonlib.serice.LegendRouterInterface;
import com.mobile.game.ApplicationStartup;

public class LegendRouterImpl implements LegendRouterInterface {
    @Override
    public void startLegendMainActivity(Context context) {
        ApplicationStartup.startAfterConsent(context);
        Intent intent = new Intent(context, LegendMainActivity.class);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(0, 0);
    }
}
