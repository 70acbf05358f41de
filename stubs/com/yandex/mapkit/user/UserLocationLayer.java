// Stand-in for Yandex MapKit: the user's position mark; only its switches are kept.
package com.yandex.mapkit.user;

public final class UserLocationLayer {
    private boolean enabled;
    private boolean headingEnabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isHeadingEnabled() {
        return headingEnabled;
    }

    public void setHeadingEnabled(boolean enabled) {
        headingEnabled = enabled;
    }
}
