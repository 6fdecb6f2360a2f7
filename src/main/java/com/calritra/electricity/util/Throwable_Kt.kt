package com.calritra.electricity.util
