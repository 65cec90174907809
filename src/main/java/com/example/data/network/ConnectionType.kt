package com.example.data.network

// The kind of connection NetworkMonitor last saw.
enum class ConnectionType { WIFI_WITH_INTERNET, WIFI_NO_INTERNET, CELLULAR, OTHER, NONE }
