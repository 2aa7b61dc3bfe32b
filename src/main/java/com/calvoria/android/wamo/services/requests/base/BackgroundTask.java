/*
 * Abstract holder for an AddItem request run in the background, with the messages a subclass gives
 * for success and failure; subclasses set request.
 */
package com.calvoria.android.wamo.services.requests.base;

import com.calvoria.android.wamo.services.requests.items.AddItem;

import java.io.Serializable;

public abstract class BackgroundTask implements Serializable {

    private static final long serialVersionUID = 1L;

    protected AddItem request;

    abstract public String getSuccessfulMessage();

    abstract public String getFailedMessage();

    public AddItem getRequest() {
        return request;
    }
}
