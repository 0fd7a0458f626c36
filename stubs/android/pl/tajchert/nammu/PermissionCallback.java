// Stand-in for PermissionCallback of the Nammu library (pl.tajchert.nammu), written from this app's
// callers: the answer to Nammu.askForPermission.
package pl.tajchert.nammu;

public interface PermissionCallback {

    /** Every permission asked for was granted. */
    void permissionGranted();

    /** At least one permission asked for was refused (or the request was dismissed). */
    void permissionRefused();
}
