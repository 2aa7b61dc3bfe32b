/*
 * Adds page state to a request. The current page is kept between 1 and maxPages and is moved by
 * nextPage and previousPage or set directly. addPageToRelativePath writes it into the path as a
 * page query parameter, and subclasses call it from getRelativePath.
 */
package com.calvoria.android.wamo.services.requests.base;

import com.calvoria.android.wamo.entities.User;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public abstract class PageableAPIRequest<T> extends AbstractAPIRequest<T> {
    private static final long serialVersionUID = 1L;
    private static final int MIN_PAGE_VALUE = 1;

    private int currentPage = MIN_PAGE_VALUE;
    private int maxPages = Integer.MAX_VALUE;
    private int total;

    public PageableAPIRequest(User loggedInUser) {
        super(loggedInUser);
    }

    public void nextPage() {
        // Stays on maxPages at the end; if maxPages was lowered below the current page, this jumps
        // down to it.
        currentPage = currentPage < maxPages ? currentPage + 1 : maxPages;
    }

    public void previousPage() {
        currentPage = currentPage <= MIN_PAGE_VALUE ? MIN_PAGE_VALUE : currentPage - 1;
    }

    public void setMaxPages(int maxPages) {
        this.maxPages = maxPages;
    }

    protected String addPageToRelativePath(String relativePath) {
        String path = relativePath;

        try {
            URI uri = new URI(relativePath);

            // Existing query parameters are kept and page is appended after them, e.g.
            // "/challenges" on page 3 gives "/challenges?page=3".
            List<NameValuePair> params = URLEncodedUtils.parse(uri, "UTF-8");
            List<NameValuePair> newParams = new ArrayList<>(params);

            newParams.add(new BasicNameValuePair("page", String.valueOf(currentPage)));

            path = uri.getPath() + "?" + URLEncodedUtils.format(newParams, "UTF-8");

        } catch (URISyntaxException e) {
            // On a malformed path the input is returned unchanged, with no page parameter.
            e.printStackTrace();
        }

        return path;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        // The upper clamp runs first, then the lower, so with maxPages 5 a value of 9 becomes 5
        // and 0 becomes 1; if maxPages is below 1 the result is still 1.
        if (currentPage >= maxPages) currentPage = maxPages;

        this.currentPage = currentPage <= MIN_PAGE_VALUE ? MIN_PAGE_VALUE : currentPage;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
