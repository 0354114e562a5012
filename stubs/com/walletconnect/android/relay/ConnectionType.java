// Stand-in for the WalletConnect Android core SDK, which can't run on this host: how the relay connects.
package com.walletconnect.android.relay;

/**
 * Only MANUAL here; the SDK also has AUTOMATIC.
 */
public enum ConnectionType {
    /** The app calls connect itself. */
    MANUAL
}
