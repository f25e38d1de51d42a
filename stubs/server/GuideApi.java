/* Stand-in for the app's server: the guide area's endpoints (see K8Server). */
package server;

final class GuideApi {
    private GuideApi() {
    }

    static void register(K8Server s) {
    }
}
