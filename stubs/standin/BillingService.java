// Stand-in for the outside billing service, which is not rebuilt here: every purchase stays unpaid.
package standin;

public class BillingService {
	public static boolean purchase(String packageName, String product) {
		return false;
	}
}
