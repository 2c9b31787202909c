// Stand-in for the outside licence service, which is not rebuilt here: it refuses every licence.
package standin;

public class LicenceServer {
	public static boolean isLicensed(String packageName) {
		return false;
	}
}
