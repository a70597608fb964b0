package com.beldanix.haiip.core;

/**
 * Connection levels reported through VpnStatus. The last two are this client's own: the manager's
 * first IP list arrived, and an IP was applied.
 */
public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_VPNPAUSED,
    LEVEL_CONNECTING_SERVER_REPLIED,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_NONETWORK,
    LEVEL_NOTCONNECTED,
    LEVEL_START,
    LEVEL_AUTH_FAILED,
    LEVEL_WAITING_FOR_USER_INPUT,
    LEVEL_DISCONNECTING,
    LEVEL_GETIPLIST_COMPLETED,
    LEVEL_IP_APPLY_SUCCESS,
    UNKNOWN_LEVEL
}
