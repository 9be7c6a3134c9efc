/*
 * Abstract ContentProvider base holding a per-thread transaction flag.
 */
package com.melridex.terbaru;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

  private final ThreadLocal<Boolean> threadInTransaction = new ThreadLocal<Boolean>();
}
