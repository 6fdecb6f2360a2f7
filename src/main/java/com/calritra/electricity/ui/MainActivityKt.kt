package com.calritra.electricity.ui
