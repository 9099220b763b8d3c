/*
 * Turns a subPackageId string into the field that should override it; the class only holds this
 * static mapping and can't be instantiated.
 */
package com.mobile.game.core;

/**
 * 处理 subPackageId 对 agentId / packageId 的覆盖关系。
 * 规则：subPackageId == "1" 用 agentId，"2" 用 packageId，其他忽略。
 */
public final class SubPackageOverride {

    private SubPackageOverride() {
    }

    /** 需要覆盖的字段 */
    public enum Target {
        /** 忽略，无覆盖 */
        NONE,
        /** 用 agentId 覆盖 */
        AGENT_ID,
        /** 用 packageId 覆盖 */
        PACKAGE_ID
    }

    /**
     * 解析 subPackageId，返回需要覆盖的字段。
     *
     * @param subPackageId "0" / "1" / "2"，其他值视为 NONE
     */
    public static Target target(String subPackageId) {
        // Comparing from the literal side means a null id gives NONE and never throws.
        if ("1".equals(subPackageId)) return Target.AGENT_ID;
        if ("2".equals(subPackageId)) return Target.PACKAGE_ID;
        return Target.NONE;
    }
}
