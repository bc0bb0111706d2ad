// Stand-in for the StandOut library (wei.mark.standout), which no registry serves: only what the app calls.
package wei.mark.standout;

public class Utils {
	public static boolean isSet(int flags, int flag) {
		return (flags & flag) == flag;
	}
}
