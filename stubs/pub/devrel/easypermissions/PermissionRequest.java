// Stand-in for EasyPermissions (support-library flavour): what to ask for, and the rationale dialog's texts.
package pub.devrel.easypermissions;

import android.app.Activity;

public final class PermissionRequest {
    final Activity activity;
    final int requestCode;
    final String[] perms;
    final int rationale;
    final int positiveButtonText;
    final int negativeButtonText;

    private PermissionRequest(Builder b) {
        activity = b.activity;
        requestCode = b.requestCode;
        perms = b.perms;
        rationale = b.rationale;
        positiveButtonText = b.positiveButtonText;
        negativeButtonText = b.negativeButtonText;
    }

    public static final class Builder {
        private final Activity activity;
        private final int requestCode;
        private final String[] perms;
        /**
         * This stays 0 unless setRationale is called, while the library falls back to its own
         * default rationale text.
         */
        private int rationale;
        private int positiveButtonText = android.R.string.ok;
        private int negativeButtonText = android.R.string.cancel;

        public Builder(Activity activity, int requestCode, String... perms) {
            this.activity = activity;
            this.requestCode = requestCode;
            this.perms = perms;
        }

        public Builder setRationale(int rationale) {
            this.rationale = rationale;
            return this;
        }

        public Builder setPositiveButtonText(int text) {
            positiveButtonText = text;
            return this;
        }

        public Builder setNegativeButtonText(int text) {
            negativeButtonText = text;
            return this;
        }

        public PermissionRequest build() {
            return new PermissionRequest(this);
        }
    }
}
