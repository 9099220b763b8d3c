/*
 * Lists SDK event types, each paired with a fixed integer sub-type from 10 to 25 in declaration
 * order, readable through getSubType.
 */
package com.mobile.game.sdklib.third;

public enum SDKEvent {
    INIT(10),
    CREATE_ROLE(11),
    REGISTER(12),
    LOGIN(13),
    PAY(14),
    PAY_FINISH(15),
    PAY_FINISH_BY_SERVER(16),
    LOGOUT(17),
    TOUCH_EVENT(18),
    @Deprecated
    BUGLY_SET_CHANNEL(19),
    BUGLY_SET_DATA(20),
    BUGLY_TEST_CRASH(21),
    ENTER_GAME_ACTIVITY(22),
    SET_CUSTOME_DATA(23),
    SET_ROLE_INFO(24),
    CUSTOM_EVENT(25);


    /**
     * Independent of ordinal(): INIT has ordinal 0 but subType 10.
     */
    private final int subType;

    SDKEvent(int subType) {
        this.subType = subType;
    }

    public int getSubType() {
        return subType;
    }

}
