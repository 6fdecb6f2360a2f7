/*
 * Holds the ApiService that callers reach through its public property.
 */
package com.calritra.electricity.api

class ApiDataSource(val apiService: ApiService)
