/*
 * Empty class whose only content is the BindingBuildInfo annotation.
 */
package com.calritra.electricity;

import androidx.databinding.BindingBuildInfo;

@BindingBuildInfo
public class DataBindingTriggerClass {
}
