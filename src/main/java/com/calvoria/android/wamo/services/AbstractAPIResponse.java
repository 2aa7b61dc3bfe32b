/*
 * Empty abstract base class with no members.
 */
package com.calvoria.android.wamo.services;

public abstract class AbstractAPIResponse {

}
