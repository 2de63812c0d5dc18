package app.guard;

import com.lorlabex.guard.unity.UnityBridge;

/**
 * The bridge GuardManager holds: every guard result goes to its onMessage.
 */
public interface BridgeHolder extends UnityBridge.SdkMessageCallback {
}
