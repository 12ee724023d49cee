/*
 * Wraps one permission request so the page hears exactly one outcome: granted, denied or
 * rationale. On the rationale path no second request is made, and the library's later denial is
 * kept from the holder.
 */
package app.core;

import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.UtilsTransActivity;

/**
 * Asks for runtime permissions through blankj PermissionUtils and reports to a ListenerHolder.
 */
public class PermissionHelper {

    public interface ListenerHolder {
        void onPermissionGranted();

        void onPermissionDenied();

        void onPermissionRationale();
    }

    public static void request(final ListenerHolder holder, String... permissions) {
        // set once the rationale was reported, so the denial that follows is not reported twice
        final boolean[] explained = {false};
        PermissionUtils.permission(permissions)
                .rationale(new PermissionUtils.OnRationaleListener() {
                    @Override
                    public void rationale(UtilsTransActivity activity, ShouldRequest shouldRequest) {
                        // the page explains the need itself, so this request ends here
                        explained[0] = true;
                        shouldRequest.again(false);
                        holder.onPermissionRationale();
                    }
                })
                .callback(new PermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        holder.onPermissionGranted();
                    }

                    @Override
                    public void onDenied() {
                        // Without an earlier rationale, a refusal is reported as
                        // onPermissionDenied.
                        if (!explained[0]) {
                            holder.onPermissionDenied();
                        }
                    }
                })
                .request();
    }
}
