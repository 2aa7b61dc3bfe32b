/*
 * An Apache HttpClient request that can carry an entity body and reports PATCH from getMethod.
 */
package com.calvoria.android.wamo.services.helpers;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class HttpPatch extends HttpEntityEnclosingRequestBase
{
    public final static String METHOD_NAME = "PATCH";
	
    @Override
    public String getMethod()
    {
        return METHOD_NAME;
    }
}
