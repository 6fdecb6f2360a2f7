/*
 * Empty class in the app package that declares no members or ids.
 */
package com.calritra.electricity;

public class BR {
}
