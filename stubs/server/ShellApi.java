/* Stand-in for the app's server: the shell area's endpoints (see K8Server). */
package server;

final class ShellApi {
    private ShellApi() {
    }

    static void register(K8Server s) {
    }
}
