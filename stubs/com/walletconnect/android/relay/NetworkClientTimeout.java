// Stand-in for the WalletConnect Android core SDK, which can't run on this host: the relay's network timeout.
package com.walletconnect.android.relay;

import java.util.concurrent.TimeUnit;

public final class NetworkClientTimeout {
    public NetworkClientTimeout(long timeout, TimeUnit timeUnit) {
        // The in-process relay has no network to time out.
    }
}
