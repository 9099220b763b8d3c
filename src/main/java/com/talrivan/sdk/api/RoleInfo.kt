/*
 * Role identity, server and level, with a validity check.
 */
package com.talrivan.sdk.api

data class RoleInfo @JvmOverloads constructor(
    val roleId: String,
    val roleName: String,
    val serverId: String,
    val serverName: String,
    val level: Int
) {
    /**
     * Every text field must be non-blank and the level must be at least 1, so level 0 fails.
     */
    val isValid: Boolean get() = roleId.isNotBlank() && roleName.isNotBlank() && serverId.isNotBlank() && serverName.isNotBlank() && level >= 1
}
