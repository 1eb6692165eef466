// Replacement for FastBle (com.clj.fastble), which is not served: only the members this project
// calls. Java, like the original, so that callers may override with nullable or non-null types.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleRssiCallback {
    public abstract void onRssiFailure(BleException exception);

    public abstract void onRssiSuccess(int rssi);
}
