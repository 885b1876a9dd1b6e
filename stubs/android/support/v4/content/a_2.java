// Stand-in for the support library's ContextCompat under its shrunk name (served by no
// registry): the permission check, handed on to the context's own.
package android.support.v4.content;

import android.content.Context;

public class a_2 {
	public static int checkSelfPermission(Context context, String permission) {
		return context.checkSelfPermission(permission);
	}
}
