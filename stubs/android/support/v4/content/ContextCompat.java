// Stand-in for the support library's ContextCompat (served only as an AAR, which Maven puts on
// no class path): the permission check, handed on to the context's own.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
	public static int checkSelfPermission(Context context, String permission) {
		return context.checkSelfPermission(permission);
	}
}
