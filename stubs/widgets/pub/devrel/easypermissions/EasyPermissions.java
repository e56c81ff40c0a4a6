// Stand-in for easypermissions (its 3.x builds need AndroidX; the app uses support library 28):
// checks and requests runtime permissions, showing the rationale first when Android asks for one.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

public class EasyPermissions {
    public static boolean hasPermissions(Context context, String... perms) {
        for (String p : perms)
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }

    /**
     * This stub asks again even when every permission is already held, and cancelling the
     * rationale only closes the dialog; the library reports held permissions as granted at once
     * and a cancel as denied.
     */
    public static void requestPermissions(Activity host, String rationale, int requestCode, String... perms) {
        boolean explain = false;
        for (String p : perms) explain |= ActivityCompat.shouldShowRequestPermissionRationale(host, p);
        ask(host, explain, rationale, () -> ActivityCompat.requestPermissions(host, perms, requestCode));
    }

    public static void requestPermissions(Fragment host, String rationale, int requestCode, String... perms) {
        boolean explain = false;
        for (String p : perms) explain |= host.shouldShowRequestPermissionRationale(p);
        ask(host.getActivity(), explain, rationale, () -> host.requestPermissions(perms, requestCode));
    }

    private static void ask(Activity activity, boolean explain, String rationale, Runnable request) {
        if (!explain) request.run();
        else new AlertDialog.Builder(activity).setMessage(rationale)
                .setPositiveButton(android.R.string.ok, (d, w) -> request.run())
                .setNegativeButton(android.R.string.cancel, null).show();
    }
}
