/*
 * Holds a page cursor for a Callable that fetches one page, which a subclass's call() can read via
 * getPage(). getNextPage steps the cursor back when a page comes back null or empty, so the next
 * call retries that same page.
 */
package com.calvoria.android.wamo.activities.adapters;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class PagedModelSource<T> implements Callable<T[]> {
	private int page = 1;
	protected AtomicInteger total = new AtomicInteger(0);

	public T[] getPageContent(int page) throws Exception {
		this.page = page;
		return call();
	}
	
	public T[] getNextPage() throws Exception {
		page++;
		T[] result = call();
		if (null == result || 0 == result.length) {
			page--;
		}
		return result;
	}

	protected int getPage() {
		return page;
	}
	
	public int getTotal() {
		return total.get();
	}

	@Override
	public abstract T[] call() throws Exception;
}
