/* Stand-in for the app's server: the media area's endpoints (see K8Server). */
package server;

final class MediaApi {
    private MediaApi() {
    }

    static void register(K8Server s) {
    }
}
