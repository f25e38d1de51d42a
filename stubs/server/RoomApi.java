/* Stand-in for the app's server: the guide area's endpoints (see K8Server). */
package server;

final class RoomApi {
    private RoomApi() {
    }

    static void register(K8Server s) {
    }
}
