/* Stand-in for the app's server: the social area's endpoints (see K8Server). */
package server;

final class SocialApi {
    private SocialApi() {
    }

    static void register(K8Server s) {
    }
}
