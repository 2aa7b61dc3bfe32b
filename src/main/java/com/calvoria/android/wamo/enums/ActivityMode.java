/*
 * Two-valued switch, CREATE or EDIT, with no data attached.
 */
package com.calvoria.android.wamo.enums;

public enum ActivityMode {
   CREATE, EDIT;
}
