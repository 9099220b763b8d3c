/*
 * Role lifecycle events: role creation, entering the game, and levelling up.
 */
package com.talrivan.sdk.api

enum class RoleEvent {
    CREATE_ROLE,
    ENTER_GAME,
    LEVEL_UP
}
