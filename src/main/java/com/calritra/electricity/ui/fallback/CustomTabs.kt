/*
 * Declares an empty class with no members or behavior.
 */
package com.calritra.electricity.ui.fallback

class CustomTabs
