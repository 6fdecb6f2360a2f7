/*
 * Declares an empty class with no members or behavior.
 */
package com.calritra.electricity.util

class CrashTracker
