/*
 * Declares an empty class whose companion object has no members.
 */
package com.calritra.electricity.ui.web

class WebFragmentDirections {

    companion object
}
