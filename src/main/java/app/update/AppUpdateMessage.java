/*
 * Immutable value pairing whether an update is available with the latest build number, converted
 * into a React Native map for the JavaScript side; equality, hashing and the text form all use
 * both fields.
 */
package app.update;

import com.facebook.react.bridge.WritableNativeMap;

public final class AppUpdateMessage {
    private final boolean updateAvailable;
    private final int latestBuildNumber;

    public AppUpdateMessage(boolean updateAvailable, int latestBuildNumber) {
        this.updateAvailable = updateAvailable;
        this.latestBuildNumber = latestBuildNumber;
    }

    /**
     * Builds a fresh map on each call, with the keys updateAvailable and latestBuildNumber, which
     * the JavaScript reader must match exactly.
     */
    public final WritableNativeMap toWritableNativeMap() {
        WritableNativeMap writableNativeMap = new WritableNativeMap();
        writableNativeMap.putBoolean("updateAvailable", this.updateAvailable);
        writableNativeMap.putInt("latestBuildNumber", this.latestBuildNumber);
        return writableNativeMap;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AppUpdateMessage)) {
            return false;
        }
        AppUpdateMessage appUpdateMessage = (AppUpdateMessage) obj;
        return this.updateAvailable == appUpdateMessage.updateAvailable && this.latestBuildNumber == appUpdateMessage.latestBuildNumber;
    }

    public int hashCode() {
        // Combines both fields with the multiplier 31, so messages that are equal under equals
        // always hash alike.
        return (Boolean.hashCode(this.updateAvailable) * 31) + Integer.hashCode(this.latestBuildNumber);
    }

    public String toString() {
        return "AppUpdateMessage(updateAvailable=" + this.updateAvailable + ", latestBuildNumber=" + this.latestBuildNumber + ")";
    }
}
