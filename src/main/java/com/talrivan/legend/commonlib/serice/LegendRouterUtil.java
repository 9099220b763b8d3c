/*
 * Holds one process-wide router. getRouter returns null until setRouter is called, and a later
 * setRouter replaces the earlier router.
 */
package com.talrivan.legend.commonlib.serice;

public class LegendRouterUtil {
    static LegendRouterInterface router;

    public static void setRouter(LegendRouterInterface router){
        LegendRouterUtil.router = router;
    }

    public static LegendRouterInterface getRouter(){
        return router;
    }
}
