// Small working replacement for EasyPermissions' settings dialog: it explains why a permission is
// needed and opens the app's details screen, for result with request code 16061.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class AppSettingsDialog {
    public static final int DEFAULT_SETTINGS_REQ_CODE = 16061;

    private final Activity mHost;
    private final String mTitle;
    private final String mRationale;

    private AppSettingsDialog(Activity host, String title, String rationale) {
        this.mHost = host;
        this.mTitle = title;
        this.mRationale = rationale;
    }

    public void show() {
        new AlertDialog.Builder(mHost)
                .setTitle(mTitle)
                .setMessage(mRationale)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", mHost.getPackageName(), null));
                    mHost.startActivityForResult(intent, DEFAULT_SETTINGS_REQ_CODE);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    public static class Builder {
        private final Activity mHost;
        private String mTitle;
        private String mRationale;

        public Builder(Activity host) {
            this.mHost = host;
        }

        public Builder setTitle(String title) {
            this.mTitle = title;
            return this;
        }

        public Builder setRationale(String rationale) {
            this.mRationale = rationale;
            return this;
        }

        public AppSettingsDialog build() {
            // In this stub, an unset title or rationale stays null and the dialog shows none,
            // unlike EasyPermissions, which falls back to its own default texts.
            return new AppSettingsDialog(mHost, mTitle, mRationale);
        }
    }
}
