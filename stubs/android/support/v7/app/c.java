// Stand-in for the support library's AlertDialog under its shrunk name (served by no
// registry): its builder a_2, handed on to the framework's AlertDialog.Builder.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class c {
	public static class a_2 {
		private final AlertDialog.Builder builder;

		public a_2(Context context) {
			builder = new AlertDialog.Builder(context);
		}

		/** Sets the title. */
		public a_2 a(CharSequence title) {
			builder.setTitle(title);
			return this;
		}

		/** Sets the message. */
		public a_2 b(CharSequence message) {
			builder.setMessage(message);
			return this;
		}

		/** Sets the positive button. */
		public a_2 a(CharSequence text, DialogInterface.OnClickListener listener) {
			builder.setPositiveButton(text, listener);
			return this;
		}

		public a_2 a(DialogInterface.OnClickListener listener) {
			return a("OK", listener);
		}

		/** Sets the negative button. */
		public a_2 b(CharSequence text, DialogInterface.OnClickListener listener) {
			builder.setNegativeButton(text, listener);
			return this;
		}

		public a_2 b(DialogInterface.OnClickListener listener) {
			return b("Cancel", listener);
		}

		public a_2 a(DialogInterface.OnCancelListener listener) {
			builder.setOnCancelListener(listener);
			return this;
		}

		/** Creates the dialog. */
		public AlertDialog a() {
			return builder.create();
		}
	}
}
