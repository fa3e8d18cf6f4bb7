/*
 * Abstract content provider base holding a per-thread transaction flag, initially null.
 */
package net.calsazo.AlHussaryMujawed;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
